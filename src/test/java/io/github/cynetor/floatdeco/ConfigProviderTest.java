/*
 * Tests ConfigProvider as another process sees it, with queries going through the system context's
 * content resolver by authority. They read settings rows (key and int value), cover list rows
 * (package and long version) and cover file streams. Booleans come back as 0 or 1, and
 * card_display_mode is derived when it is absent or out of range.
 */
package io.github.cynetor.floatdeco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigProviderTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Another process (here system_server's context) reaches the provider by its authority. */
    private static ContentResolver other() {
        // ActivityThread is a hidden platform class; its system context gives a resolver outside
        // the app's own context.
        return ((Context) android.app.ActivityThread.currentActivityThread().getSystemContext()).getContentResolver();
    }

    private static Map<String, Integer> config() {
        Map<String, Integer> out = new HashMap<>();
        // Column 0 is the key and column 1 the value.
        try (Cursor c = other().query(ConfigProvider.CONFIG_URI, null, null, null, null)) {
            while (c.moveToNext()) out.put(c.getString(0), c.getInt(1));
        }
        return out;
    }

    private static Map<String, Long> custom() {
        Map<String, Long> out = new HashMap<>();
        try (Cursor c = other().query(CustomCovers.LIST_URI, null, null, null, null)) {
            while (c.moveToNext()) out.put(c.getString(0), c.getLong(1));
        }
        return out;
    }

    private static void saveCover(String pkg, int w, int h) throws Exception {
        Uri src = AppCustomizeActivityTest.picked(app(), AppCustomizeActivityTest.sidewaysJpeg(w, h, Color.BLUE));
        assertTrue(CustomCovers.saveFromUri(app(), pkg, src));
    }

    @Test
    public void servesSettingsCoverListAndCoverFiles() throws Exception {
        Map<String, Integer> fresh = config();
        // With nothing stored, the defaults are served: hide_bottom_bar and lively_run_hours are 1
        // and the mode is 0.
        assertEquals(Integer.valueOf(1), fresh.get("hide_bottom_bar"));
        assertEquals(Integer.valueOf(1), fresh.get("lively_run_hours"));
        assertEquals(Integer.valueOf(0), fresh.get("card_display_mode"));

        ModulePrefs.get(app()).edit().putBoolean("hide_three_dot_menu", false)
                .putInt("lively_run_hours", 4).putBoolean("slide_up_icon_page", true).commit();
        Map<String, Integer> rows = config();
        // A stored false comes back as 0.
        assertEquals(Integer.valueOf(0), rows.get("hide_three_dot_menu"));
        assertEquals(Integer.valueOf(4), rows.get("lively_run_hours"));
        // Without a stored mode the old flag decides it.
        assertEquals(Integer.valueOf(1), rows.get("card_display_mode"));
        ModulePrefs.get(app()).edit().putInt("card_display_mode", 9).commit();
        // 9 is out of range and reads as 0. slide_up_icon_page then reports 0 although true is
        // still stored, so that flag is derived from the mode.
        assertEquals(Integer.valueOf(0), config().get("card_display_mode"));
        assertEquals(Integer.valueOf(0), config().get("slide_up_icon_page"));

        saveCover("com.example.camera", 640, 480);
        File file = CustomCovers.fileOf(app(), "com.example.camera");
        // The provider's list matches what CustomCovers reads locally.
        assertEquals(CustomCovers.listLocal(app()), custom());
        assertTrue(custom().containsKey("com.example.camera"));
        try (InputStream in = other().openInputStream(CustomCovers.coverUri("com.example.camera"))) {
            // The stream returns the saved file byte for byte.
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
        try {
            // A package with no cover gets FileNotFoundException rather than an empty stream.
            other().openInputStream(CustomCovers.coverUri("org.none"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void coverFileNamesAreSanitized() {
        // Slash and space become underscores, so com.a/b c maps to com.a_b_c.jpg.
        assertEquals("com.a_b_c.jpg", CustomCovers.fileOf(app(), "com.a/b c").getName());
        // ../x still lands directly in the covers folder.
        assertEquals(CustomCovers.dirOf(app()), CustomCovers.fileOf(app(), "../x").getParentFile());
    }

    @Test
    public void versionTokenChangesWhenACoverIsRewritten() throws Exception {
        saveCover("com.example.camera", 640, 480);
        long first = custom().get("com.example.camera");
        // Only the modification time changes here, yet the token differs, so the token follows the
        // file's time.
        CustomCovers.fileOf(app(), "com.example.camera").setLastModified(1000L);
        long touched = custom().get("com.example.camera");
        assertNotEquals(first, touched);
        saveCover("com.example.camera", 300, 200);
        assertNotEquals(touched, (long) custom().get("com.example.camera"));
        CustomCovers.delete(app(), "com.example.camera");
        // Deleting the only cover empties the list.
        assertTrue(custom().isEmpty());
    }
}
