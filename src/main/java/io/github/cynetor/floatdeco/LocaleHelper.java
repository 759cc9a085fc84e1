/*
 * Chooses the UI language between Chinese and English from a stored preference, defaulting to the
 * system language, and builds a Context whose resources use it. current resolves the choice, set
 * and toggle store it, and wrap applies it by both changing the process default Locale and
 * creating a configuration Context. Because wrap changes Locale.getDefault, systemIsChinese called
 * afterwards sees the last wrapped language, not the device setting.
 */
package io.github.cynetor.floatdeco;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * 中英双语覆盖层（不依赖系统 per-app locale 设置）。
 *
 * <p>用目标 Locale 的 Configuration 包一层 Context，并 Locale.setDefault。</p>
 *
 * <p>偏好存于 {@code floatdeco_ui} SP。默认跟随系统（zh → 中文，否则英文）。</p>
 */
public final class LocaleHelper {

    private static final String PREFS = "floatdeco_ui";
    private static final String KEY_LANG = "app_language";
    public static final String ZH = "zh";
    public static final String EN = "en";

    private LocaleHelper() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 当前 UI 语言偏好。显式 zh/en 优先；否则跟随系统（zh → ZH，否则 EN）。 */
    public static String current(Context c) {
        String v;
        // A preference read failure is treated the same as having no preference.
        try { v = prefs(c).getString(KEY_LANG, null); } catch (Throwable t) { v = null; }
        // Any stored value other than exactly "en" or "zh" falls back to the system language.
        if (EN.equals(v) || ZH.equals(v)) return v;
        return systemIsChinese() ? ZH : EN;
    }

    /** 当前是否中文 UI */
    public static boolean isChinese(Context c) {
        return ZH.equals(current(c));
    }

    /** 系统语言是否中文（仅默认跟随模式用） */
    private static boolean systemIsChinese() {
        java.util.Locale l = java.util.Locale.getDefault();
        // Only the language code is compared, so zh-CN and zh-TW both count as Chinese.
        return l != null && ZH.equals(l.getLanguage());
    }

    public static void set(Context c, String lang) {
        prefs(c).edit().putString(KEY_LANG, lang).apply();
    }

    public static void toggle(Context c) {
        set(c, isChinese(c) ? EN : ZH);
    }

    /**
     * 用目标语言的 {@link Configuration} 包 {@code base}，返回新 Context；调用方在该 Context 内取到的字符串即目标语言。
     * 同时 Locale.setDefault 为目标语言。
     */
    public static Context wrap(Context base) {
        // The Locale carries only the language, "zh" or "en", with no country.
        java.util.Locale l = new java.util.Locale(current(base));
        java.util.Locale.setDefault(l);
        // The current configuration is copied, so only the locale, locale list and layout
        // direction change.
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        conf.setLocale(l);
        conf.setLocales(new android.os.LocaleList(l));
        conf.setLayoutDirection(l);
        return base.createConfigurationContext(conf);
    }
}
