/*
 * Resolves, for each package, what a card cover should show, using the target app's theme: its
 * launcher icon, splash icon, splash or window background and branding image. of() serves results
 * from a cache keyed by package name and otherwise calls resolve(). resolve() loads the app's
 * resources, applies its manifest theme and reads the attributes through attrDrawable() and
 * attrColor(). It takes the first matching case in the order listed above and stores it as an
 * immutable SplashArt. Even a failed lookup yields the fallback instance, which is cached too, so
 * that package is not resolved again.
 */
package io.github.cynetor.floatdeco;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析应用主题里的"启动屏封面"(splash art)素材。
 * <p>
 * 优先级(逐级回退，最不济也保底一个 app 图标)：
 * <ol>
 *   <li>android:windowSplashScreenAnimatedIcon + android:windowSplashScreenBackground
 *       (或 colorBackground)</li>
 *   <li>android:windowBackground 是真实背景图 Drawable(非纯色)</li>
 *   <li>只有 animated-icon 前景可用</li>
 *   <li>只有背景色可用 → 纯色填底 + app 图标</li>
 *   <li>最终兜底：app 图标 + 默认深色背景</li>
 * </ol>
 * 以包名缓存，避免重复解析。
 */
final class SplashArt {

    /** 调用方记录的选用结果(画面、区域、是否已尝试)。 */
    volatile Drawable chosen;
    volatile float[] chosenBox;
    volatile boolean chosenTried;

    /** 这次解析的来源标签(便于日志观察)。 */
    final String source;

    /**
     * 封面画面 Drawable；为 null 表示无图。
     */
    final Drawable art;

    /**
     * true 表示 art 是铺满整个卡片的背景图；
     * false 表示 art 是居中前景。
     */
    final boolean fullBleed;

    /** 封面背景色 ARGB。 */
    final int bg;

    /**
     * 该应用的启动器图标(ApplicationIcon)，取不到时为 null。
     */
    final Drawable icon;
    /** android:windowSplashScreenIconBackgroundColor 的 ARGB；0 表示应用未设。 */
    final int iconBg;
    /** android:windowSplashScreenBrandingImage(品牌图)；可为 null。 */
    final Drawable branding;

    private SplashArt(String s, Drawable a, boolean full, int b, Drawable ic, int ibg, Drawable br) {
        source = s;
        art = a;
        fullBleed = full;
        bg = b;
        icon = ic;
        iconBg = ibg;
        branding = br;
    }

    /**
     * Keyed by package name and guarded by locking on the map itself; nothing in this class
     * removes entries.
     */
    private static final Map<String, SplashArt> CACHE = new HashMap<>();

    /**
     * 取某包的封面信息；任一环节失败都在内部兜底，永不抛出。命中缓存直接返回。
     */
    static SplashArt of(Context ctx, String pkg) {
        if (ctx == null || pkg == null || pkg.isEmpty()) return null;
        SplashArt cached;
        synchronized (CACHE) {
            cached = CACHE.get(pkg);
        }
        if (cached != null) return cached;
        // The lock is held only around get and put, so two callers for the same uncached package
        // can both resolve it; the later put replaces the earlier result.
        SplashArt resolved = resolve(ctx, pkg);
        synchronized (CACHE) {
            CACHE.put(pkg, resolved);
        }
        return resolved;
    }

