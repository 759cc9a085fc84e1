/*
 * Robolectric tests for the app-customizing screen. Packages are installed through the shadow
 * package manager, and the activity loads them on a worker thread. Each check reads the list
 * adapter after settle has run the posted result on the main looper. The tests cover search, the
 * customized filter, the system-app switch, the sort menu and its persistence into a second
 * activity, the card display mode stored in ModulePrefs and broadcast, and picking or clearing a
 * cover image. Preferences persist between the two activities opened in one test, and the
 * remembered-state checks rely on that.
 */
package io.github.cynetor.floatdeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppCustomizeActivityTest {

    /**
     * The app under test lists itself as installed, so it appears among the user apps in every
     * expected list.
     */
    static final String SELF = "io.github.cynetor.floatdeco";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * nonLocalizedLabel supplies the label without a string resource. FLAG_SYSTEM keeps the
     * package hidden until the show-system switch is on, and installTime feeds the install-time
     * sort.
     */
    static void installApp(String pkg, String label, boolean system, long installTime) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.firstInstallTime = installTime;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        if (system) pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app().getPackageManager()).installPackage(pi);
    }

    /**
     * The install times (notes 1000, Settings 2000, Camera 3000) give an order different from both
     * the name sort and the package sort, so each sort can be told apart.
     */
    private static void installSample() {
        installApp("com.example.camera", "Camera", false, 3000L);
        installApp("org.demo.notes", "notes", false, 1000L);
        installApp("com.android.settings", "Settings", true, 2000L);
    }

    /** Waits for a worker thread's result to be posted back, then runs it. */
    static void settle(Activity a, java.util.function.BooleanSupplier done) throws Exception {
        // Up to 200 rounds of about 20 ms each. The sleep gives the worker thread time to post,
        // and idle runs what it posted, since the paused main looper runs nothing by itself.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static AppCustomizeActivity open() throws Exception {
        AppCustomizeActivity a = Robolectric.buildActivity(AppCustomizeActivity.class).setup().get();
        TextView empty = a.findViewById(R.id.tv_empty);
        // The empty label shows the loading text until the worker's result arrives, so any other
        // text means the list has been filled.
        settle(a, () -> !empty.getText().toString().equals(a.getString(R.string.ac_loading)));
        return a;
    }

    private static List<String> shown(Activity a) {
        ListAdapter ad = ((ListView) a.findViewById(R.id.list_apps)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) out.add(((AppCustomizeActivity.AppEntry) ad.getItem(i)).pkg);
        return out;
    }

    private static List<String> list(String... pkgs) {
        return java.util.Arrays.asList(pkgs);
    }

    private static String emptyText(Activity a) {
        TextView empty = a.findViewById(R.id.tv_empty);
        // A hidden label counts as empty text, so tests can tell a hidden message from a shown
        // one.
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : "";
    }

    private static View popupView() {
        // The sort submenu opens its own popup, so after row_sort this returns the submenu while
        // earlier references still hold the main menu.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p.getContentView();
    }

    @Test
    public void listsFiltersAndSortsTheInstalledApps() throws Exception {
        installSample();
        AppCustomizeActivity a = open();
        assertEquals(list("com.example.camera", SELF, "org.demo.notes"), shown(a));

        EditText search = a.findViewById(R.id.et_search);
        // Search ignores case and also matches package names. CAM hits the Camera label, and demo
        // hits only org.demo.notes, whose label is notes.
        search.setText("CAM");
        assertEquals(list("com.example.camera"), shown(a));
        search.setText("demo");
        assertEquals(list("org.demo.notes"), shown(a));
        search.setText("zzz");
        // With system apps hidden the empty message speaks of user apps; once they are shown it
        // becomes No apps found.
        assertEquals("No user apps found", emptyText(a));
        search.setText("");

        a.findViewById(R.id.tv_filter_custom).performClick();
        // No cover has been saved, so the customized filter leaves nothing.
        assertTrue(shown(a).isEmpty());
        assertEquals("No customized apps", emptyText(a));
        a.findViewById(R.id.tv_filter_all).performClick();

        a.findViewById(R.id.btn_more).performClick();
        View menu = popupView();
        // A click on the whole row toggles the checkbox.
        menu.findViewById(R.id.row_show_system).performClick();
        assertTrue(((CheckBox) menu.findViewById(R.id.cb_show_system)).isChecked());
        assertEquals(list("com.example.camera", SELF, "org.demo.notes", "com.android.settings"), shown(a));
        ListView listView = a.findViewById(R.id.list_apps);
        View systemRow = listView.getAdapter().getView(3, null, listView);
        // System rows add a marker after the package name in their description.
        assertEquals("com.android.settings · system",
                ((TextView) systemRow.findViewById(R.id.tv_app_desc)).getText().toString());
        search.setText("zzz");
        assertEquals("No apps found", emptyText(a));
        search.setText("");

        menu.findViewById(R.id.row_sort).performClick();
        popupView().findViewById(R.id.sort_time).performClick();
        // Install-time order is newest first: Camera 3000, Settings 2000, notes 1000, then the app
        // itself.
        assertEquals(list("com.example.camera", "com.android.settings", "org.demo.notes", SELF), shown(a));
        // The label in the main menu, still held as menu, shows the new sort.
        assertEquals("Install time", ((TextView) menu.findViewById(R.id.tv_sort_value)).getText().toString());

        // The sort and the system switch are remembered.
        AppCustomizeActivity again = open();
        // Settings still being listed shows that the system switch was restored along with the
        // time order.
        assertEquals(list("com.example.camera", "com.android.settings", "org.demo.notes", SELF), shown(again));
        again.findViewById(R.id.btn_more).performClick();
        popupView().findViewById(R.id.row_sort).performClick();
        popupView().findViewById(R.id.sort_pkg).performClick();
        // Package order compares names as text: com.android, com.example, io.github, org.demo.
        assertEquals(list("com.android.settings", "com.example.camera", SELF, "org.demo.notes"), shown(again));
    }

    @Test
    public void sortTiesFallToNameThenPackage() throws Exception {
        installApp("com.b.twin", "Twin", false, 5000L);
        installApp("com.a.twin", "Twin", false, 5000L);
        installApp("com.z.alpha", "Alpha", false, 5000L);
        // Value 1 is the sort this test treats as install time. With all three apps at 5000, ties
        // fall to the label (Alpha before Twin) and then to the package (com.a before com.b).
        app().getSharedPreferences("floatdeco_ui", Context.MODE_PRIVATE).edit()
                .putInt("app_list_sort", 1).commit();
        assertEquals(list("com.z.alpha", "com.a.twin", "com.b.twin", SELF), shown(open()));
    }

    @Test
    public void displayModeIsSavedPushedAndShown() throws Exception {
        AppCustomizeActivity a = open();
        // The selected display option is drawn in the accent color; with nothing stored, the cover
        // option is selected.
        int accent = app().getColor(R.color.accent_1);
        assertEquals(accent, ((TextView) a.findViewById(R.id.tv_opt_cover)).getCurrentTextColor());
        // Choosing splash stores mode 1, sets the slide-up flag and broadcasts the mode; the last
        // broadcast intent must carry that mode.
        a.findViewById(R.id.tv_opt_splash).performClick();
        SharedPreferences sp = app().getSharedPreferences(ModulePrefs.NAME, Context.MODE_PRIVATE);
        assertEquals(1, sp.getInt("card_display_mode", -1));
        assertTrue(sp.getBoolean("slide_up_icon_page", false));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("card_display_mode", -1));

        AppCustomizeActivity again = open();
        assertEquals(accent, ((TextView) again.findViewById(R.id.tv_opt_splash)).getCurrentTextColor());
        assertNotEquals(accent, ((TextView) again.findViewById(R.id.tv_opt_cover)).getCurrentTextColor());
        // Choosing official stores 2 and clears the flag, so the flag follows the mode rather than
        // keeping its last value.
        again.findViewById(R.id.tv_opt_official).performClick();
        assertEquals(2, sp.getInt("card_display_mode", -1));
        assertFalse(sp.getBoolean("slide_up_icon_page", true));
        sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("card_display_mode", -1));
    }

    /** A w x h JPEG whose EXIF orientation says "rotate 90" (stored sideways). */
    static byte[] sidewaysJpeg(int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        File f = File.createTempFile("pick", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        // The orientation is written after compression, so the pixels stay w x h and only a reader
        // that honors EXIF sees them turned to h x w.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(f.toPath());
    }

    /** Serves the bytes under a content URI, as a picker's provider would. */
    static Uri picked(Context ctx, byte[] bytes) {
        // The byte count in the path gives images of different sizes different URIs.
        Uri uri = Uri.parse("content://media.test/picked/" + bytes.length);
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** A finger's tap at the middle of the view, dispatched to the window as the screen does. */
    private static void tap(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // getLocationInWindow gives window coordinates, matching the decor view that the events
        // are dispatched to.
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = a.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling for a second runs the click that the touch posted, including any delayed tap
        // handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pickedImageBecomesTheAppsCoverAndClearRemovesIt() throws Exception {
        installApp("com.example.camera", "Camera", false, 3000L);
        AppCustomizeActivity a = open();
        ListView listView = a.findViewById(R.id.list_apps);
        File cover = new File(app().getFilesDir(), "app_cover/com.example.camera.jpg");
        ShadowActivity sa = shadowOf(a);

        // A cancelled pick saves nothing.
        listView.performItemClick(null, 0, 0);
        // performItemClick on row 0 starts the pick, and the request must be a GET_CONTENT intent.
        ShadowActivity.IntentForResult req = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
        sa.receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertFalse(cover.exists());

        // A tap on the row's "Pick" label starts the pick too.
        TextView pick = listView.getChildAt(0).findViewById(R.id.tv_app_action);
        assertEquals("Pick", pick.getText().toString());
        // A real touch reaches the label's own click handler, which performItemClick would not
        // exercise.
        tap(a, pick);
        req = sa.getNextStartedActivityForResult();
        Uri uri = picked(a, sidewaysJpeg(1600, 1200, Color.RED));
        sa.receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ListAdapter ad = listView.getAdapter();
        // The image is saved on a worker thread; the entry's custom flag turns true once the
        // result is posted.
        settle(a, () -> ((AppCustomizeActivity.AppEntry) ad.getItem(0)).custom);

        byte[] saved = Files.readAllBytes(cover.toPath());
        // 0xFF 0xD8 is the JPEG start marker, so the cover is stored as a JPEG.
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
        Bitmap bmp = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // The 1600 x 1200 source turned upright is 1200 wide and 1600 tall; the saved copy must be
        // at most 800 wide and still taller than wide.
        assertTrue(bmp.getWidth() <= 800);
        assertTrue("upright", bmp.getHeight() > bmp.getWidth());

        View row = ad.getView(0, null, listView);
        assertEquals("Customized", ((TextView) row.findViewById(R.id.tv_app_desc)).getText().toString());
        TextView action = row.findViewById(R.id.tv_app_action);
        assertEquals("Clear", action.getText().toString());
        // Clear takes effect at once: the file and the custom flag are gone without settling.
        action.performClick();
        assertFalse(cover.exists());
        assertFalse(((AppCustomizeActivity.AppEntry) ad.getItem(0)).custom);
    }
}
