/*
 * Uses Xposed to hook window-manager classes in the system server. The hooks restyle freeform
 * caption views, block the caption's three-dot menu and change the timeout and count limit for
 * lively float handles. Six settings live in static volatile fields, and every hook reads them
 * when it fires, so a reload takes effect on the next hooked call without reinstalling anything.
 * install() first registers this instance with DecoStore and loads XSharedPreferences, then
 * installs each hook in its own try block. Settings are reread whenever a caption view
 * initialises, in this order: XSharedPreferences, then the ConfigProvider cursor, then prefs XML
 * or key=value text files. The first successful xprefs or provider load also saves the current
 * values once through DecoStore.
 */
package io.github.cynetor.floatdeco;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All settings and caches are static, so every DecoHook instance sees the same values.
 * applyConfigFromStore and configToMap are the package-visible entry points for moving settings in
 * and out as string maps.
 */
final class DecoHook {

    /**
     * These key strings name the same six settings in every source: XSharedPreferences, provider
     * rows, the prefs XML scan, key=value text files and the DecoStore maps.
     */
    static final String KEY_HIDE_BOTTOM_BAR = "hide_bottom_bar";
    static final String KEY_HIDE_THREE_DOT = "hide_three_dot_menu";
    static final String KEY_FIRST_DRAG_DOCK = "first_drag_to_dock";
    static final String KEY_LIVELY_HOURS = "lively_run_hours";
    static final String KEY_LIVELY_UNLOCK_COUNT = "lively_unlock_count";
    static final String KEY_ICON_PAGE = "slide_up_icon_page";

    private static final String TAG = "[自由小窗OS]";
    /**
     * Shared by the count hook and the join guard. With 12, a twelfth lively window triggers a
     * demotion or a static add instead of being allowed through.
     */
    private static final int LIVELY_COUNT_LIMIT = 12;
    /**
     * Compile-time switch. While it is false, the tree dump branch in applyCaptionDecor never
     * runs.
     */
    private static final boolean DUMP_CAPTION_TREE = false;

    /**
     * These are the defaults in effect until a config source supplies values. They are volatile so
     * that writes made during a reload are visible to hooks running on other threads.
     */
    private static volatile boolean hideBottomBar = true;
    private static volatile boolean hideThreeDot = true;
    private static volatile boolean firstDragToDock = true;
    private static volatile int livelyHours = 1;
    private static volatile boolean livelyUnlockCount = true;
    private static volatile boolean iconPageEnabled = false;
    private static volatile boolean configLoaded;
    /**
     * Timestamp in milliseconds of the last refreshConfigNow pass, used for its 500 ms throttle.
     */
    private static volatile long sLastConfigLoad;
    /**
     * Set by install; systemContext needs it to resolve ActivityThread.
     */
    private static volatile ClassLoader sClassLoader;
    /**
     * Guards bootstrapStoreOnce so the first successful load saves through DecoStore at most once
     * per process.
     */
    private static volatile boolean sStoreBootstrapped;
    private static volatile Context sSysContext;
    /**
     * The resolved flag is kept apart from the field because a null field is a valid, cached
     * outcome: it means no start-time field exists, and it must not trigger the reflective search
     * again on every entry.
     */
    private static volatile Field sStartTimeField;
    private static volatile boolean sStartTimeFieldResolved;

    /**
     * DecoStore is installed before the prefs are loaded because a successful load calls
     * bootstrapStoreOnce, which saves through DecoStore. A failure in either step is only logged,
     * and the hooks are still installed using the default field values.
     */
    void install(final ClassLoader cl) {
        sClassLoader = cl;
        try {
            DecoStore.install(this, cl);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " store install failed: " + t.getMessage());
        }
        try {
            loadFromXSharedPrefs();
        } catch (Throwable t) {
            XposedBridge.log(TAG + " load config failed: " + t.getMessage());
        }

        // Both caption-dependent hooks are installed inside this block. If FlexibleTaskCaptionView
        // cannot be found, the tap block and the touch carve are skipped along with
        // initCaptionView.
        try {
            Class<?> captionViewClass =
                    XposedHelpers.findClass("com.android.server.wm.FlexibleTaskCaptionView", cl);
            // The hook runs after initCaptionView, so the caption's child views and fields already
            // exist when applyCaptionDecor looks them up.
            XposedHelpers.findAndHookMethod(captionViewClass, "initCaptionView", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        applyCaptionDecor(param.thisObject);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " initCaptionView hook error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " FlexibleTaskCaptionView.initCaptionView hook success");
            hookSingleTapUpMenuBlock(captionViewClass);
            hookTouchThroughCarve(captionViewClass);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook FlexibleTaskCaptionView failed: " + t.getMessage());
        }

        // Each remaining hook catches its own failures, so one missing class or method disables
        // only that feature.
        hookFirstDragToDock(cl);
        hookLivelyTimeout(cl);
        hookLivelyCount(cl);
        hookJoinLivelyGuard(cl);
        hookMenuNotifyGuard(cl);
        hookSlideUpIconMark(cl);
    }

