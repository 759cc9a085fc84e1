/*
 * Tests the module's settings screen under Robolectric. Each control writes SharedPreferences,
 * sends the settings broadcast and rewrites a text snapshot in the app's files dir, and reopening
 * the screen shows what was stored. Further tests cover the slider's step-to-hours mapping, the
 * defaults pushed on a fresh install, the display-mode fallback, theme and language buttons that
 * recreate the activity, foldable groups, and the locking of the background group by
 * Build.DISPLAY. Tests change Build.DISPLAY through reflection, and the value captured when the
 * test instance is built is put back after each test.
 */
package io.github.cynetor.floatdeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Action carried by the settings broadcasts; lastPush checks every push against it.
     */
    private static final String ACTION_PUSH = "io.github.cynetor.floatdeco.SETTINGS_PUSHED";
    /**
     * Captured when each test instance is built, before any test overwrites the static field.
     */
    private final String display = Build.DISPLAY;

    @After
    public void restoreDisplay() {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // Reads the preference file the screen writes, so each check sees the committed values.
        return app().getSharedPreferences(ModulePrefs.NAME, Context.MODE_PRIVATE);
    }

    private static SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its initial push and
        // restored state are in place when open returns.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static Intent lastPush() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // Fails if the newest broadcast is not a settings push; with no broadcast at all, get(-1)
        // throws.
        assertEquals(ACTION_PUSH, last.getAction());
        return last;
    }

    private static String snapshot() throws Exception {
        return new String(Files.readAllBytes(
                new File(app().getFilesDir(), "floatdeco_config.txt").toPath()), "UTF-8");
    }

    private static void supportedDisplay() {
        // A display string under which the screen enables the background group; restoreDisplay
        // puts the real value back.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "RMX6699_16.0.1.200");
    }

    @Test
    public void eachControlIsSavedPushedAndShownAgain() throws Exception {
        supportedDisplay();
        SettingsActivity a = open();
        int[] ids = {R.id.switch_bottom_bar, R.id.switch_three_dot, R.id.switch_first_drag,
                R.id.switch_lively_count, R.id.switch_card_cover};
        String[] keys = {"hide_bottom_bar", "hide_three_dot_menu", "first_drag_to_dock",
                "lively_unlock_count", "recents_card_cover"};
        for (int i = 0; i < ids.length; i++) {
            Switch s = a.findViewById(ids[i]);
            // All five switches default to on. Each click must turn the key off in the prefs, in
            // the newest push and in the snapshot line.
            assertTrue(keys[i], s.isChecked());
            s.performClick();
            assertFalse(keys[i], prefs().getBoolean(keys[i], true));
            assertFalse(keys[i], lastPush().getBooleanExtra(keys[i], true));
            assertTrue(keys[i], snapshot().contains(keys[i] + "=false\n"));
        }
        SeekBar seek = a.findViewById(R.id.seek_lively_hours);
        // onStopTrackingTouch is called by hand, as a finger lift would call it; step 3 is stored
        // and pushed as 8 hours and labelled "8 h".
        seek.setProgress(3);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(8, prefs().getInt("lively_run_hours", 1));
        assertEquals(8, lastPush().getIntExtra("lively_run_hours", 1));
        assertTrue(snapshot().contains("lively_run_hours=8\n"));
        assertEquals("8 h", ((TextView) a.findViewById(R.id.tv_lively_value)).getText().toString());

        // The card cover switch is off now: the customize row is dimmed, and back on it is live.
        View row = a.findViewById(R.id.row_app_customize);
        // The loop clicked the card cover switch off, so the customize row is disabled. Turned on
        // again, the row enables, and a click starts AppCustomizeActivity.
        assertFalse(row.isEnabled());
        ((Switch) a.findViewById(R.id.switch_card_cover)).performClick();
        assertTrue(row.isEnabled());
        row.performClick();
        assertEquals(AppCustomizeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity again = open();
        // A new instance reads the stored values: the flipped switches stay off, card cover is on
        // again, and the slider is at step 3 for 8 h.
        assertFalse(((Switch) again.findViewById(R.id.switch_bottom_bar)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switch_lively_count)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_card_cover)).isChecked());
        assertEquals(3, ((SeekBar) again.findViewById(R.id.seek_lively_hours)).getProgress());
    }

    @Test
    public void sliderStepsMapToHoursAndLabels() {
        supportedDisplay();
        SettingsActivity a = open();
        SeekBar seek = a.findViewById(R.id.seek_lively_hours);
        TextView value = a.findViewById(R.id.tv_lively_value);
        // The index is the slider step: steps 0 to 5 give 1, 2, 4, 8, 12 and 0 hours, and 0 is
        // labelled "Unlimited".
        int[] hours = {1, 2, 4, 8, 12, 0};
        String[] labels = {"1 h", "2 h", "4 h", "8 h", "12 h", "Unlimited"};
        assertEquals(5, seek.getMax());
        // Starting at 5 moves away from the default step 0, so every setProgress is a change and
        // the label updates each time.
        for (int step = 5; step >= 0; step--) {
            seek.setProgress(step);
            assertEquals(labels[step], value.getText().toString());
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            assertEquals(hours[step], prefs().getInt("lively_run_hours", -1));
        }
        // A stored value that is no step shows as the first step.
        prefs().edit().putInt("lively_run_hours", 3).commit();
        // 3 hours matches no step, so the reopened slider sits at step 0.
        assertEquals(0, ((SeekBar) open().findViewById(R.id.seek_lively_hours)).getProgress());
    }

    @Test
    public void freshInstallPushesTheDefaults() throws Exception {
        // Opening with empty prefs sends the defaults at once, and the snapshot holds all eight
        // keys in this fixed order.
        open();
        Intent push = lastPush();
        assertTrue(push.getBooleanExtra("hide_bottom_bar", false));
        assertTrue(push.getBooleanExtra("recents_card_cover", false));
        assertEquals(1, push.getIntExtra("lively_run_hours", -1));
        assertEquals(0, push.getIntExtra("card_display_mode", -1));
        assertFalse(push.getBooleanExtra("slide_up_icon_page", true));
        assertEquals("hide_bottom_bar=true\nhide_three_dot_menu=true\nfirst_drag_to_dock=true\n"
                + "lively_run_hours=1\nlively_unlock_count=true\nrecents_card_cover=true\n"
                + "slide_up_icon_page=false\ncard_display_mode=0\n", snapshot());
    }

    @Test
    public void displayModeFallsBackToTheOldFlag() {
        SharedPreferences sp = prefs();
        // With no stored keys the mode is 0. The old slide_up_icon_page flag set to true gives 1,
        // a stored card_display_mode of 2 wins over the flag, and 7 is no known mode, so the flag
        // decides again.
        assertEquals(0, SettingsActivity.readDisplayMode(sp));
        sp.edit().putBoolean("slide_up_icon_page", true).commit();
        assertEquals(1, SettingsActivity.readDisplayMode(sp));
        sp.edit().putInt("card_display_mode", 2).commit();
        assertEquals(2, SettingsActivity.readDisplayMode(sp));
        // An unknown stored mode falls back to the old flag.
        sp.edit().putInt("card_display_mode", 7).commit();
        assertEquals(1, SettingsActivity.readDisplayMode(sp));
    }

    private static int windowBackground(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
        // For a color window background, data holds the ARGB value compared below.
        return v.data;
    }

    private static int themeIcon(Activity a) {
        // Resource id the icon's drawable was created from, which shows which theme icon is
        // displayed.
        return shadowOf(((android.widget.ImageView) a.findViewById(R.id.ivThemeIcon)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void themeButtonCyclesAndRecreates() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Starts at auto; the clicks go sun, moon, auto, each with the matching light or dark
        // background.
        assertEquals(R.drawable.ic_theme_auto, themeIcon(c.get()));
        int[] icons = {R.drawable.ic_theme_sun, R.drawable.ic_theme_moon, R.drawable.ic_theme_auto};
        int[] backgrounds = {R.color.bg_light, R.color.bg_dark, R.color.bg_light};
        for (int i = 0; i < 3; i++) {
            Activity before = c.get();
            before.findViewById(R.id.btnTheme).performClick();
            // Idling lets the recreate finish; c.get() then returns a different activity instance.
            shadowOf(Looper.getMainLooper()).idle();
            Activity after = c.get();
            assertTrue(after != before);
            assertEquals(icons[i], themeIcon(after));
            assertEquals(app().getColor(backgrounds[i]), windowBackground(after));
        }
    }

    @Test
    public void languageButtonSwitchesTheText() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextView lang = c.get().findViewById(R.id.btn_lang);
        // The button shows the language it switches to: "中文" while the text is English, then
        // "English" once the switch label is in Chinese; a second click brings English back.
        assertEquals("中文", lang.getText().toString());
        lang.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("English", ((TextView) c.get().findViewById(R.id.btn_lang)).getText().toString());
        assertEquals("隐藏底部把手条",
                ((Switch) c.get().findViewById(R.id.switch_bottom_bar)).getText().toString());
        c.get().findViewById(R.id.btn_lang).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hide the bottom handle bar",
                ((Switch) c.get().findViewById(R.id.switch_bottom_bar)).getText().toString());
    }

    @Test
    public void groupsFoldAndRememberIt() {
        SettingsActivity a = open();
        // The recents card group starts open, the others folded.
        assertEquals(View.VISIBLE, a.findViewById(R.id.items_task_card).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.items_free_window).getVisibility());
        // Clicking a header toggles its group. The reopened screen keeps both new states, so the
        // fold state is stored.
        a.findViewById(R.id.header_free_window).performClick();
        a.findViewById(R.id.header_task_card).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.items_free_window).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.items_task_card).getVisibility());
        SettingsActivity again = open();
        assertEquals(View.VISIBLE, again.findViewById(R.id.items_free_window).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.items_task_card).getVisibility());
    }

    @Test
    public void backgroundGroupIsLockedOnUnsupportedDisplays() {
        // Stored values that the locked group must neither show nor overwrite.
        prefs().edit().putBoolean("lively_unlock_count", true).putInt("lively_run_hours", 8).commit();
        // A display string the screen treats as unsupported.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "PJZ110_15.0.0.300");
        SettingsActivity a = open();
        Switch count = a.findViewById(R.id.switch_lively_count);
        SeekBar seek = a.findViewById(R.id.seek_lively_hours);
        // Locked, the switch shows off and disabled, the slider is disabled at step 0, and the
        // group title gains the unsupported suffix.
        assertFalse(count.isChecked());
        assertFalse(count.isEnabled());
        assertFalse(seek.isEnabled());
        assertEquals(0, seek.getProgress());
        TextView title = (TextView) ((ViewGroup) a.findViewById(R.id.header_background)).getChildAt(0);
        assertTrue(title.getText().toString().endsWith("(unsupported on this device)"));
        // What is stored stays.
        assertTrue(prefs().getBoolean("lively_unlock_count", false));
        assertEquals(8, prefs().getInt("lively_run_hours", 1));

        supportedDisplay();
        // Back on the supported display, the same stored values show: the switch is on and
        // enabled, the slider is at step 3 for 8 h, and the title has no suffix.
        SettingsActivity live = open();
        assertTrue(((Switch) live.findViewById(R.id.switch_lively_count)).isChecked());
        assertTrue(live.findViewById(R.id.switch_lively_count).isEnabled());
        assertEquals(3, ((SeekBar) live.findViewById(R.id.seek_lively_hours)).getProgress());
        title = (TextView) ((ViewGroup) live.findViewById(R.id.header_background)).getChildAt(0);
        assertEquals("Background run", title.getText().toString());
    }
}
