/*
 * Shows a settings screen that reads and writes the module's boolean and integer preferences
 * through ModulePrefs and republishes them after every change. Values are published two ways: a
 * plain-text key=value snapshot file in the app's external and internal files directories, and a
 * broadcast that carries the same values as extras. UI-only state lives in a separate private
 * preferences file: the theme mode and which collapsible groups are open. onCreate applies the
 * theme before inflating the layout, wires the listeners, loads stored values, and last applies
 * the support gate. The shared syncing flag stops listeners from writing back while code is
 * setting controls.
 */
package io.github.cynetor.floatdeco;

import android.app.Activity;
import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsActivity extends Activity {

    /**
     * Package-visible keys; each string names a preference entry, a broadcast extra and a snapshot
     * line at once, so renaming one changes all three.
     */
    static final String KEY_HIDE_BOTTOM_BAR = "hide_bottom_bar";
    static final String KEY_HIDE_THREE_DOT = "hide_three_dot_menu";
    static final String KEY_FIRST_DRAG_DOCK = "first_drag_to_dock";
    static final String KEY_CARD_COVER = "recents_card_cover";
    static final String KEY_LIVELY_UNLOCK_COUNT = "lively_unlock_count";
    static final String KEY_LIVELY_HOURS = "lively_run_hours";
    static final String KEY_ICON_PAGE = "slide_up_icon_page";

    /**
     * Stored as an int in UI_PREFS; resolveThemeMode reads any value other than 1 or 2 as
     * follow-system.
     */
    static final String KEY_THEME_MODE = "theme_mode";
    static final int THEME_FOLLOW_SYSTEM = 0;
    static final int THEME_LIGHT = 1;
    static final int THEME_DARK = 2;

    private static final String ACTION_PUSH =
            "io.github.cynetor.floatdeco.SETTINGS_PUSHED";
    /**
     * UI-only preferences, kept apart from ModulePrefs so these values never reach the snapshot or
     * the broadcast.
     */
    private static final String UI_PREFS = "floatdeco_ui";
    private static final String KEY_GROUP_FREEWINDOW_EXPANDED = "group_free_window_expanded";
    private static final String KEY_GROUP_BACKGROUND_EXPANDED = "group_background_expanded";
    private static final String KEY_GROUP_TASK_CARD_EXPANDED = "group_task_card_expanded";
    /**
     * Slider position is the index into this array: position 0 stores 1 hour and position 4 stores
     * 12. The last position, 5, stores 0, which labelOfLively shows as unlimited.
     */
    private static final int[] HOUR_STEPS = new int[]{1, 2, 4, 8, 12, 0};

    private boolean light;
    private Switch bottomBarSwitch;
    private Switch threeDotSwitch;
    private Switch firstDragSwitch;
    private Switch livelyCountSwitch;
    private Switch cardCoverSwitch;
    private SeekBar livelySeek;
    private TextView livelyValue;

    /**
     * True while code sets controls itself; the listeners return early so those changes are not
     * saved as user edits.
     */
    private boolean syncing;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context before any resource is read lets the chosen language apply to
        // the whole activity.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated views pick up its styles.
        int mode = resolveThemeMode();
        light = isLightOf(mode);
        setTheme(light ? R.style.LightTheme : R.style.AppTheme);
        setContentView(R.layout.activity_settings);
        applyStatusBar(light);
        // Republishes stored values on each open, so the snapshot file and broadcast match storage
        // even if the user changes nothing.
        pushSettings(this);

        ImageView themeIcon = findViewById(R.id.ivThemeIcon);
        if (themeIcon != null) themeIcon.setImageResource(iconOf(mode));
        View themeButton = findViewById(R.id.btnTheme);
        if (themeButton != null) themeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cycles follow-system, light, dark, then back. commit writes synchronously, so
                // the onCreate that recreate triggers reads the new value.
                int next = nextThemeMode(resolveThemeMode());
                getSharedPreferences(UI_PREFS, MODE_PRIVATE)
                        .edit().putInt(KEY_THEME_MODE, next).commit();
                recreate();
            }
        });

        TextView lang = findViewById(R.id.btn_lang);
        if (lang != null) {
            lang.setText(R.string.lang_switch_label);
            lang.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // recreate re-runs attachBaseContext, which picks up the toggled locale.
                    LocaleHelper.toggle(SettingsActivity.this);
                    recreate();
                }
            });
        }

        // Groups start collapsed unless UI_PREFS holds true for their key, because
        // readGroupExpanded defaults to false.
        settleGroup(R.id.header_free_window, R.id.items_free_window,
                R.id.arrow_free_window, KEY_GROUP_FREEWINDOW_EXPANDED);
        settleGroup(R.id.header_background, R.id.items_background,
                R.id.arrow_background, KEY_GROUP_BACKGROUND_EXPANDED);
        // 任务卡片分组默认展开：只在没有记录时写入一次，避免覆盖用户之后的折叠操作。
        SharedPreferences uiPrefs = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
        // The default has to be written before settleGroup below reads the key.
        if (!uiPrefs.contains(KEY_GROUP_TASK_CARD_EXPANDED)) {
            uiPrefs.edit().putBoolean(KEY_GROUP_TASK_CARD_EXPANDED, true).commit();
        }
        settleGroup(R.id.header_task_card, R.id.items_task_card,
                R.id.arrow_task_card, KEY_GROUP_TASK_CARD_EXPANDED);

        // The first four switches are used without null checks, unlike cardCoverSwitch and the
        // seek bar, so the layout must contain them.
        bottomBarSwitch = findViewById(R.id.switch_bottom_bar);
        threeDotSwitch = findViewById(R.id.switch_three_dot);
        firstDragSwitch = findViewById(R.id.switch_first_drag);
        livelyCountSwitch = findViewById(R.id.switch_lively_count);
        cardCoverSwitch = findViewById(R.id.switch_card_cover);
        livelySeek = findViewById(R.id.seek_lively_hours);
        livelyValue = findViewById(R.id.tv_lively_value);

        // writePref also rewrites the snapshot and sends the broadcast, so each toggle republishes
        // every setting, not just this key.
        bottomBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_HIDE_BOTTOM_BAR, checked);
            }
        });
        threeDotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_HIDE_THREE_DOT, checked);
            }
        });
        firstDragSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_FIRST_DRAG_DOCK, checked);
            }
        });
        livelyCountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (syncing) return;
                writePref(KEY_LIVELY_UNLOCK_COUNT, checked);
            }
        });
        if (cardCoverSwitch != null) {
            cardCoverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    if (syncing) return;
                    writePref(KEY_CARD_COVER, checked);
                    // Turning the cover switch off dims and disables the per-app customize row;
                    // turning it on restores it.
                    applyAppCustomizeEnabled(checked);
                }
            });
        }
        setupAppCustomize();

        if (livelySeek != null) {
            // A max of 5 gives six positions, one per HOUR_STEPS entry.
            livelySeek.setMax(HOUR_STEPS.length - 1);
            // 滑动条进度条/滑块用主题强调色
            livelySeek.setProgressTintList(
                    ColorStateList.valueOf(getColor(R.color.accent_1)));
            livelySeek.setThumbTintList(
                    ColorStateList.valueOf(getColor(R.color.accent_1)));
            livelySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    // While dragging, only the label changes. Storage is written once on release,
                    // so a drag produces one commit and one broadcast.
                    if (syncing || livelyValue == null) return;
                    livelyValue.setText(labelOfLively(hoursOfStep(p)));
                }
                public void onStartTrackingTouch(SeekBar s) { }
                public void onStopTrackingTouch(SeekBar s) {
                    writeLivelyHours(hoursOfStep(s.getProgress()));
                }
            });
        }

        // Order matters: values are loaded first, then the gate forces background controls to show
        // off. This is display only, because the reset runs with syncing set and nothing is
        // written.
        syncFromPrefs();
        applyLivelySupportGate();
    }

    /**
     * Makes the status bar transparent and lays content out behind it. Root padding then adds the
     * bar height back. The light flag gives dark status icons on the light theme. Any throwable is
     * swallowed, leaving the window as it was.
     */
    private void applyStatusBar(boolean light) {
        try {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
            View decor = w.getDecorView();
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
            View root = findViewById(R.id.root);
            if (root != null) {
                // 14 dp in pixels; at density 3.0 this is 42 px on each side, plus the bar height
                // on top.
                int pad = (int) (getResources().getDisplayMetrics().density * 14);
                root.setPadding(pad, statusBarHeight() + pad, pad, pad);
            }
        } catch (Throwable t) {
        }
    }

    private int statusBarHeight() {
        // Looks up the platform dimension by name. If it is not found, the id is 0 and the top
        // padding is just the 14 dp.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Wires one collapsible group. If any of the three views is missing, it returns without adding
     * a click listener. The arrow sits at 90 degrees when expanded and 0 when collapsed.
     */
    private void settleGroup(final int headerId, final int itemsId, final int arrowId,
                             final String key) {
        final View header = findViewById(headerId);
        final View items = findViewById(itemsId);
        final TextView arrow = findViewById(arrowId);
        if (header == null || items == null || arrow == null) return;
        // A one-element array gives the anonymous listener a mutable expanded flag, since captured
        // locals must be effectively final.
        final boolean[] exp = { readGroupExpanded(key) };
        items.setVisibility(exp[0] ? View.VISIBLE : View.GONE);
        arrow.setRotation(exp[0] ? 90f : 0f);
        header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exp[0] = !exp[0];
                items.setVisibility(exp[0] ? View.VISIBLE : View.GONE);
                // Visibility changes at once, while the arrow turns over 180 ms; the new state is
                // committed so the next onCreate restores it.
                arrow.animate().rotation(exp[0] ? 90f : 0f).setDuration(180).start();
                getSharedPreferences(UI_PREFS, MODE_PRIVATE)
                        .edit().putBoolean(key, exp[0]).commit();
            }
        });
    }

    private boolean readGroupExpanded(String key) {
        return getSharedPreferences(UI_PREFS, MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Defaults here (true for every switch, 1 hour) match those in pushSettings and the snapshot,
     * so a fresh install shows what is published.
     */
    private void syncFromPrefs() {
        syncing = true;
        bottomBarSwitch.setChecked(readPref(KEY_HIDE_BOTTOM_BAR, true));
        threeDotSwitch.setChecked(readPref(KEY_HIDE_THREE_DOT, true));
        firstDragSwitch.setChecked(readPref(KEY_FIRST_DRAG_DOCK, true));
        livelyCountSwitch.setChecked(readPref(KEY_LIVELY_UNLOCK_COUNT, true));
        boolean cover = readPref(KEY_CARD_COVER, true);
        if (cardCoverSwitch != null) cardCoverSwitch.setChecked(cover);
        int hours = readLivelyHours();
        // Stored hours not in HOUR_STEPS, for example 3, map to slider position 0. The label set
        // below still reads 3 hours, since onProgressChanged is skipped while syncing.
        if (livelySeek != null) livelySeek.setProgress(stepOfHours(hours));
        if (livelyValue != null) livelyValue.setText(labelOfLively(hours));
        syncing = false;
        // Called explicitly because setChecked under syncing does not run the cover listener,
        // which would otherwise dim or restore the row.
        applyAppCustomizeEnabled(cover);
    }

    /**
     * The background group stays active only when Build.DISPLAY starts with one of the two
     * prefixes; a null value counts as empty and fails the check. Otherwise every row is dimmed,
     * its controls are shown as off, and the group header gets the unsupported suffix.
     */
    private void applyLivelySupportGate() {
        String d = Build.DISPLAY;
        if (d == null) d = "";
        if (!d.startsWith("RMX6699_16")
                && !d.startsWith("RMX5200_16")) {
            ViewGroup items = findViewById(R.id.items_background);
            if (items != null) {
                for (int i = 0; i < items.getChildCount(); i++) {
                    applyDimmedRow(items.getChildAt(i), true);
                }
                resetControlsOff(items);
            }
            markLivelyUnsupported();
            return;
        }
    }

    /**
     * Recurses through the tree. It saves and restores the previous syncing value rather than
     * clearing it, so a caller that was already syncing stays protected. For the seek bar, the
     * label is dimmed and shows HOUR_STEPS[0], one hour.
     */
    private void resetControlsOff(View v) {
        if (v instanceof CompoundButton) {
            CompoundButton cb = (CompoundButton) v;
            boolean prev = syncing;
            syncing = true;
            cb.setChecked(false);
            syncing = prev;
        } else if (v instanceof SeekBar) {
            SeekBar sk = (SeekBar) v;
            boolean prev = syncing;
            syncing = true;
            sk.setProgress(0);
            syncing = prev;
            if (livelyValue != null) {
                // The tag holds the original color. It is set only when empty, so a second dimming
                // never stores the dim color as the original.
                if (livelyValue.getTag() == null) {
                    livelyValue.setTag(Integer.valueOf(livelyValue.getCurrentTextColor()));
                }
                livelyValue.setTextColor(DIM_TEXT_COLOR);
                livelyValue.setText(labelOfLively(HOUR_STEPS[0]));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) resetControlsOff(g.getChildAt(i));
        }
    }

    /**
     * Black with alpha 0x66, about 40 percent opacity.
     */
    private static final int DIM_TEXT_COLOR = 0x66000000;
    /**
     * Returning true consumes every touch, so a disabled control still gets no gestures even if
     * something re-enables it.
     */
    private static final View.OnTouchListener consumeTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent e) { return true; }
    };

    /**
     * Alpha is reset to 1, so dimming comes only from text colors. With off false, the row is
     * re-enabled and dimContent restores the saved colors.
     */
    private void applyDimmedRow(View row, boolean off) {
        if (row == null) return;
        row.setEnabled(!off);
        row.setClickable(!off);
        row.setAlpha(1f);
        dimContent(row, off);
    }

    /**
     * Switch is a TextView subclass, so a switch gets both the text-color branch and the
     * enable/touch branch. On restore, the tag is cleared even when it holds no Integer.
     */
    private void dimContent(View v, boolean off) {
        if (v == null) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (off) {
                if (tv.getTag() == null) {
                    tv.setTag(Integer.valueOf(tv.getCurrentTextColor()));
                }
                tv.setTextColor(DIM_TEXT_COLOR);
            } else {
                Object tag = tv.getTag();
                if (tag instanceof Integer) {
                    tv.setTextColor(((Integer) tag).intValue());
                }
                tv.setTag(null);
            }
        }
        if (v instanceof Switch || v instanceof SeekBar) {
            v.setEnabled(!off);
            v.setClickable(!off);
            v.setOnTouchListener(off ? consumeTouch : null);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dimContent(g.getChildAt(i), off);
        }
    }

    /**
     * Appends the unsupported suffix to the header's first child if that child is a TextView. It
     * returns early when the text already ends with the suffix, so repeated calls add it only
     * once.
     */
    private void markLivelyUnsupported() {
        View hdr = findViewById(R.id.header_background);
        if (!(hdr instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) hdr;
        if (g.getChildCount() == 0 || !(g.getChildAt(0) instanceof TextView)) return;
        TextView tv = (TextView) g.getChildAt(0);
        String suffix = getString(R.string.lively_unsupported);
        CharSequence raw = tv.getText();
        if (raw != null && raw.toString().endsWith(suffix)) return;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(raw == null ? "" : raw).append(' ').append(suffix);
        // Start of the suffix, just after the appended space.
        int s = sb.length() - suffix.length();
        sb.setSpan(new RelativeSizeSpan(0.78f), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int base = tv.getCurrentTextColor();
        // Keeps the header's RGB but sets alpha to 0x8A; for example, 0xFF202020 becomes
        // 0x8A202020.
        sb.setSpan(new ForegroundColorSpan((base & 0x00FFFFFF) | 0x8A000000),
                s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(sb);
    }

    private void applyAppCustomizeEnabled(boolean on) {
        View row = findViewById(R.id.row_app_customize);
        if (row == null) return;
        applyDimmedRow(row, !on);
    }

    private boolean readPref(String key, boolean def) {
        return ModulePrefs.get(this).getBoolean(key, def);
    }

    /**
     * Opens the per-app customize screen on tap; a failed launch is swallowed.
     */
    private void setupAppCustomize() {
        View row = findViewById(R.id.row_app_customize);
        if (row == null) return;
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    startActivity(new Intent(SettingsActivity.this,
                            AppCustomizeActivity.class));
                } catch (Throwable t) {
                }
            }
        });
    }

    /**
     * commit is synchronous, so makePrefsReadable and pushSettings, called in that order, see the
     * new value.
     */
    private void writePref(String key, boolean val) {
        ModulePrefs.get(this).edit().putBoolean(key, val).commit();
        ModulePrefs.makePrefsReadable(this);
        pushSettings(this);
    }

    /**
     * Defaults to 1 hour, the same default pushSettings and the snapshot use.
     */
    private int readLivelyHours() {
        return ModulePrefs.get(this).getInt(KEY_LIVELY_HOURS, 1);
    }

    private void writeLivelyHours(int hours) {
        ModulePrefs.get(this).edit().putInt(KEY_LIVELY_HOURS, hours).commit();
        ModulePrefs.makePrefsReadable(this);
        pushSettings(this);
        // The label is refreshed after saving, since onProgressChanged only updates it during the
        // drag.
        if (livelyValue != null) livelyValue.setText(labelOfLively(hours));
    }

    /**
     * Clamps out-of-range positions: -1 gives 1 hour and 9 gives 0, the last entry.
     */
    private static int hoursOfStep(int step) {
        if (step < 0) return HOUR_STEPS[0];
        if (step >= HOUR_STEPS.length) return HOUR_STEPS[HOUR_STEPS.length - 1];
        return HOUR_STEPS[step];
    }

    /**
     * Returns the first matching index; any value not in the array falls back to position 0.
     */
    private static int stepOfHours(int hours) {
        for (int i = 0; i < HOUR_STEPS.length; i++) {
            if (HOUR_STEPS[i] == hours) return i;
        }
        return 0;
    }

    private String labelOfLively(int hours) {
        // Zero or negative means no limit; otherwise the count fills the format string, for
        // example 8 for the 8-hour step.
        if (hours <= 0) return getString(R.string.lively_unlimited);
        return getString(R.string.lively_hours, Integer.valueOf(hours));
    }

    // 显示模式读取：新 key 为 1/2 → 按新；否则回退旧 boolean（true=1，false=0）。返回 0/1/2。
    static int readDisplayMode(SharedPreferences sp) {
        if (sp.contains("card_display_mode")) {
            int m = sp.getInt("card_display_mode", CardCoverHook.MODE_COVER);
            if (m == CardCoverHook.MODE_SPLASH || m == CardCoverHook.MODE_OFFICIAL) return m;
        }
        return sp.getBoolean(KEY_ICON_PAGE, false) ? CardCoverHook.MODE_SPLASH : CardCoverHook.MODE_COVER;
    }

    /**
     * Static so any context can republish settings; a null context does nothing. The snapshot is
     * written outside the try, so the file is updated even if building or sending the broadcast
     * throws. The broadcast needs no receiver permission and asks the system to share the sender's
     * identity with receivers.
     */
    static void pushSettings(Context ctx) {
        if (ctx == null) return;
        SharedPreferences sp = ModulePrefs.get(ctx);
        int mode = readDisplayMode(sp);
        writeConfigSnapshot(ctx, sp, mode);
        try {
            Intent i = new Intent(ACTION_PUSH);
            i.putExtra(KEY_HIDE_BOTTOM_BAR, sp.getBoolean(KEY_HIDE_BOTTOM_BAR, true));
            i.putExtra(KEY_HIDE_THREE_DOT, sp.getBoolean(KEY_HIDE_THREE_DOT, true));
            i.putExtra(KEY_FIRST_DRAG_DOCK, sp.getBoolean(KEY_FIRST_DRAG_DOCK, true));
            i.putExtra(KEY_LIVELY_HOURS, sp.getInt(KEY_LIVELY_HOURS, 1));
            i.putExtra(KEY_LIVELY_UNLOCK_COUNT, sp.getBoolean(KEY_LIVELY_UNLOCK_COUNT, true));
            i.putExtra(KEY_CARD_COVER, sp.getBoolean(KEY_CARD_COVER, true));
            // The legacy boolean extra is true only in splash mode.
            i.putExtra(KEY_ICON_PAGE, mode == CardCoverHook.MODE_SPLASH);          // 旧键兼容（图标态）
            i.putExtra("card_display_mode", mode);          // 新三态
            ctx.sendBroadcast(i, null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
        } catch (Throwable t) { }
    }

    /**
     * Builds one key=value line per setting, each ending in a newline (for example
     * lively_run_hours=1), using the same defaults as the broadcast. The same text is written to
     * both the external and internal files directories.
     */
    private static void writeConfigSnapshot(Context ctx, SharedPreferences sp, int mode) {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_HIDE_BOTTOM_BAR).append('=')
                .append(sp.getBoolean(KEY_HIDE_BOTTOM_BAR, true)).append('\n');
        sb.append(KEY_HIDE_THREE_DOT).append('=')
                .append(sp.getBoolean(KEY_HIDE_THREE_DOT, true)).append('\n');
        sb.append(KEY_FIRST_DRAG_DOCK).append('=')
                .append(sp.getBoolean(KEY_FIRST_DRAG_DOCK, true)).append('\n');
        sb.append(KEY_LIVELY_HOURS).append('=')
                .append(sp.getInt(KEY_LIVELY_HOURS, 1)).append('\n');
        sb.append(KEY_LIVELY_UNLOCK_COUNT).append('=')
                .append(sp.getBoolean(KEY_LIVELY_UNLOCK_COUNT, true)).append('\n');
        sb.append(KEY_CARD_COVER).append('=')
                .append(sp.getBoolean(KEY_CARD_COVER, true)).append('\n');
        sb.append(KEY_ICON_PAGE).append('=').append(mode == CardCoverHook.MODE_SPLASH).append('\n');
        sb.append("card_display_mode").append('=').append(mode).append('\n');
        String content = sb.toString();
        writeSnapshotTo(ctx.getExternalFilesDir(null), content);
        writeSnapshotTo(ctx.getFilesDir(), content);
    }

    /**
     * A null directory is skipped. A missing one is created, and if creation fails the write is
     * skipped. The file is overwritten, not appended, encoded as UTF-8, and closed in finally.
     * setReadable(true, false) grants read access to all users, not only the owner. Any throwable
     * ends the call silently.
     */
    private static void writeSnapshotTo(File dir, String content) {
        if (dir == null) return;
        try {
            if (!dir.exists() && !dir.mkdirs()) return;
            File f = new File(dir, "floatdeco_config.txt");
            FileOutputStream out = new FileOutputStream(f, false);
            try {
                out.write(content.getBytes("UTF-8"));
                out.flush();
            } finally {
                out.close();
            }
            f.setReadable(true, false);
        } catch (Throwable t) { }
    }

    private int resolveThemeMode() {
        SharedPreferences sp = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
        // No stored value, or an unknown one, means follow the system.
        if (!sp.contains(KEY_THEME_MODE)) return THEME_FOLLOW_SYSTEM;
        int m = sp.getInt(KEY_THEME_MODE, THEME_FOLLOW_SYSTEM);
        return (m == THEME_LIGHT || m == THEME_DARK) ? m : THEME_FOLLOW_SYSTEM;
    }

    /**
     * Anything other than follow-system or light wraps back to follow-system.
     */
    private static int nextThemeMode(int mode) {
        if (mode == THEME_FOLLOW_SYSTEM) return THEME_LIGHT;
        if (mode == THEME_LIGHT) return THEME_DARK;
        return THEME_FOLLOW_SYSTEM;
    }

    private boolean isLightOf(int mode) {
        if (mode == THEME_LIGHT) return true;
        if (mode == THEME_DARK) return false;
        // In follow-system mode, any night state other than NIGHT_YES, including undefined, counts
        // as light.
        int uiMode = getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Picks the theme button icon: sun for light, moon for dark, auto for anything else.
     */
    private static int iconOf(int mode) {
        if (mode == THEME_LIGHT) return R.drawable.ic_theme_sun;
        if (mode == THEME_DARK) return R.drawable.ic_theme_moon;
        return R.drawable.ic_theme_auto;
    }
}
