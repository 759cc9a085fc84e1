package io.github.cynetor.floatdeco;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * 模块自身 prefs 存储。
 *
 * <p>先尝试 {@code MODE_WORLD_READABLE}；新版 Android 上会抛 SecurityException，此时回退到
 * {@code MODE_PRIVATE}，然后调 {@link #makePrefsReadable(Context)} 放开 data 目录和 prefs XML 文件的权限，
 * 让其他进程能读到。</p>
 */
public final class ModulePrefs {

    /** 自家 SP 名（XML 文件名为 NAME + ".xml"）。 */
    public static final String NAME = "floatdeco_prefs";

    /** 自家包名。 */
    public static final String PKG = "io.github.cynetor.floatdeco";

    private ModulePrefs() {}

    /** 取 prefs，优先 MODE_WORLD_READABLE，失败回退到 MODE_PRIVATE。 */
    @SuppressWarnings("deprecation")
    public static SharedPreferences get(Context ctx) {
        SharedPreferences sp;
        try {
            // Only SecurityException is caught. On the private fallback, access from other
            // processes depends on makePrefsReadable.
            sp = ctx.getSharedPreferences(NAME, Context.MODE_WORLD_READABLE);
        } catch (SecurityException e) {
            sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
        // The XML file exists only once something has been written, so on first use there may be
        // no file to make readable.
        makePrefsReadable(ctx);
        return sp;
    }

    /**
     * 让 data 目录与 shared_prefs 目录可被其他用户进入，并让 prefs XML 全局可读。
     */
    public static void makePrefsReadable(Context ctx) {
        try {
            File dataDir = ctx.getFilesDir().getParentFile();
            if (dataDir == null) return;
            // Execute for others lets other uids pass through the directory without being able to
            // list it.
            dataDir.setExecutable(true, false);  // 让其他用户可进入目录

            File prefsDir = new File(dataDir, "shared_prefs");
            prefsDir.setExecutable(true, false);

            File pf = new File(prefsDir, NAME + ".xml");
            if (pf.exists()) {
                pf.setReadable(true, false);      // 文件全局可读
            }
        } catch (Throwable ignore) {
            // 权限调整失败时保持默认权限
        }
    }
}
