/*
 * Serves the module's settings and saved custom covers to other processes as a read-only content
 * provider. query branches on the first path segment: "custom" lists saved covers as package and
 * version rows from CustomCovers.listLocal, and every other path returns key and value rows built
 * from ModulePrefs. openFile streams one cover file for custom_cover/<pkg>, and getType maps the
 * same segments to MIME types. insert, delete and update change nothing.
 */
package io.github.cynetor.floatdeco;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public class ConfigProvider extends ContentProvider {
    public static final String AUTHORITY = "io.github.cynetor.floatdeco.config";
    public static final Uri CONFIG_URI = Uri.parse("content://" + AUTHORITY + "/config");

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // firstSegment returns "" for a null or empty path, so such URIs fall through to the
        // settings branch.
        String head = firstSegment(uri);
        if (CustomCovers.PATH_CUSTOM.equals(head)) {
            // Column order is a contract: CustomCovers.queryList reads column 0 as the package and
            // column 1 as a long version token.
            MatrixCursor out = new MatrixCursor(new String[]{"pkg", "version"});
            for (Map.Entry<String, Long> e : CustomCovers.listLocal(getCtx()).entrySet()) {
                out.addRow(new Object[]{e.getKey(), e.getValue()});
            }
            return out;
        }
        ModulePrefs.makePrefsReadable(getCtx());
        SharedPreferences prefs = ModulePrefs.get(getCtx());
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        // Booleans are sent as 1 or 0 ints; every boolean here defaults to true when unset, and
        // lively_run_hours defaults to 1.
        cursor.addRow(new Object[]{"hide_bottom_bar", prefs.getBoolean("hide_bottom_bar", true) ? 1 : 0});
        cursor.addRow(new Object[]{"hide_three_dot_menu", prefs.getBoolean("hide_three_dot_menu", true) ? 1 : 0});
        cursor.addRow(new Object[]{"first_drag_to_dock", prefs.getBoolean("first_drag_to_dock", true) ? 1 : 0});
        cursor.addRow(new Object[]{"lively_run_hours", prefs.getInt("lively_run_hours", 1)});
        cursor.addRow(new Object[]{"lively_unlock_count", prefs.getBoolean("lively_unlock_count", true) ? 1 : 0});
        cursor.addRow(new Object[]{"recents_card_cover", prefs.getBoolean("recents_card_cover", true) ? 1 : 0});
        int mode;
        // Example: with no card_display_mode and slide_up_icon_page true, mode becomes
        // MODE_SPLASH; with the flag false or absent, MODE_COVER.
        if (!prefs.contains("card_display_mode")) {
            // Older settings only stored the boolean flag.
            mode = prefs.getBoolean("slide_up_icon_page", false)
                    ? CardCoverHook.MODE_SPLASH : CardCoverHook.MODE_COVER;
        } else {
            mode = prefs.getInt("card_display_mode", CardCoverHook.MODE_COVER);
            // Any stored int other than MODE_SPLASH or MODE_OFFICIAL is coerced to MODE_COVER, so
            // readers only ever see those three values.
            if (mode != CardCoverHook.MODE_SPLASH && mode != CardCoverHook.MODE_OFFICIAL) {
                mode = CardCoverHook.MODE_COVER;
            }
        }
        cursor.addRow(new Object[]{"card_display_mode", mode});
        // The legacy key is still emitted, derived from mode, so a reader of the old boolean sees
        // a value consistent with card_display_mode.
        cursor.addRow(new Object[]{"slide_up_icon_page", mode == CardCoverHook.MODE_SPLASH ? 1 : 0});
        // Push the current settings on every config read.
        SettingsActivity.pushSettings(getCtx());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String head = firstSegment(uri);
        if (CustomCovers.PATH_CUSTOM.equals(head)) return "vnd.android.cursor.dir/vnd.floatdeco.custom";
        // image/jpeg matches the JPEG files that CustomCovers.saveFromUri writes.
        if (CustomCovers.PATH_COVER.equals(head)) return "image/jpeg";
        return "vnd.android.cursor.dir/vnd.floatdeco.config";
    }

    // Serves /custom_cover/<pkg> as a read-only file descriptor of the saved cover.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the descriptor is always read-only; fewer than two
        // segments or another first segment ends in FileNotFoundException.
        List<String> segs = uri.getPathSegments();
        if (segs.size() >= 2 && CustomCovers.PATH_COVER.equals(segs.get(0))) {
            // fileOf replaces characters outside letters, digits, '.', '_' and '-' with '_' before
            // adding ".jpg".
            File f = CustomCovers.fileOf(getCtx(), segs.get(1));
            // A missing cover, or a directory at that path, also ends in FileNotFoundException.
            if (f.isFile()) return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        throw new FileNotFoundException(uri.toString());
    }

    private static String firstSegment(Uri uri) {
        List<String> segs = uri == null ? null : uri.getPathSegments();
        return segs == null || segs.isEmpty() ? "" : segs.get(0);
    }

    private Context getCtx() {
        Context c = getContext();
        // getContext is null until the provider is attached, so callers fail here instead of on a
        // later null dereference.
        if (c == null) throw new IllegalStateException("provider detached");
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