    /**
     * Before slideUpAndExitMini runs, records the handler's task id in IconTaskMarks. It does this
     * whatever iconPageEnabled is set to. A null mTask skips the mark and leaves the original call
     * untouched.
     */
    private void hookSlideUpIconMark(final ClassLoader cl) {
        try {
            Class<?> cls = XposedHelpers.findClass(
                    "com.android.server.wm.FlexiblePointerHandler", cl);
            XposedHelpers.findAndHookMethod(cls, "slideUpAndExitMini",
                    boolean.class, int.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        Object task = XposedHelpers.getObjectField(param.thisObject, "mTask");
                        if (task == null) return;
                        int taskId = XposedHelpers.getIntField(task, "mTaskId");
                        IconTaskMarks.mark(taskId);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " slideUp mark error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " slideUp icon mark hook success");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " slideUp icon mark hook failed: " + t.getMessage());
        }
    }

    /**
     * While firstDragToDock is true, needDefaultRun returns true for every task id without its
     * original body running. When the setting is false, the original runs unchanged.
     */
    private void hookFirstDragToDock(final ClassLoader cl) {
        try {
            Class<?> policyClass = XposedHelpers.findClass(
                    "com.android.server.wm.floathandle.LivelyDefaultStatePolicy", cl);
            XposedHelpers.findAndHookMethod(policyClass, "needDefaultRun", int.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (!firstDragToDock) return;
                    try {
                        // The cast comes before setResult. If args[0] is not an Integer, the
                        // exception is caught before a result is forced, and the original method
                        // runs.
                        int taskId = (Integer) param.args[0];
                        param.setResult(Boolean.TRUE);
                        XposedBridge.log(TAG + " needDefaultRun forced true taskId=" + taskId);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " needDefaultRun hook error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " LivelyDefaultStatePolicy.needDefaultRun hook success");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook needDefaultRun failed: " + t.getMessage());
        }
    }

    /**
     * Locates the timeout check on the manager's inner TimeOutPolicy class and hooks it. When the
     * hours setting is anything other than 1, the check is replaced by recalcLivelyTimeout
     * whenever that method manages to read every start time.
     */
    private void hookLivelyTimeout(final ClassLoader cl) {
        try {
            Class<?> policyClass = XposedHelpers.findClass(
                    "com.android.server.wm.floathandle.LivelyFloatHandleViewManager$TimeOutPolicy", cl);
            final Method check = findTimeoutCheck(policyClass);
            if (check == null) {
                XposedBridge.log(TAG + " lively timeout: check method not found");
                return;
            }
            XposedBridge.hookMethod(check, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // 1 is both the default and the value clampHours falls back to, so at 1 hour
                    // the stock timeout logic runs unmodified.
                    if (livelyHours == 1) return;
                    try {
                        if (recalcLivelyTimeout(param.thisObject)) {
                            // A null result skips the original check. When recalc returns false,
                            // the original check runs instead.
                            param.setResult(null);
                        }
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " lively timeout hook error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " LivelyFloatHandleViewManager.TimeOutPolicy hook success: "
                    + check.getName() + " hours=" + livelyHours);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook lively timeout failed: " + t.getMessage());
        }
    }

    // Prefers the constructor lambda (the timeout runnable body); otherwise the first
    // no-arg void method other than refresh().
    private static Method findTimeoutCheck(Class<?> policyClass) {
        // The order of getDeclaredMethods is unspecified, so the fallback is whichever qualifying
        // method the runtime lists first. A lambda$new match returns at once even if a fallback
        // was already chosen.
        Method fallback = null;
        for (Method m : policyClass.getDeclaredMethods()) {
            if (m.getParameterCount() != 0 || m.getReturnType() != void.class) continue;
            if (m.getName().startsWith("lambda$new")) {
                m.setAccessible(true);
                return m;
            }
            if (!"refresh".equals(m.getName()) && fallback == null) fallback = m;
        }
        if (fallback != null) fallback.setAccessible(true);
        return fallback;
    }

    /**
     * Reads the enclosing manager through this$0, along with the mRunningInfos map, the manager's
     * Handler and the mCheckTimeout runnable. It returns false, letting the original check run,
     * when any of them is missing or a start time cannot be read. Entries processed before an
     * unreadable start time stay removed.
     */
    private boolean recalcLivelyTimeout(Object policy) {
        Object manager = XposedHelpers.getObjectField(policy, "this$0");
        Object mapObj = XposedHelpers.getObjectField(policy, "mRunningInfos");
        if (manager == null || !(mapObj instanceof Map)) return false;
        Map<?, ?> running = (Map<?, ?>) mapObj;
        Handler handler = (Handler) XposedHelpers.getObjectField(manager, "mHandler");
        Runnable check = (Runnable) XposedHelpers.getObjectField(policy, "mCheckTimeout");
        if (handler == null || check == null) return false;

        // For example, 4 hours gives 14,400,000 ms. 0 gives 0, which disables expiry: no entry is
        // removed and no check is reposted.
        long cfgMs = livelyHours <= 0 ? 0L : (long) livelyHours * 3600_000L;

        long now = System.currentTimeMillis();
        // -1 means no pending deadline has been found yet. It is replaced by the smallest
        // remaining wait among the entries.
        long delay = -1L;

        boolean fieldOk = true;
        Iterator<? extends Map.Entry<?, ?>> it = running.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<?, ?> entry = it.next();
            Object info = entry.getValue();
            if (info == null) continue;
            long start = startTimeOf(info);
            if (start < 0) {
                fieldOk = false;
                break;
            }
            // Example: with 2 hours (7,200,000 ms) and a start 5,000,000 ms ago, the remaining
            // wait is 2,200,000 ms. An entry exactly at the limit is exited rather than waited on.
            long elapsed = now - start;
            if (cfgMs > 0 && elapsed >= cfgMs) {
                // The entry is removed through the iterator, which keeps the map iteration valid,
                // and this happens before exitLively is asked to close the task.
                it.remove();
                int taskId = taskIdOf(info);
                XposedBridge.log(TAG + " lively run timeout(" + livelyHours + "h) exit taskId=" + taskId);
                exitLively(manager, taskId);
                continue;
            }
            if (cfgMs > 0) {
                long wait = cfgMs - elapsed;
                if (delay < 0 || wait < delay) delay = wait;
            }
        }
        if (!fieldOk) return false;

        // Any queued check is removed first so only one is pending. If no entry remains, delay
        // stays -1 and nothing is posted; the next check then depends on something else scheduling
        // it.
        handler.removeCallbacks(check);
        if (cfgMs > 0 && delay > 0) handler.postDelayed(check, delay);
        return true;
    }

    /**
     * Resolves FloatHandleController with the manager's class loader, takes its getInstance
     * singleton and asks it to exit the task. Failures are logged and the timeout pass carries on.
     * A task id of -1 from taskIdOf is passed through as is.
     */
    private static void exitLively(Object manager, int taskId) {
        try {
            Class<?> controllerClass = XposedHelpers.findClass(
                    "com.android.server.wm.FloatHandleController",
                    manager.getClass().getClassLoader());
            Object controller = XposedHelpers.callStaticMethod(controllerClass, "getInstance");
            if (controller != null) {
                XposedHelpers.callMethod(controller, "exitLively", taskId);
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " exitLively failed: " + t.getMessage());
        }
    }

    /**
     * Resolves the field once, using the class of the first info object seen: mStartTime if
     * present, otherwise the first long field. Every later call reuses that cached field, even for
     * other info classes. Returns -1 when no field was found or the read fails.
     */
    private static long startTimeOf(Object info) {
        Field field = sStartTimeField;
        if (!sStartTimeFieldResolved) {
            Class<?> clazz = info.getClass();
            field = null;
            try {
                field = XposedHelpers.findField(clazz, "mStartTime");
            } catch (Throwable ignored) {
            }
            // The fallback takes the first long-typed field in the runtime's declared-field
            // listing.
            if (field == null) {
                for (Field candidate : clazz.getDeclaredFields()) {
                    if (candidate.getType() == long.class) {
                        field = candidate;
                        break;
                    }
                }
            }
            if (field != null) {
                try {
                    field.setAccessible(true);
                } catch (Throwable ignored) {
                }
            }
            sStartTimeField = field;
            sStartTimeFieldResolved = true;
        }
        if (field == null) return -1L;
        try {
            return field.getLong(info);
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Tries mTaskId, then taskId, and returns -1 when neither can be read as an int.
     */
    private static int taskIdOf(Object info) {
        try {
            return XposedHelpers.getIntField(info, "mTaskId");
        } catch (Throwable ignored) {
            try {
                return XposedHelpers.getIntField(info, "taskId");
            } catch (Throwable ignored2) {
                return -1;
            }
        }
    }

    /**
     * While livelyUnlockCount is on and the lively count is below the limit, the original check is
     * skipped entirely. At the limit, the entry at index 1 of mFloatHandleInfoList is passed to
     * changeToStatic with the hooked call's boolean, and the original is then skipped. If the list
     * is missing, is not a List or has fewer than two entries, the original runs.
     */
    private void hookLivelyCount(final ClassLoader cl) {
        try {
            Class<?> controllerClass = XposedHelpers.findClass(
                    "com.android.server.wm.FloatHandleController", cl);
            XposedHelpers.findAndHookMethod(controllerClass, "checkLivelySizeMaybeChangeToStatic",
                    boolean.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (!livelyUnlockCount) return;
                    try {
                        Object controller = param.thisObject;
                        // Example: 11 lively windows skips the stock check, while 12 demotes the
                        // entry at index 1.
                        int lively = (Integer) XposedHelpers.callMethod(controller, "getLivelySize");
                        if (lively < LIVELY_COUNT_LIMIT) {
                            param.setResult(null);
                            return;
                        }
                        Object listObj = XposedHelpers.getObjectField(controller, "mFloatHandleInfoList");
                        if (!(listObj instanceof List)) return;
                        List<?> list = (List<?>) listObj;
                        if (list.size() < 2) return;
                        Object victim = list.get(1);
                        XposedHelpers.callMethod(controller, "changeToStatic", victim, param.args[0]);
                        param.setResult(null);
                        XposedBridge.log(TAG + " lively count limit " + LIVELY_COUNT_LIMIT
                                + " reached, demote taskId=" + taskIdOf(victim));
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " lively count hook error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " FloatHandleController.lively count limit -> " + LIVELY_COUNT_LIMIT);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook lively count failed: " + t.getMessage());
        }
    }

    /**
     * Two hooks work together here. The first, on each one-argument updateInfoMapForAdd, rewrites
     * an incoming info of type 1 to type 0 once the lively count has reached the limit; the log
     * describes this as adding the window as static. The second blocks demotions requested from
     * within updateInfoMapForAdd while the count is still below the limit.
     */
    private void hookJoinLivelyGuard(final ClassLoader cl) {
        try {
            Class<?> controllerClass = XposedHelpers.findClass(
                    "com.android.server.wm.FloatHandleController", cl);

            // Every overload with this name and one parameter is hooked, since the match is by
            // name and arity only.
            for (Method method : controllerClass.getDeclaredMethods()) {
                if (!"updateInfoMapForAdd".equals(method.getName())) continue;
                if (method.getParameterCount() != 1) continue;
                method.setAccessible(true);
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (!livelyUnlockCount) return;
                        try {
                            Object info = param.args[0];
                            if (info == null) return;
                            if (XposedHelpers.getIntField(info, "type") != 1) return;
                            int lively = (Integer) XposedHelpers.callMethod(param.thisObject, "getLivelySize");
                            if (lively < LIVELY_COUNT_LIMIT) return;
                            // The type is changed on the argument before the original runs, so the
                            // original sees type 0.
                            XposedHelpers.setIntField(info, "type", 0);
                            XposedBridge.log(TAG + " lively full(" + LIVELY_COUNT_LIMIT
                                    + "), add new window as static taskId=" + taskIdOf(info));
                        } catch (Throwable t) {
                            XposedBridge.log(TAG + " updateInfoMapForAdd guard error: " + t.getMessage());
                        }
                    }
                });
            }

            for (Method m : controllerClass.getDeclaredMethods()) {
                if (!"changeToStatic".equals(m.getName())) continue;
                // The int return type and two-parameter filter select which changeToStatic
                // overloads are guarded.
                if (m.getReturnType() != int.class) continue;
                if (m.getParameterCount() != 2) continue;
                m.setAccessible(true);
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (!livelyUnlockCount) return;
                        try {
                            // The stack walk matches by method name only, so any frame named
                            // updateInfoMapForAdd counts. A demotion requested by the count hook
                            // only happens at or above the limit, so it passes the check just
                            // below.
                            if (!calledFrom("updateInfoMapForAdd")) return;
                            int lively = (Integer) XposedHelpers.callMethod(param.thisObject, "getLivelySize");
                            if (lively >= LIVELY_COUNT_LIMIT) return;
                            // Returns 0 in place of the original's int result, and the window
                            // stays lively.
                            param.setResult(0);
                            XposedBridge.log(TAG + " skip updateInfoMap lively demote, lively=" + lively);
                        } catch (Throwable t) {
                            XposedBridge.log(TAG + " changeToStatic guard error: " + t.getMessage());
                        }
                    }
                });
            }
            XposedBridge.log(TAG + " updateInfoMapForAdd lively demote guard installed");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook updateInfoMap guard failed: " + t.getMessage());
        }
    }

    // True if any frame on the current call stack has one of the given method names.
    private static boolean calledFrom(String... methodNames) {
        // getStackTrace includes this method's own frames, but their names never equal a target
        // unless a target is literally calledFrom or getStackTrace.
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            String name = e.getMethodName();
            for (String target : methodNames) if (target.equals(name)) return true;
        }
        return false;
    }

    /**
     * Reloads the configuration from the caption's context first, so each new caption view uses
     * the latest settings before any view is hidden or removed. Three-dot removal only applies
     * when the hooked object is itself a View.
     */
    private void applyCaptionDecor(Object captionView) {
        loadConfig(captionView);
        // Each of the three bottom views may be null and is then skipped. The log line is written
        // whether or not any view was found.
        if (hideBottomBar) {
            View bottomFrame = (View) XposedHelpers.getObjectField(captionView, "mBottomFrame");
            View bottomHandleView = (View) XposedHelpers.getObjectField(captionView, "mBottomHandleView");
            View bottomHandleLongView = (View) XposedHelpers.getObjectField(captionView, "mBottomHandleLongView");
            if (bottomFrame != null) bottomFrame.setVisibility(View.GONE);
            if (bottomHandleView != null) bottomHandleView.setVisibility(View.GONE);
            if (bottomHandleLongView != null) bottomHandleLongView.setVisibility(View.GONE);
            XposedBridge.log(TAG + " hidden freeform bottom handle bar");
        }
        if (hideThreeDot && captionView instanceof View) {
            View captionRoot = (View) captionView;
            if (DUMP_CAPTION_TREE) {
                dumpViewTree(captionRoot, 0);
            }
            View menuButton = removeThreeDotMenuButton(captionRoot);
            if (menuButton != null) {
                XposedBridge.log(TAG + " removed freeform three-dot menu button: "
                        + describe(menuButton));
            } else {
                XposedBridge.log(TAG + " three-dot menu button not found");
            }
        }
    }

    /**
     * Any failure, including a missing mContext field or a non-Context value, keeps the values
     * already cached in the static fields.
     */
    private void loadConfig(Object captionView) {
        try {
            final Context ctx = (Context) XposedHelpers.getObjectField(captionView, "mContext");
            loadConfigFromContext(ctx);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " loadConfig error, keep cached config: " + t.getMessage());
        }
    }

    /**
     * XSharedPreferences always runs first. The provider then overrides only the keys it returns
     * as rows. A non-null cursor ends the chain even if it has no rows. A null cursor or an
     * exception falls through to the file channels, and if those also fail, the cached values
     * stay.
     */
    private void loadConfigFromContext(Context ctx) {
        loadFromXSharedPrefs();
        if (ctx == null) return;
        try {
            ContentResolver cr = ctx.getContentResolver();
            Cursor c = cr.query(ConfigProvider.CONFIG_URI, null, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        // Column 0 holds the key and column 1 an int value. Rows with unknown keys
                        // are ignored by applyConfigKey.
                        String key = c.getString(0);
                        int value = c.getInt(1);
                        applyConfigKey(key, value);
                    }
                    configLoaded = true;
                    bootstrapStoreOnce();
                    logConfig("provider");
                } finally {
                    c.close();
                }
                return;
            }
            XposedBridge.log(TAG + " config(provider) null cursor, fallback file");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " loadConfig provider fail, fallback file: " + t.getMessage());
        }
        if (loadFromFileChannels()) return;
        XposedBridge.log(TAG + " config(all channels empty), keep cached iconPage=" + iconPageEnabled);
    }

    /**
     * makeWorldReadable is called before hasData. With no data, the cached values stay. Otherwise
     * all six keys are read with their defaults, so a key missing from the prefs resets to its
     * default rather than keeping the cached value.
     */
    private void loadFromXSharedPrefs() {
        try {
            XSharedPreferences prefs = new XSharedPreferences(
                    "io.github.cynetor.floatdeco", "floatdeco_prefs");
            prefs.makeWorldReadable();
            if (!prefs.hasData()) {
                XposedBridge.log(TAG + " config(xprefs empty, keep cached) -> hideBottomBar="
                        + hideBottomBar + " hideThreeDot=" + hideThreeDot);
                return;
            }
            hideBottomBar = prefs.getBoolean(KEY_HIDE_BOTTOM_BAR, true);
            hideThreeDot = prefs.getBoolean(KEY_HIDE_THREE_DOT, true);
            firstDragToDock = prefs.getBoolean(KEY_FIRST_DRAG_DOCK, true);
            // Any hours value outside the accepted set becomes 1 here.
            livelyHours = clampHours(prefs.getInt(KEY_LIVELY_HOURS, 1));
            livelyUnlockCount = prefs.getBoolean(KEY_LIVELY_UNLOCK_COUNT, true);
            iconPageEnabled = prefs.getBoolean(KEY_ICON_PAGE, false);
            configLoaded = true;
            bootstrapStoreOnce();
            XposedBridge.log(TAG + " config(xprefs) -> hideBottomBar=" + hideBottomBar
                    + " hideThreeDot=" + hideThreeDot + " firstDragToDock=" + firstDragToDock
                    + " livelyHours=" + livelyHours + " livelyUnlockCount=" + livelyUnlockCount
                    + " iconPage=" + iconPageEnabled);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " XSharedPreferences error: " + t.getMessage());
        }
    }

    /**
     * The first readable, non-empty prefs XML wins even if it contains none of the keys, because
     * absent keys simply keep their current values. Otherwise the first key=value text file that
     * yields at least one pair is applied. Either success saves the result through DecoStore.
     */
    private boolean loadFromFileChannels() {
        String[] xmlPaths = {
                "/data/user/0/io.github.cynetor.floatdeco/shared_prefs/floatdeco_prefs.xml",
                "/data/data/io.github.cynetor.floatdeco/shared_prefs/floatdeco_prefs.xml",
        };
        for (String path : xmlPaths) {
            String xml = readTextFile(path);
            if (xml == null || xml.isEmpty()) continue;
            hideBottomBar = xmlBool(xml, KEY_HIDE_BOTTOM_BAR, hideBottomBar);
            hideThreeDot = xmlBool(xml, KEY_HIDE_THREE_DOT, hideThreeDot);
            firstDragToDock = xmlBool(xml, KEY_FIRST_DRAG_DOCK, firstDragToDock);
            livelyUnlockCount = xmlBool(xml, KEY_LIVELY_UNLOCK_COUNT, livelyUnlockCount);
            iconPageEnabled = xmlBool(xml, KEY_ICON_PAGE, iconPageEnabled);
            // For example, a stored value of 3 parses to 3 and clamps to 1, while "abc" keeps the
            // current hours.
            livelyHours = clampHours(xmlInt(xml, KEY_LIVELY_HOURS, livelyHours));
            configLoaded = true;
            logConfig("prefsXml");
            persistConfig();
            return true;
        }

        String[] kvPaths = {
                "/storage/emulated/0/Android/data/io.github.cynetor.floatdeco/files/floatdeco_config.txt",
                "/data/media/0/Android/data/io.github.cynetor.floatdeco/files/floatdeco_config.txt",
                "/data/user/0/io.github.cynetor.floatdeco/files/floatdeco_config.txt",
                "/data/data/io.github.cynetor.floatdeco/files/floatdeco_config.txt",
        };
        for (String path : kvPaths) {
            String text = readTextFile(path);
            if (text == null || text.isEmpty()) continue;
            Map<String, String> map = parseKv(text);
            // A file with no usable key=value lines gives an empty map, and the next path is
            // tried.
            if (!map.isEmpty()) {
                applyConfigFromStore(map);
                persistConfig();
                return true;
            }
        }
        return false;
    }

    /**
     * Throttled to one pass per 500 ms: a call at 1,000 ms followed by one at 1,300 ms returns
     * immediately. The order here differs from loadConfigFromContext. Files come before the
     * provider, the provider is only queried when no file succeeded, and the provider branch does
     * not call bootstrapStoreOnce.
     */
    private void refreshConfigNow() {
        long now = System.currentTimeMillis();
        // On the first call sLastConfigLoad is 0, so the throttle lets it through.
        if (now - sLastConfigLoad < 500) return;
        sLastConfigLoad = now;
        try {
            XSharedPreferences prefs = new XSharedPreferences(
                    "io.github.cynetor.floatdeco", "floatdeco_prefs");
            // reload rereads the backing file so hasData reflects the current contents.
            // loadFromXSharedPrefs then reads through its own new instance.
            prefs.reload();
            if (prefs.hasData()) {
                loadFromXSharedPrefs();
            }
        } catch (Throwable ignored) {
        }
        if (loadFromFileChannels()) return;
        Context ctx = systemContext();
        if (ctx == null) return;
        try {
            ContentResolver cr = ctx.getContentResolver();
            Cursor c = cr.query(ConfigProvider.CONFIG_URI, null, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String key = c.getString(0);
                        int value = c.getInt(1);
                        applyConfigKey(key, value);
                    }
                    configLoaded = true;
                    logConfig("provider");
                } finally {
                    c.close();
                }
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " refresh provider failed: " + t.getMessage());
        }
    }

    /**
     * An int of 1 means true and any other value false. Hours pass through clampHours, and keys
     * outside the six are ignored.
     */
    private static void applyConfigKey(String key, int value) {
        if (KEY_HIDE_BOTTOM_BAR.equals(key)) {
            hideBottomBar = value == 1;
        } else if (KEY_HIDE_THREE_DOT.equals(key)) {
            hideThreeDot = value == 1;
        } else if (KEY_FIRST_DRAG_DOCK.equals(key)) {
            firstDragToDock = value == 1;
        } else if (KEY_LIVELY_HOURS.equals(key)) {
            livelyHours = clampHours(value);
        } else if (KEY_LIVELY_UNLOCK_COUNT.equals(key)) {
            livelyUnlockCount = value == 1;
        } else if (KEY_ICON_PAGE.equals(key)) {
            iconPageEnabled = value == 1;
        }
    }

    /**
     * The context is cached only once it resolves to a Context. A failed lookup returns null and
     * is retried on the next call. It needs install to have set sClassLoader first.
     */
    private static Context systemContext() {
        Context cached = sSysContext;
        if (cached != null) return cached;
        ClassLoader cl = sClassLoader;
        if (cl == null) return null;
        try {
            Object activityThread = XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass("android.app.ActivityThread", cl), "currentActivityThread");
            Object ctx = activityThread == null ? null
                    : XposedHelpers.callMethod(activityThread, "getSystemContext");
            if (ctx instanceof Context) {
                sSysContext = (Context) ctx;
                return sSysContext;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns null, with a log line, for a missing or unreadable file or a read error. Lines are
     * rejoined with a trailing newline, so a one-line file "a=1" comes back as "a=1\n".
     */
    private static String readTextFile(String path) {
        try {
            File file = new File(path);
            if (!file.exists() || !file.canRead()) {
                XposedBridge.log(TAG + " read skip " + path + " exists=" + file.exists()
                        + " readable=" + file.canRead());
                return null;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
            } finally {
                reader.close();
            }
            return sb.toString();
        } catch (Throwable t) {
            XposedBridge.log(TAG + " read failed " + path + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Example: " hide_bottom_bar = true " becomes the key hide_bottom_bar with the value true.
     * Lines with no '=' or starting with '=' are skipped, a later duplicate key overwrites an
     * earlier one, and a value may itself contain '='.
     */
    private static Map<String, String> parseKv(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return map;
    }

    /**
     * A missing key returns def. Any value other than "true", ignoring case, gives false, so "1"
     * is false here, unlike in boolOf.
     */
    private static boolean xmlBool(String xml, String key, boolean def) {
        String value = xmlValue(xml, key);
        if (value == null) return def;
        return "true".equalsIgnoreCase(value);
    }

    private static int xmlInt(String xml, String key, int def) {
        String value = xmlValue(xml, key);
        if (value == null) return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable ignored) {
            return def;
        }
    }

    // Minimal scan of a SharedPreferences XML entry: finds name="key" and reads its value="..." attribute.
    private static String xmlValue(String xml, String key) {
        // Example: for <boolean name="hide_three_dot_menu" value="false" />, end is the following
        // "/>" and the text between the value quotes is "false". Without a following "/>", the
        // search window is limited to 240 characters from the name, and a value attribute beyond
        // that window gives null.
        int keyIndex = xml.indexOf("name=\"" + key + "\"");
        if (keyIndex < 0) return null;
        int end = xml.indexOf("/>", keyIndex);
        if (end < 0) end = Math.min(xml.length(), keyIndex + 240);
        int valueIndex = xml.indexOf("value=\"", keyIndex);
        if (valueIndex < 0 || valueIndex > end) return null;
        valueIndex += "value=\"".length();
        int valueEnd = xml.indexOf('"', valueIndex);
        if (valueEnd < 0) return null;
        return xml.substring(valueIndex, valueEnd);
    }

    private static void logConfig(String via) {
        XposedBridge.log(TAG + " config(" + via + ") -> hideBottomBar=" + hideBottomBar
                + " hideThreeDot=" + hideThreeDot + " firstDragToDock=" + firstDragToDock
                + " livelyHours=" + livelyHours + " livelyUnlockCount=" + livelyUnlockCount
                + " iconPage=" + iconPageEnabled);
    }

    /**
     * Save failures are swallowed, so a load that succeeded still counts even if DecoStore cannot
     * write.
     */
    private static void persistConfig() {
        try { DecoStore.saveCurrent(); } catch (Throwable ignored) {}
    }

    /**
     * A null or empty map changes nothing. Keys absent from the map keep their current values.
     * Booleans accept "true" in any case or "1", and hours go through clampHours. This method does
     * not save through DecoStore itself.
     */
    void applyConfigFromStore(Map<String, String> map) {
        if (map == null || map.isEmpty()) return;
        hideBottomBar = boolOf(map, KEY_HIDE_BOTTOM_BAR, hideBottomBar);
        hideThreeDot = boolOf(map, KEY_HIDE_THREE_DOT, hideThreeDot);
        firstDragToDock = boolOf(map, KEY_FIRST_DRAG_DOCK, firstDragToDock);
        livelyHours = clampHours(intOf(map, KEY_LIVELY_HOURS, livelyHours));
        livelyUnlockCount = boolOf(map, KEY_LIVELY_UNLOCK_COUNT, livelyUnlockCount);
        iconPageEnabled = boolOf(map, KEY_ICON_PAGE, iconPageEnabled);
        configLoaded = true;
        XposedBridge.log(TAG + " config(store) -> hideBottomBar=" + hideBottomBar
                + " hideThreeDot=" + hideThreeDot + " firstDragToDock=" + firstDragToDock
                + " livelyHours=" + livelyHours + " livelyUnlockCount=" + livelyUnlockCount
                + " iconPage=" + iconPageEnabled);
    }

    /**
     * Booleans are written as "true" or "false" and hours in decimal, in a fixed insertion order.
     * boolOf and intOf accept these forms, so the map round-trips through applyConfigFromStore.
     */
    Map<String, String> configToMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(KEY_HIDE_BOTTOM_BAR, String.valueOf(hideBottomBar));
        map.put(KEY_HIDE_THREE_DOT, String.valueOf(hideThreeDot));
        map.put(KEY_FIRST_DRAG_DOCK, String.valueOf(firstDragToDock));
        map.put(KEY_LIVELY_HOURS, String.valueOf(livelyHours));
        map.put(KEY_LIVELY_UNLOCK_COUNT, String.valueOf(livelyUnlockCount));
        map.put(KEY_ICON_PAGE, String.valueOf(iconPageEnabled));
        return map;
    }

    /**
     * The flag is set before saving, so a failed save is logged and never retried.
     */
    private static void bootstrapStoreOnce() {
        if (sStoreBootstrapped) return;
        sStoreBootstrapped = true;
        try {
            DecoStore.saveCurrent();
        } catch (Throwable t) {
            XposedBridge.log(TAG + " bootstrap store failed: " + t.getMessage());
        }
    }

    /**
     * Example: "1" and "TRUE" give true, "yes" gives false, and a missing key gives def.
     */
    private static boolean boolOf(Map<String, String> map, String key, boolean def) {
        String value = map.get(key);
        if (value == null) return def;
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Example: " 8 " parses to 8 after trimming, while "8h" falls back to def.
     */
    private static int intOf(Map<String, String> map, String key, int def) {
        String value = map.get(key);
        if (value == null) return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Only 0, 1, 2, 4, 8 and 12 are kept, so 3 or -5 become 1. A value of 0 turns off expiry in
     * recalcLivelyTimeout.
     */
    private static int clampHours(int hours) {
        switch (hours) {
            case 0: case 1: case 2: case 4: case 8: case 12:
                return hours;
            default:
                return 1;
        }
    }

    /**
     * Three searches are tried in order: the resource name flexible_simple_mode, then
     * control_flexible, then a view that looks like a menu button. The first match is detached or
     * hidden and returned. Returns null when all three fail.
     */
    private View removeThreeDotMenuButton(View root) {
        if (root == null) {
            return null;
        }

        View simpleMode = findViewByResName(root, "flexible_simple_mode");
        if (simpleMode != null) {
            removeViewCleanly(simpleMode);
            return simpleMode;
        }

        View control = findViewByResName(root, "control_flexible");
        if (control != null) {
            removeViewCleanly(control);
            return control;
        }

        View semantic = findMenuButtonBySemantics(root);
        if (semantic != null) {
            removeViewCleanly(semantic);
            return semantic;
        }

        return null;
    }

    /**
     * Depth-first, with each view checked before its children. The match is on the entry-name
     * suffix after '/', so an id from any package matches. A failed resource-name lookup is
     * ignored and the search continues into the children.
     */
    private View findViewByResName(View view, String simpleResName) {
        if (view == null) {
            return null;
        }
        try {
            int id = view.getId();
            if (id != View.NO_ID) {
                String resName = view.getResources().getResourceName(id);
                if (resName != null && resName.endsWith("/" + simpleResName)) {
                    return view;
                }
            }
        } catch (Throwable ignored) {
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findViewByResName(group.getChildAt(i), simpleResName);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * Each parent is tested before its children, so a matching container is returned instead of
     * any button inside it.
     */
    private View findMenuButtonBySemantics(View view) {
        if (view == null) {
            return null;
        }
        if (isSemanticMenuButton(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findMenuButtonBySemantics(group.getChildAt(i));
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * Handle views are ruled out first. After that, a match needs either a lowercased id name
     * containing menu, more or overflow, or a content description containing one of the listed
     * keywords, and in both cases the view must also look like a button.
     */
    private boolean isSemanticMenuButton(View v) {
        if (isHandleView(v)) {
            return false;
        }
        try {
            int id = v.getId();
            if (id != View.NO_ID) {
                String resName = v.getResources().getResourceName(id).toLowerCase();
                if ((resName.contains("menu") || resName.contains("more") || resName.contains("overflow"))
                        && isButtonLike(v)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        CharSequence cd = v.getContentDescription();
        if (cd != null) {
            String s = cd.toString().toLowerCase();
            if ((s.contains("更多") || s.contains("菜单") || s.contains("menu")
                    || s.contains("more") || s.contains("overflow")) && isButtonLike(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Id names are lowercased before the "handle" test, but content descriptions are compared as
     * they are, so a description containing "Handle" with a capital letter does not match.
     */
    private boolean isHandleView(View v) {
        try {
            int id = v.getId();
            if (id != View.NO_ID) {
                String resName = v.getResources().getResourceName(id).toLowerCase();
                if (resName.contains("handle")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        CharSequence cd = v.getContentDescription();
        if (cd != null) {
            String s = cd.toString();
            if (s.contains("把手") || s.contains("handle")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for any clickable view, any ImageView, or any class whose simple name contains "button"
     * in any case.
     */
    private boolean isButtonLike(View v) {
        return v.isClickable() || v instanceof ImageView
                || v.getClass().getSimpleName().toLowerCase().contains("imagebutton")
                || v.getClass().getSimpleName().toLowerCase().contains("button");
    }

    /**
     * Detaches the view from a ViewGroup parent. When it has no such parent, or removeView throws,
     * the view is hidden with GONE instead.
     */
    private void removeViewCleanly(View v) {
        if (v == null) {
            return;
        }
        ViewGroup parent = (v.getParent() instanceof ViewGroup) ? (ViewGroup) v.getParent() : null;
        if (parent != null) {
            try {
                parent.removeView(v);
                return;
            } catch (Throwable ignored) {
            }
        }
        v.setVisibility(View.GONE);
    }

    /**
     * Builds log text such as "ImageView@1a2b id=pkg:id/name desc=...". The id and description
     * parts appear only when available.
     */
    private String describe(View v) {
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        sb.append('@').append(Integer.toHexString(v.hashCode()));
        try {
            int id = v.getId();
            if (id != View.NO_ID) {
                sb.append(" id=").append(v.getResources().getResourceName(id));
            }
        } catch (Throwable ignored) {
        }
        CharSequence cd = v.getContentDescription();
        if (cd != null && cd.length() > 0) {
            sb.append(" desc=").append(cd);
        }
        return sb.toString();
    }

    /**
     * Logs one line per view, indented by two spaces per level of depth.
     */
    private void dumpViewTree(View v, int depth) {
        if (v == null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(describe(v));
        XposedBridge.log(TAG + " tree: " + sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dumpViewTree(g.getChildAt(i), depth + 1);
            }
        }
    }

    /**
     * Hooks onSingleTapUp on the FlexibleCaptionView base class, found through the caption class's
     * loader. When hideThreeDot is on and the view is not in mini zoom, a tap is consumed with
     * false if mActionFlag is 1 or the tap point lies inside the handle-button rect. Otherwise the
     * original runs.
     */
    private void hookSingleTapUpMenuBlock(Class<?> captionViewClass) {
        try {
            Class<?> baseClass = XposedHelpers.findClass(
                    "com.android.server.wm.FlexibleCaptionView", captionViewClass.getClassLoader());
            XposedHelpers.findAndHookMethod(baseClass, "onSingleTapUp", MotionEvent.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        if (!hideThreeDot) return;
                        Object thisObj = param.thisObject;
                        if (isMiniZoomState(thisObj)) return;
                        MotionEvent ev = (MotionEvent) param.args[0];
                        // Tap coordinates are truncated to whole pixels before the rect test.
                        int x = (int) ev.getX();
                        int y = (int) ev.getY();

                        // If mActionFlag cannot be read, the exception is caught, the rect test is
                        // skipped too, and the tap passes to the original.
                        int actionFlag = XposedHelpers.getIntField(thisObj, "mActionFlag");
                        if (actionFlag == 1) {
                            XposedBridge.log(TAG + " blocked menu tap by flag at " + x + "," + y);
                            param.setResult(false);
                            return;
                        }

                        Rect region = handleButtonRegion(thisObj);
                        if (region == null || region.isEmpty()) return;
                        if (!region.contains(x, y)) return;

                        XposedBridge.log(TAG + " blocked menu tap by rect at " + x + "," + y);
                        param.setResult(false);
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " onSingleTapUp block error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " FlexibleCaptionView.onSingleTapUp menu block hook success");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook onSingleTapUp failed: " + t.getMessage());
        }
    }

    /**
     * Hooks every notifySystemEvent overload whose two parameters end in an int. When hideThreeDot
     * is on and the event code is 1001, it tries setFlexibleMenuShowing(false) and then suppresses
     * the call. Other event codes pass through.
     */
    private void hookMenuNotifyGuard(final ClassLoader cl) {
        try {
            Class<?> controllerClass = XposedHelpers.findClass(
                    "com.android.server.wm.FlexibleTaskController", cl);
            for (Method method : controllerClass.getDeclaredMethods()) {
                if (!"notifySystemEvent".equals(method.getName())) continue;
                Class<?>[] types = method.getParameterTypes();
                if (types.length != 2 || types[1] != int.class) continue;
                method.setAccessible(true);
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (!hideThreeDot) return;
                        try {
                            int event = (int) param.args[1];
                            if (event != 1001) return;

                            try {
                                // A failure here is ignored, so the notify is still suppressed
                                // when the controller has no such method.
                                XposedHelpers.callMethod(param.thisObject, "setFlexibleMenuShowing", false);
                            } catch (Throwable ignored) {
                            }

                            param.setResult(null);
                            XposedBridge.log(TAG + " blocked menu notify(event=1001)");
                        } catch (Throwable t) {
                            XposedBridge.log(TAG + " menu notify guard error: " + t.getMessage());
                        }
                    }
                });
                // Written once per matching overload, so it may appear more than once or not at
                // all.
                XposedBridge.log(TAG + " menu notify(event=1001) guard installed");
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook menu notify guard failed: " + t.getMessage());
        }
    }

    /**
     * Before updateTouchableRegion runs, replaces its Region argument with a copy that excludes
     * the handle-button rect. The swap is skipped for a matching ROM build, in mini zoom, for an
     * empty region, when no rect is available, when the rect covers at least 40% of the view, or
     * when the result would be empty.
     */
    private void hookTouchThroughCarve(Class<?> captionViewClass) {
        try {
            Class<?> baseClass = XposedHelpers.findClass(
                    "com.android.server.wm.FlexibleCaptionView", captionViewClass.getClassLoader());
            XposedHelpers.findAndHookMethod(baseClass, "updateTouchableRegion", Region.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        if (!hideThreeDot) return;
                        if (isColorOs16Rom()) {
                            XposedBridge.log(TAG + " skip carve on coloros16 rom: " + romDisplayId());
                            return;
                        }
                        if (isMiniZoomState(param.thisObject)) {
                            XposedBridge.log(TAG + " skip carve in mini state");
                            return;
                        }
                        Region region = (Region) param.args[0];
                        if (region == null || region.isEmpty()) return;
                        Rect hot = handleButtonRegion(param.thisObject);
                        if (hot == null || hot.isEmpty()) return;
                        if (isRegionTooLarge(param.thisObject, hot)) {
                            XposedBridge.log(TAG + " skip carve: three-dot hot region too large "
                                    + hot.toShortString());
                            return;
                        }
                        // The copy leaves the caller's Region object unchanged. Only the argument
                        // the original method receives is replaced.
                        Region carved = new Region(region);
                        carved.op(hot, Region.Op.DIFFERENCE);
                        if (carved.isEmpty()) {
                            XposedBridge.log(TAG + " skip carve: region would become empty");
                            return;
                        }
                        param.args[0] = carved;
                        XposedBridge.log(TAG + " carved three-dot touch region: "
                                + hot.toShortString() + " remain=" + carved.getBounds().toShortString());
                    } catch (Throwable t) {
                        XposedBridge.log(TAG + " updateTouchableRegion carve error: " + t.getMessage());
                    }
                }
            });
            XposedBridge.log(TAG + " touch-through carve hook success");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " hook updateTouchableRegion failed: " + t.getMessage());
        }
    }

    /**
     * Returns true only when isMiniZoomState returns Boolean true. A non-View object or any
     * failure counts as not in mini zoom.
     */
    private static boolean isMiniZoomState(Object captionView) {
        if (!(captionView instanceof View)) return false;
        try {
            Object v = XposedHelpers.callMethod(captionView, "isMiniZoomState");
            return v instanceof Boolean && (Boolean) v;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns a copy of mHandleButtonRegion, so callers cannot alter the manager's rect. Returns
     * null when the manager is missing or the field is not a Rect.
     */
    private static Rect handleButtonRegion(Object captionView) {
        try {
            Object mgr = XposedHelpers.getObjectField(captionView, "mFlexibleCaptionViewRegionMgr");
            if (mgr == null) return null;
            Object r = XposedHelpers.getObjectField(mgr, "mHandleButtonRegion");
            return (r instanceof Rect) ? new Rect((Rect) r) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Cached after the first lookup. An empty string records a failed lookup so it is not retried.
     */
    private static String sRomDisplayId;

    /**
     * Reads ro.build.display.id through the hidden SystemProperties.get method by reflection. A
     * non-String result or any error is cached as an empty string.
     */
    private static String romDisplayId() {
        if (sRomDisplayId != null) return sRomDisplayId;
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Object value = props.getMethod("get", String.class).invoke(null, "ro.build.display.id");
            sRomDisplayId = value instanceof String ? (String) value : "";
        } catch (Throwable ignored) {
            sRomDisplayId = "";
        }
        return sRomDisplayId;
    }

    // Display id looks like "<device>_<version>"; RMX (realme) builds are excluded.
    private static boolean isColorOs16Rom() {
        String id = romDisplayId();
        if (id.isEmpty()) return false;
        // Example: "ABC123_16.0.1" splits into device "ABC123" and suffix "16.0.1", giving true,
        // while "ABC_15.0" gives false. For "X_1", underscore 1 + 3 = 4 exceeds length 3, so the
        // answer is false. Device prefixes starting with RMX return false.
        int underscore = id.indexOf('_');
        if (underscore < 0 || underscore + 3 > id.length()) return false;
        String device = id.substring(0, underscore);
        if (device.startsWith("RMX")) return false;
        return id.substring(underscore + 1).startsWith("16.");
    }

    // Too large when the rect covers 40% or more of the caption view (or the size is unknown).
    private static boolean isRegionTooLarge(Object captionView, Rect rect) {
        if (!(captionView instanceof View) || rect == null) return true;
        View v = (View) captionView;
        int w = v.getWidth();
        int h = v.getHeight();
        if (w <= 0 || h <= 0) return true;
        // Areas are computed as long so large dimensions cannot overflow int. Example: a 1000×100
        // view (100,000) and a 200×200 rect (40,000) give 400,000 ≥ 400,000, so it is too large. A
        // 100×100 rect gives 100,000 < 400,000, and the carve goes ahead.
        long all = (long) w * h;
        long area = (long) rect.width() * rect.height();
        return 10L * area >= 4L * all;
    }
}