    /**
     * All work runs inside one try block. Any exception, such as an unknown package from
     * getApplicationInfo, skips the remaining cases and falls through to the final fallback, which
     * keeps appIcon if it was already loaded.
     */
    private static SplashArt resolve(Context ctx, String pkg) {
        // 应用启动器图标，各分支都沿用。
        Drawable appIcon = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            appIcon = pm.getApplicationIcon(ai);
            Resources res = pm.getResourcesForApplication(ai);
            Resources.Theme theme = res.newTheme();
            try {
                // Theme id 0 means the app declares no application theme, so attributes are read
                // from a theme with no app style applied.
                if (ai.theme != 0) theme.applyStyle(ai.theme, true);
            } catch (Throwable ignored) {
            }

            // getIdentifier returns 0 for an attribute the platform lacks, and both attr helpers
            // treat 0 as not set.
            int idAnimIcon = res.getIdentifier("windowSplashScreenAnimatedIcon", "attr", "android");
            int idSplashBg = res.getIdentifier("windowSplashScreenBackground", "attr", "android");
            int idIconBg = res.getIdentifier("windowSplashScreenIconBackgroundColor", "attr", "android");
            int idBrand = res.getIdentifier("windowSplashScreenBrandingImage", "attr", "android");
            int idWinBg = res.getIdentifier("windowBackground", "attr", "android");
            int idColorBg = res.getIdentifier("colorBackground", "attr", "android");

            Drawable splashIcon = attrDrawable(theme, idAnimIcon);
            // 品牌图取 brandingImage；应用未设时为 null。
            Drawable branding = attrDrawable(theme, idBrand);
            // 0 also means unset here, so a fully transparent black splash background falls back
            // to colorBackground as well.
            int splashBg = attrColor(theme, idSplashBg, 0);
            if (splashBg == 0) splashBg = attrColor(theme, idColorBg, 0);
            int iconBgColor = attrColor(theme, idIconBg, 0);

            // 1) 自定义闪屏完整方案。
            if (splashIcon != null && splashBg != 0) {
                return new SplashArt("splash-icon", splashIcon, false, splashBg, appIcon, iconBgColor, branding);
            }

            Drawable winBg = attrDrawable(theme, idWinBg);
            // A plain-colour window background becomes a colour rather than art, and it replaces
            // splashBg only when its alpha byte is non-zero. With no splash icon, colorBackground
            // 0xFFFFFFFF and windowBackground 0xFF000000, splashBg becomes black and case 4
            // applies; a window colour of 0x00FFFFFF is ignored.
            if (winBg instanceof ColorDrawable) {
                int c = ((ColorDrawable) winBg).getColor();
                if ((c >>> 24) != 0) splashBg = c;
                winBg = null;
            }
            // 2) windowBackground 是真实背景图。
            if (winBg != null) {
                // fullBleed is true, so the image fills the card, with 0xFF202020 as the base
                // colour when no colour was found.
                return new SplashArt("window-bg", winBg, true, splashBg != 0 ? splashBg : 0xFF202020, appIcon, iconBgColor, branding);
            }
            // 3) 只有前景可用。
            if (splashIcon != null) {
                return new SplashArt("splash-icon-no-bg", splashIcon, false, splashBg != 0 ? splashBg : 0xFF202020, appIcon, iconBgColor, branding);
            }
            // 4) 纯色背景 + 启动器图标。
            if (splashBg != 0) {
                return new SplashArt("color-app-icon", null, false, splashBg, appIcon, iconBgColor, branding);
            }
        } catch (Throwable t) {
            // Only exceptions reach this line, but the fallback after this block is also reached
            // when no case above matched, and it drops any icon background and branding already
            // read.
            XposedBridge.log("[卡片封面] splash resolve failed pkg=" + pkg + " " + t);
        }
        // 5) 最终兜底：默认深色底 + 该 app 启动器图标(无封面 art)。
        return new SplashArt("app-icon", null, false, 0xFF2C2C2A, appIcon, 0, null);
    }

    /** 取主题里的一个 drawable attr（attrId==0 或无此 attr 返回 null）。 */
    private static Drawable attrDrawable(Resources.Theme theme, int attrId) {
        // 0 means the attribute id could not be looked up.
        if (attrId == 0) return null;
        try {
            // A one-element array puts the value at index 0. recycle in finally runs even when
            // getDrawable throws, and any failure, such as a missing resource, yields null.
            TypedArray ta = theme.obtainStyledAttributes(new int[]{attrId});
            try {
                return ta.getDrawable(0);
            } finally {
                ta.recycle();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves attrId through references (resolveRefs true) and returns tv.data only when the
     * final value is one of the colour integer types; anything else, including a drawable
     * reference or a failed lookup, gives def.
     */
    private static int attrColor(Resources.Theme theme, int attrId, int def) {
        if (attrId == 0) return def;
        try {
            TypedValue tv = new TypedValue();
            if (theme.resolveAttribute(attrId, tv, true)
                    && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return tv.data;
            }
        } catch (Throwable ignored) {
        }
        return def;
    }
}
