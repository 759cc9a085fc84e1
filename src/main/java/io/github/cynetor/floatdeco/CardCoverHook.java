/*
 * Adjusts how recent-task thumbnail cards are drawn. After the host view computes its thumbnail
 * matrix, the code may swap the bitmap shader's matrix for a center-crop fit. Around each onDraw
 * it either replaces the whole card with a custom cover or splash page, or, after the original
 * draw, paints a second center-cropped bitmap clipped to rounded corners. A daemon thread polls
 * module prefs and a content provider into the volatile enabled flag and sMode, copies them to
 * local SharedPreferences, and invalidates known cards. Per-view CardInfo entries cache task data,
 * clip paths and offscreen renders, and a six-entry queue frees old renders.
 */
package io.github.cynetor.floatdeco;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 最近任务卡片封面补丁。
 *
 * 缩略图比例与卡片不符（或自由窗口 / 分屏）时，按 cover 方式把缩略图铺满卡片，并用 clipPath 裁圆角。
 *
 * card_display_mode 三态：0=封面 / 1=splash 页（底色 + 启动图标）/ 2=官方原样（完全不插手）。
 * 旧版 slide_up_icon_page 仍兼容（false→0 / true→1）。
 *
 * 配置由后台线程轮询 XSharedPreferences 与 ConfigProvider，切换后无需重启。
 */
final class CardCoverHook {

    private static final String TAG = "[卡片封面]";
    static final String KEY_CARD_COVER = "recents_card_cover";
    static final String KEY_DISPLAY_MODE = "card_display_mode";
    /**
     * Private SharedPreferences file inside the hooked process. It remembers the last mode and
     * cover flag so they can take effect before any remote value is read.
     */
    private static final String LOCAL_PREFS = "floatdeco_launcher";
    /**
     * Mode values as stored under KEY_DISPLAY_MODE. normalizeMode maps any other number to
     * MODE_COVER.
     */
    static final int MODE_COVER = 0;
    static final int MODE_SPLASH = 1;
    static final int MODE_OFFICIAL = 2;

    /**
     * Master switch, defaulting to on. The poll thread and loadLocalMemory write it while draw
     * hooks read it, so it is volatile.
     */
    private static volatile boolean enabled = true;
    private static volatile int sMode = MODE_COVER;
    /**
     * Canvas matrix recorded as the hooked onDraw begins, kept per thread so each thread reuses
     * its own Matrix. The after hook draws the overlay in that coordinate system, whatever
     * transform the original onDraw leaves behind.
     */
    private static final ThreadLocal<Matrix> sCanvasEnter = new ThreadLocal<>();
    /**
     * Weak-keyed set of views whose shader matrix applyCover replaced, so released views can be
     * collected. Reads and writes synchronize on the map itself.
     */
    private static final Map<Object, Boolean> sCoverApplied = new WeakHashMap<>();
    /**
     * Mirrors the size of sCoverApplied so restoreCoverIfApplied can return without taking the
     * lock when no view is marked.
     */
    private static volatile int sCoverAppliedCount;
    /**
     * Re-entry guard. While restoreCoverIfApplied calls updateThumbnailMatrix, the hooked
     * after-method runs applyCover, and this flag makes it return at once so the original matrix
     * stays.
     */
    private static volatile boolean sRestoringCover;
    /**
     * Paint, rects and matrix are reused on every draw so the draw paths allocate nothing per
     * frame.
     */
    private static final Paint sBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final RectF sDrawRect = new RectF();
    private static final RectF sScaledDst = new RectF();
    private static final Matrix sCoverMatrix = new Matrix();
    /**
     * Per-view cache, keyed weakly by the thumbnail view. It is synchronized because
     * invalidateCards snapshots its keys from the poll thread.
     */
    private static final Map<Object, CardInfo> CARD_INFO = new WeakHashMap<>();
    /**
     * Call counter behind willLog's throttle. It counts every call, whether or not a line is
     * written.
     */
    private static int sLogCount;

    /**
     * Module preference reader, created on the first poll and reloaded on every later poll. Only
     * the poll thread uses it.
     */
    private static XSharedPreferences prefs;
    private static volatile boolean sPollStarted;
    private static volatile boolean sLocalLoaded;
    private static volatile boolean sRemoteSeen;   // 远端配置是否曾到过值（到过则不再用本地值覆盖，保证关闭能压住）
    /**
     * The poll thread waits on this lock between passes, and captureContext notifies it so the
     * first provider query runs right away.
     */
    private static final Object sPollLock = new Object();
    /**
     * Application context taken from the first hooked view. It stays null until then, and polling
     * skips the provider and custom-cover sync while it is null.
     */
    private static volatile Context sCtx;
    private static volatile Handler sMainHandler;
    /**
     * Values last written to local prefs. MIN_VALUE and -1 match no real state, so the first save
     * always writes.
     */
    private static volatile int sSavedMode = Integer.MIN_VALUE;
    private static volatile int sSavedCover = -1;
    /**
     * Time of the last hooked draw, in epoch milliseconds. It stays 0 until a card draws, so the
     * first waits use the 10 s interval.
     */
    private static volatile long sLastDrawAt;

    void install(ClassLoader cl) {
        // Polling starts before any hook lookup, so configuration still loads when the classes
        // below cannot be found.
        startConfigPoll();
        try {
            Class<?> ttv = XposedHelpers.findClass(
                    "com.android.quickstep.views.TaskThumbnailView", cl);
            // An after hook lets applyCover see the shader and thumbnail data the original method
            // just set, and override its local matrix.
            XposedHelpers.findAndHookMethod(ttv, "updateThumbnailMatrix",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            try {
                                applyCover(param.thisObject);
                            } catch (Throwable t) {
                                XposedBridge.log(TAG + " applyCover error: " + t);
                            }
                        }
                    });
            XposedBridge.log(TAG + " updateThumbnailMatrix hook success");

            // The onDraw hook has its own try block, so if it fails the updateThumbnailMatrix hook
            // stays installed.
            try {
                Class<?> impl = XposedHelpers.findClass(
                        "com.android.quickstep.views.OplusTaskThumbnailViewImpl", cl);
                XposedHelpers.findAndHookMethod(impl, "onDraw", Canvas.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                // The matrix must be read before the original onDraw runs, because
                                // afterHookedMethod restores it to draw in the view's entry
                                // coordinates.
                                Canvas c = (Canvas) param.args[0];
                                Matrix entered = sCanvasEnter.get();
                                if (entered == null) {
                                    entered = new Matrix();
                                    sCanvasEnter.set(entered);
                                }
                                try {
                                    // If the matrix cannot be read, the ThreadLocal is cleared so
                                    // the after hook draws with whatever matrix the canvas then
                                    // has.
                                    c.getMatrix(entered);
                                } catch (Throwable e) {
                                    sCanvasEnter.remove();
                                }
                                try {
                                    // A true result means the card was fully drawn here with a
                                    // custom cover, splash page or icon page.
                                    if (drawIconPageIfActive(param.thisObject, c)) {
                                        // A null result skips the original onDraw and, through
                                        // XC_MethodHook.dispatch, this hook's afterHookedMethod.
                                        param.setResult(null);
                                    }
                                } catch (Throwable t) {
                                    XposedBridge.log(TAG + " icon page error: " + t);
                                }
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                try {
                                    Canvas c = (Canvas) param.args[0];
                                    Matrix m = sCanvasEnter.get();
                                    // save and restoreToCount wrap both setMatrix and the overlay
                                    // draw, so neither the forced matrix nor any clip leaks into
                                    // later drawing on this canvas.
                                    int sc = c.save();
                                    try {
                                        if (m != null) c.setMatrix(m);
                                        drawCoverOnView(param.thisObject, param.args);
                                    } finally {
                                        c.restoreToCount(sc);
                                    }
                                } catch (Throwable t) {
                                    XposedBridge.log(TAG + " onDraw error: " + t);
                                }
                            }
                        });
                XposedBridge.log(TAG + " OplusTaskThumbnailViewImpl.onDraw hook success");
            } catch (Throwable t) {
                XposedBridge.log(TAG + " onDraw hook failed: " + t);
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " install failed: " + t);
        }
    }

    /** 后台轮询配置，让 cover + mode 响应用户切换。卡片近期有绘制时间隔 2s，否则 10s。 */
    private static void startConfigPoll() {
        // Double-checked start on the volatile flag. Only the first caller past the synchronized
        // block creates the thread.
        if (sPollStarted) return;
        synchronized (CardCoverHook.class) {
            if (sPollStarted) return;
            sPollStarted = true;
        }
        try {
            // wait() on sPollLock is used instead of sleep so captureContext can wake the thread
            // early. An interrupt ends the loop. Example: last draw 3 s ago waits 2000 ms, last
            // draw 7 s ago waits 10000 ms.
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        pollConfigOnce();
                    } catch (Throwable ignored) {}
                    // 超过 5s 没有卡片绘制时降到 10s 轮询省功耗；否则 2s。首次取到 ctx 时会被提前唤醒。
                    long idle = System.currentTimeMillis() - sLastDrawAt;
                    synchronized (sPollLock) {
                        try { sPollLock.wait(idle > 5000 ? 10000 : 2000); } catch (InterruptedException e) { return; }
                    }
                }
            }, "floatdeco-cfg-poll");
            // A daemon thread does not keep the process alive.
            t.setDaemon(true);
            t.start();
            XposedBridge.log(TAG + " config poll started");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " config poll start failed: " + t);
        }
    }

    /**
     * One poll pass. Module prefs are applied first and provider rows second, so within a pass the
     * provider's values win. Custom covers are synced last. Every failure is swallowed so the loop
     * keeps running.
     */
    private static void pollConfigOnce() {
        try {
            if (prefs == null) prefs = new XSharedPreferences("io.github.cynetor.floatdeco", "floatdeco_prefs");
            else prefs.reload();
            // When the prefs file has no data, neither flag is applied, so sRemoteSeen stays false
            // and local memory can still supply values.
            if (prefs.hasData()) {
                applyCoverFlag(prefs.getBoolean(KEY_CARD_COVER, true));
                applyModeFlag(modeOfPrefs(prefs));
            }
        } catch (Throwable ignored) {}
        Context ctx = sCtx;
        // Without a captured context there is neither a provider to query nor a context for
        // CustomCovers.sync.
        if (ctx == null) return;
        try {
            Cursor c = ctx.getContentResolver().query(ConfigProvider.CONFIG_URI, null, null, null, null);
            if (c == null) return;
            try {
                // Each row is read as column 0 = key and column 1 = int value. The cover flag is
                // on only for value 1, and mode values go through normalizeMode.
                while (c.moveToNext()) {
                    String key = c.getString(0);
                    int value = c.getInt(1);
                    if (KEY_CARD_COVER.equals(key)) applyCoverFlag(value == 1);
                    else if (KEY_DISPLAY_MODE.equals(key)) applyModeFlag(value);
                }
            } finally {
                c.close();
            }
        } catch (Throwable ignored) {}
        try {
            if (CustomCovers.sync(ctx)) {
                logLine("custom covers changed");
                invalidateCards();   // 自定义图换了 → 让卡片重绘生效
            }
        } catch (Throwable ignored) {}
    }

    /** 配置或自定义图变更时统一重绘最近任务卡片（先快照 CARD_INFO 的 key，再到主线程 invalidate）。 */
    private static void invalidateCards() {
        // Keys are copied under the lock so the main thread never iterates the WeakHashMap while
        // other threads change it. The copy holds strong references until the posted runnable
        // finishes.
        final List<Object> views;
        synchronized (CARD_INFO) {
            if (CARD_INFO.isEmpty()) return;
            views = new ArrayList<>(CARD_INFO.keySet());
        }
        try {
            Handler h = sMainHandler;
            if (h == null) {
                h = new Handler(Looper.getMainLooper());
                sMainHandler = h;
            }
            // View.invalidate must run on the main thread, so the work is posted rather than done
            // on the calling poll thread.
            h.post(new Runnable() {
                @Override public void run() {
                    for (int i = 0; i < views.size(); i++) {
                        Object v = views.get(i);
                        if (v instanceof View) {
                            try { ((View) v).invalidate(); } catch (Throwable ignored) {}
                        }
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * -1 marks a missing int key. Example: raw 2 stays 2, raw 5 becomes 0, and a missing key falls
     * back to the legacy boolean, where true gives MODE_SPLASH.
     */
    private static int modeOfPrefs(XSharedPreferences p) {
        try {
            int raw = p.getInt(KEY_DISPLAY_MODE, -1);
            if (raw >= 0) return normalizeMode(raw);
            return p.getBoolean("slide_up_icon_page", false) ? MODE_SPLASH : MODE_COVER;  // 老版 bool 兼容
        } catch (Throwable e) {
            return MODE_COVER;
        }
    }

    /**
     * Example: 1 → 1, 2 → 2, and 0, -3 or 7 → 0.
     */
    private static int normalizeMode(int m) {
        return (m == MODE_SPLASH || m == MODE_OFFICIAL) ? m : MODE_COVER;  // 未知值回 cover
    }

    /**
     * Redraws only when the value changes. saveLocalMemory runs on every call but writes nothing
     * when the stored pair already matches.
     */
    private static void applyCoverFlag(boolean v) {
        sRemoteSeen = true;   // 远端到过值（含默认 true）→ 不再用本地值覆盖，关闭永远压得住
        if (enabled != v) {
            enabled = v;
            logLine("cover=" + v);
            invalidateCards();            // 立即重绘，封面随开关即时增删，不必等下一帧
        }
        saveLocalMemory();
    }

    /**
     * Works like applyCoverFlag. The raw value is normalized before comparing, so an unknown
     * number counts as cover mode.
     */
    private static void applyModeFlag(int m) {
        sRemoteSeen = true;
        int nm = normalizeMode(m);
        if (sMode != nm) {
            sMode = nm;
            logLine("mode=" + nm + (nm == MODE_SPLASH ? " (splash)" : nm == MODE_OFFICIAL ? " (official)" : " (cover)"));
            invalidateCards();
        }
        saveLocalMemory();
    }

    /**
     * Only the first View ever seen sets the context. Local memory is loaded before the poller is
     * woken, so the early provider pass already finds the saved markers set.
     */
    private static void captureContext(Object view) {
        if (sCtx != null) return;
        if (!(view instanceof View)) return;
        try { sCtx = ((View) view).getContext().getApplicationContext(); }
        catch (Throwable t) { return; }
        loadLocalMemory();
        synchronized (sPollLock) { sPollLock.notifyAll(); }
    }

    /**
     * Runs at most once. sLocalLoaded is set before reading, so a failed read is not retried. A
     * missing cover key keeps the current enabled value.
     */
    private static void loadLocalMemory() {
        if (sLocalLoaded) return;
        Context c = sCtx;
        if (c == null) return;
        sLocalLoaded = true;
        try {
            SharedPreferences p = c.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
            int m = p.getInt(KEY_DISPLAY_MODE, -1);
            boolean cover = p.getBoolean(KEY_CARD_COVER, enabled);
            // 仅当远端配置从未到过值时才用本地值；一旦到过，本地值不再写 enabled/sMode，
            // 保证关闭永远压得住，不会被旧本地值顶回。
            if (!sRemoteSeen) {
                if (m >= 0) sMode = normalizeMode(m);
                enabled = cover;
            }
            // A missing mode key leaves the marker at MIN_VALUE, so the next saveLocalMemory
            // writes the current mode.
            sSavedMode = m >= 0 ? normalizeMode(m) : Integer.MIN_VALUE;
            sSavedCover = cover ? 1 : 0;
            XposedBridge.log(TAG + " local memory: mode=" + sMode + " cover=" + enabled);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " local memory load failed: " + t);
        }
    }

    /**
     * Skips the write when both values match what was last saved. apply() is asynchronous, and the
     * markers are updated once it returns without throwing.
     */
    private static void saveLocalMemory() {
        Context c = sCtx;
        if (c == null) return;
        int mode = sMode;
        int cover = enabled ? 1 : 0;
        if (mode == sSavedMode && cover == sSavedCover) return;
        try {
            c.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_DISPLAY_MODE, mode)
                    .putBoolean(KEY_CARD_COVER, cover == 1)
                    .apply();
            sSavedMode = mode;
            sSavedCover = cover;
        } catch (Throwable ignored) {}
    }

    /**
     * The count changes only when the view was not already marked.
     */
    private static void markCoverApplied(Object view) {
        synchronized (sCoverApplied) {
            if (sCoverApplied.put(view, Boolean.TRUE) == null) {
                sCoverAppliedCount = sCoverApplied.size();
            }
        }
    }

    /**
     * Removes the mark, then re-runs the host's updateThumbnailMatrix so the original shader
     * matrix is rebuilt, and invalidates the view to show it. An unmarked view is left alone.
     */
    private static void restoreCoverIfApplied(Object view) {
        if (sCoverAppliedCount <= 0) return;
        boolean hit;
        synchronized (sCoverApplied) {
            hit = sCoverApplied.remove(view) != null;
            if (hit) sCoverAppliedCount = sCoverApplied.size();
        }
        // A nested call while a restore is running drops the mark but does not run a second
        // restore.
        if (!hit || sRestoringCover) return;
        sRestoringCover = true;
        try {
            XposedHelpers.callMethod(view, "updateThumbnailMatrix");
            if (willLog()) logLine("cover restored -> official contain");
        } catch (Throwable t) {
            XposedBridge.log(TAG + " restore cover failed: " + t);
        } finally {
            sRestoringCover = false;
        }
        if (view instanceof View) {
            try { ((View) view).invalidate(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs after every updateThumbnailMatrix. It swaps the shader matrix for a center-crop fit
     * only when the aspect ratio differs by more than 15%, or flexible mode is 2 or windowing mode
     * is 6. Any missing field or zero size leaves the original matrix.
     */
    private static void applyCover(Object view) {
        captureContext(view);
        if (sMode == MODE_OFFICIAL) return;   // 官方原样：不改 shader，官方自己 contain
        if (sRestoringCover || !enabled) return;

        Object shaderObj = getField(view, "mBitmapShader");
        Object td = getField(view, "mThumbnailData");
        if (!(shaderObj instanceof BitmapShader) || td == null) {
            if (willLog()) logLine("skip: shader/td null shader=" + (shaderObj != null) + " td=" + (td != null));
            return;
        }

        int flexible = getIntField(td, "flexibleWindowMode");
        int windowing = getIntField(td, "windowingMode");
        Object bmpObj = getField(td, "thumbnail");
        if (!(bmpObj instanceof Bitmap)) {
            if (willLog()) logLine("skip: thumbnail not bitmap");
            return;
        }
        Bitmap bmp = (Bitmap) bmpObj;
        if (bmp.isRecycled() || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            if (willLog()) logLine("skip: bitmap invalid");
            return;
        }

        int vw = measuredWidth(view);
        int vh = measuredHeight(view);
        if (vw <= 0 || vh <= 0) {
            if (willLog()) logLine("skip: view size 0 (" + vw + "x" + vh + ")");
            return;
        }

        float b = (float) bmp.getWidth() / (float) bmp.getHeight();
        float v = (float) vw / (float) vh;
        // 15% tolerance on the ratio. Example: bitmap 1080x2400 (0.45) on view 500x800 (0.625).
        // The lower bound is 0.531, so the ratios count as a mismatch.
        boolean aspectMismatch = b > v * 1.15f || b < v * 0.85f;
        boolean flexibleOrSplit = flexible == 2 || windowing == 6;

        if (willLog()) {
            logLine("hit? flex=" + flexible + " win=" + windowing
                    + " bmp=" + bmp.getWidth() + "x" + bmp.getHeight()
                    + " view=" + vw + "x" + vh
                    + " mismatch=" + aspectMismatch);
        }

        if (!flexibleOrSplit && !aspectMismatch) return;

        // The larger of the two scales fills both axes, and the excess is centered. Example:
        // 1080x2400 into 500x800 gives scale 0.463, drawn size 500x1111, dx 0 and dy -155.6, so
        // the top and bottom are cropped.
        float scale = Math.max((float) vw / bmp.getWidth(), (float) vh / bmp.getHeight());
        float dw = bmp.getWidth() * scale;
        float dh = bmp.getHeight() * scale;
        float dx = (vw - dw) * 0.5f;
        float dy = (vh - dh) * 0.5f;
        if (willLog()) logLine("APPLY COVER scale=" + scale);
        Matrix m = sCoverMatrix;
        m.setScale(scale, scale);
        m.postTranslate(dx, dy);
        ((BitmapShader) shaderObj).setLocalMatrix(m);

        // Also sets the params' mScale to 1 and mCurrentDrawnInsets to zero, next to the new
        // shader matrix.
        Object fp = getField(view, "mFullscreenParams");
        if (fp != null) {
            setFloatField(fp, "mScale", 1.0f);
            Object insets = getField(fp, "mCurrentDrawnInsets");
            if (insets instanceof RectF) {
                ((RectF) insets).set(0f, 0f, 0f, 0f);
            }
        }
        // Marked views are the ones restoreCoverIfApplied later resets when the cover is switched
        // off.
        markCoverApplied(view);
    }

    /**
     * Runs after the original onDraw and paints the thumbnail again, center-cropped and clipped to
     * the rounded card. It uses a 10% aspect tolerance and a 3% overscale. The overscale makes the
     * bitmap slightly larger than the card on every side.
     */
    private static void drawCoverOnView(Object view, Object[] args) {
        sLastDrawAt = System.currentTimeMillis();
        if (args == null || args.length < 1 || !(args[0] instanceof Canvas)) return;
        // Switching the cover off or choosing official mode also undoes any shader change
        // applyCover made for this view.
        if (sMode == MODE_OFFICIAL || !enabled) {   // 关闭/官方 → 立刻裁回官方 contain
            restoreCoverIfApplied(view);
            return;
        }

        int vw = measuredWidth(view);
        int vh = measuredHeight(view);
        if (vw <= 0 || vh <= 0) return;

        Object td = getField(view, "mThumbnailData");
        // Windowing and flexible modes come from the cached CardInfo, which infoOf refreshes when
        // the thumbnail data or bitmap object changes.
        CardInfo ci = infoOf(view, td);
        Object bmpObj = ci.thumb;
        if (!(bmpObj instanceof Bitmap)) return;
        Bitmap bmp = (Bitmap) bmpObj;
        if (bmp.isRecycled() || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) return;

        float b = (float) bmp.getWidth() / (float) bmp.getHeight();
        float v = (float) vw / (float) vh;
        boolean aspectMismatch = b > v * 1.1f || b < v * 0.9f;
        if (!aspectMismatch && ci.flexible != 2 && ci.windowing != 6) return;

        // Example with 1080x2400 on 500x800: scale 0.463 × 1.03 = 0.477, drawn size 515x1144,
        // offset (-7.5, -172).
        float scale = Math.max((float) vw / bmp.getWidth(), (float) vh / bmp.getHeight()) * 1.03f;
        float dw = bmp.getWidth() * scale;
        float dh = bmp.getHeight() * scale;
        float dx = (vw - dw) * 0.5f;
        float dy = (vh - dh) * 0.5f;

        Canvas canvas = (Canvas) args[0];
        Path clip = clipPathOf(view, ci, vw, vh);
        canvas.save();
        try {
            canvas.clipPath(clip);
            sDrawRect.set(dx, dy, dx + dw, dy + dh);
            canvas.drawBitmap(bmp, null, sDrawRect, sBitmapPaint);
        } finally {
            canvas.restore();
        }
        if (willLog()) logLine("ON_DRAW COVER bmp=" + bmp.getWidth() + "x" + bmp.getHeight()
                + " view=" + vw + "x" + vh + " scale=" + scale);
    }

    /**
     * A non-View yields 0, which every caller treats as a reason to skip drawing.
     */
    private static int measuredWidth(Object view) {
        return view instanceof View ? ((View) view).getMeasuredWidth() : 0;
    }

    private static int measuredHeight(Object view) {
        return view instanceof View ? ((View) view).getMeasuredHeight() : 0;
    }

    /** 替换卡片绘制：自定义封面，或 splash 模式下的底色 + 居中应用图标。命中返回 true。 */
    private static boolean drawIconPageIfActive(Object view, Canvas canvas) {
        // A true return replaces the whole card. Official mode, the switch being off, or cover
        // mode with no custom covers all keep the host's drawing before any reflection is done.
        sLastDrawAt = System.currentTimeMillis();
        if (!(view instanceof View)) return false;
        captureContext(view);
        int mode = sMode;
        if (mode == MODE_OFFICIAL) return false;     // 官方原样：不替换绘制
        if (!enabled) return false;                   // 总开关关 → 不画封面/splash，官方绘制
        if (mode == MODE_COVER && !CustomCovers.hasAny()) return false;

        int vw = measuredWidth(view);
        int vh = measuredHeight(view);
        if (vw <= 0 || vh <= 0) return false;

        Object td = getField(view, "mThumbnailData");
        CardInfo ci = infoOf(view, td);                     // 解析 windowing/flexible/taskId/pkg
        // 仅 windowingMode 100 或已标记的任务才替换绘制
        if (ci.windowing != 100 && !(ci.taskId >= 0 && IconTaskMarks.isMarked(ci.taskId))) return false;

        // 封面与 splash 两模式共用：有自定义图时优先绘制
        if (drawCustomCover(view, canvas, vw, vh, ci)) {
            if (willLog()) logLine("CUSTOM COVER taskId=" + ci.taskId + " pkg=" + ci.pkg);
            return true;
        }

        if (mode == MODE_COVER) return false;     // 封面模式只走上面的自定义封面，没有自定义图时放行官方缩略图

        // Only splash mode gets here: the icon page is drawn and true is returned, so the original
        // onDraw is skipped.
        drawIconPage(view, canvas, vw, vh, ci);
        if (willLog()) logLine("ICON PAGE taskId=" + ci.taskId + " win=" + ci.windowing
                + " view=" + vw + "x" + vh + " pkg=" + ci.pkg);
        return true;
    }

    // 在 clipPath 内用 dst-rect cover (不走 BitmapShader)
    private static final int ICON_PAD = 1;  // 离屏渲染四周各外扩 1 像素, 盖住 clip 抗锯齿边
    private static final int ART_PROBE = 256;          // contentBoxOf 探测画布边长
    private static final float ICON_RATIO = 0.225f;    // 图标边长占卡片短边的比例

    /**
     * Looks up a custom bitmap by package and draws it center-cropped without overscale, clipped
     * to the card. It returns false when there is no usable bitmap so the caller can fall through.
     */
    private static boolean drawCustomCover(Object view, Canvas canvas, int vw, int vh, CardInfo ci) {
        Bitmap bm = CustomCovers.bitmapFor(ci.pkg);
        if (bm == null || bm.isRecycled() || bm.getWidth() <= 0 || bm.getHeight() <= 0) return false;
        float scale = Math.max((float) vw / bm.getWidth(), (float) vh / bm.getHeight());
        float dw = bm.getWidth() * scale;
        float dh = bm.getHeight() * scale;
        float dx = (vw - dw) * 0.5f;
        float dy = (vh - dh) * 0.5f;
        canvas.save();
        try {
            canvas.clipPath(clipPathOf(view, ci, vw, vh));
            sDrawRect.set(dx, dy, dx + dw, dy + dh);
            canvas.drawBitmap(bm, null, sDrawRect, sBitmapPaint);
        } finally {
            canvas.restore();
        }
        return true;
    }

    // ===== per-view cache =====
    private static final class CardInfo {
        /**
         * false only on a fresh entry, which forces the first infoOf call to fill every field.
         */
        boolean inited;
        Object td;
        Object thumb;
        int taskId = -1;
        String pkg;
        int windowing, flexible;
        // splash（按卡缓存）
        SplashArt splash;
        boolean splashTried;
        // 裁剪 path（模式共用）
        Path clip;
        int clipW, clipH;
        float clipRadius = -1f;     // 命中缓存的半径
        boolean clipEight;          // 命中缓存的是 8 值还是单值
        // icon（无 splash 内容时的降级兜底，按卡缓存图标 Bitmap）
        Bitmap iconBmp;
        int iconSize;
        String iconPkg;
        // 离屏渲染结果（按卡缓存 + 全局 LRU，按需重渲）
        Bitmap rendered;
        String renderedPkg;
        int renderedW, renderedH;
    }

    /**
     * Scratch buffer for the eight scaled corner radii. clipPathOf fills it and then passes it to
     * addRoundRect in the same call.
     */
    private static final float[] sRadiiScratch = new float[8];
    private static final RectF sClipBox = new RectF();
    private static final Paint sCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 离屏位图最多保留最近 N 张；超出只驱逐 bitmap，下次回到该卡时重渲。
    private static final int RENDER_LRU = 6;
    /**
     * Least recently rendered card first. Access synchronizes on the queue itself.
     */
    private static final ArrayDeque<CardInfo> RENDER_QUEUE = new ArrayDeque<>();

    /**
     * Creates the entry on first sight. Task id, package and modes are re-read only when the
     * thumbnail data or its bitmap is a different object. That also drops the cached clip and
     * splash, while the offscreen and icon bitmaps are checked later by package and size.
     */
    private static CardInfo infoOf(Object view, Object td) {
        CardInfo ci;
        synchronized (CARD_INFO) {
            ci = CARD_INFO.get(view);
            if (ci == null) {
                ci = new CardInfo();
                CARD_INFO.put(view, ci);
            }
        }
        // Thumbnail identity is part of the check because the host can put a new bitmap into the
        // same data object.
        Object thumb = (td == null) ? null : getField(td, "thumbnail");
        if (!ci.inited || ci.td != td || ci.thumb != thumb) {
            ci.inited = true;
            ci.td = td;
            ci.thumb = thumb;
            ci.taskId = taskIdOf(view);
            ci.pkg = pkgOf(view);
            ci.windowing = td == null ? 0 : getIntField(td, "windowingMode");
            ci.flexible = td == null ? 0 : getIntField(td, "flexibleWindowMode");
            ci.clip = null;            // 框变了 clip 重算
            ci.splash = null;
            ci.splashTried = false;
        }
        return ci;
    }

    /**
     * Builds the rounded clip, slightly outside the card, and reuses the cached Path when size,
     * radius kind and radius (within 0.5 px) are unchanged. Example: per-corner radii
     * 40,40,40,40,0,0,0,0 become 32,…,0 with r 32. With a single value, no fields and density
     * 2.75, 15 dp = 41.25 and r = 33.
     */
    private static Path clipPathOf(Object view, CardInfo ci, int vw, int vh) {
        float[] radii8 = getFloatArrayField(view, "mRadius");
        boolean eight = radii8 != null && radii8.length >= 8 && hasPositive(radii8);
        float r;                              // 单值路径的半径；8 值路径取缩放后各角的最大值
        if (eight) {                          // 8 值圆角：逐角缩到 0.8
            float[] rs = sRadiiScratch;
            for (int i = 0; i < 8; i++) rs[i] = radii8[i] * 0.80f;
            r = maxOf(rs);
        } else {                              // 单值圆角：依次取 mCurrentCornerRadius / mCurrentDrawnCornerRadius / 15dp
            r = getFloatField(view, "mCurrentCornerRadius");
            if (r <= 0f) {
                Object fp = getField(view, "mFullscreenParams");
                if (fp != null) r = getFloatField(fp, "mCurrentDrawnCornerRadius");
            }
            if (r <= 0f) r = dp(view, 15f);
            r *= 0.80f;                       // 圆角略收到 0.8
        }
        if (ci.clip != null && ci.clipW == vw && ci.clipH == vh && ci.clipEight == eight
                && Math.abs(ci.clipRadius - r) < 0.5f) {
            return ci.clip;
        }
        // The cached Path object is reset and rebuilt rather than reallocated.
        Path p = (ci.clip != null) ? ci.clip : new Path();
        p.reset();
        RectF box = sClipBox;
        box.set(-1f, -1f, vw + 1f, vh + 1f);   // 四边各外扩 1px，兜住抗锯齿边
        if (eight) {
            p.addRoundRect(box, sRadiiScratch, Path.Direction.CW);
        } else {
            p.addRoundRect(box, r, r, Path.Direction.CW);
        }
        ci.clip = p;
        ci.clipW = vw;
        ci.clipH = vh;
        ci.clipRadius = r;
        ci.clipEight = eight;
        return p;
    }

    /**
     * Follows mTask.key.id by reflection. Any missing link gives -1, which callers read as "no
     * task id".
     */
    private static int taskIdOf(Object view) {
        try {
            Object task = getField(view, "mTask");
            if (task == null) return -1;
            Object key = getField(task, "key");
            if (key == null) return -1;
            return getIntField(key, "id");
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Splash page. With no art it falls back to the icon-only page. Otherwise it draws a cached
     * offscreen bitmap, rendered again on package change, eviction or recycling, or growth past
     * 12%.
     */
    private static void drawIconPage(Object view, Canvas canvas, int vw, int vh, CardInfo ci) {
        SplashArt art = splashOf(view, ci);   // 触发加载+缓存
        if (art == null || art.art == null) {
            drawIconOnly(view, canvas, vw, vh, ci, art);    // 无 splash 内容 → 应用图标降级
            return;
        }
        // Bitmap 缓存路径：按卡缓存 (vw+2)x(vh+2) 的离屏位图
        String pkg = ci.pkg;
        Bitmap b = ci.rendered;
        // Example: rendered at 500x800, a new width of 560 is not above 500 × 1.12 = 560 and is
        // drawn scaled, while 561 forces a new render.
        boolean dirty = (pkg == null ? ci.renderedPkg != null : !pkg.equals(ci.renderedPkg))
                // 尺寸变化只在放大超过 12% 时重渲；缩小时直接缩放绘制
                || (b != null && (vw > ci.renderedW * 1.12f || vh > ci.renderedH * 1.12f));
        if (b == null || b.isRecycled() || dirty) {
            b = renderIconArt(vw, vh, pkg, art, ci);  // 渲染 + per-card 缓存 + LRU 插入
            if (b == null) {                    // 位图分配失败：直接画到屏幕
                canvas.save();
                try {
                    canvas.clipPath(clipPathOf(view, ci, vw, vh));
                    drawIconArtContent(canvas, vw, vh, art, 0);
                } finally { canvas.restore(); }
                return;
            }
        }
        canvas.save();
        try {
            canvas.clipPath(clipPathOf(view, ci, vw, vh));                             // 圆角 clip
            // A cached bitmap of the exact padded size is drawn 1:1 at (-1,-1), which avoids
            // resampling blur.
            if (b.getWidth() == vw + ICON_PAD * 2 && b.getHeight() == vh + ICON_PAD * 2) {
                canvas.drawBitmap(b, -ICON_PAD, -ICON_PAD, sBitmapPaint);             // 尺寸一致时像素对齐，不拉伸
            } else {
                sScaledDst.set(-ICON_PAD, -ICON_PAD, vw + ICON_PAD, vh + ICON_PAD);
                canvas.drawBitmap(b, null, sScaledDst, sBitmapPaint);
            }
        } finally {
            canvas.restore();
        }
    }

    /**
     * Loads splash art at most once per CardInfo until infoOf resets splashTried. A failed or
     * empty load stays cached as null.
     */
    private static SplashArt splashOf(Object view, CardInfo ci) {
        if (ci.splashTried) return ci.splash;
        ci.splashTried = true;
        try {
            if (ci.pkg != null && view instanceof View) {
                ci.splash = SplashArt.of(((View) view).getContext(), ci.pkg);
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + " splash load failed taskId=" + ci.taskId + " " + t);
        }
        if (willLog()) {
            SplashArt s = ci.splash;
            String d = "";
            if (s != null && s.art != null) {
                String box = "fullbleed";
                if (!s.fullBleed) {
                    // Logging measures the art here, and prepareArt stores the result on s, so a
                    // later drawSplashIcon reuses it.
                    prepareArt(s);    // 触发测量（结果缓存在 s 上）
                    float[] o = s.chosenBox;  // 内容包络比例 [l,t,r,b]
                    box = o == null ? "blank" : (int) (o[0] * 100) + "," + (int) (o[1] * 100) + ","
                            + (int) (o[2] * 100) + "," + (int) (o[3] * 100);
                }
                d = " cls=" + s.art.getClass().getSimpleName()
                        + " intr=" + s.art.getIntrinsicWidth() + "x" + s.art.getIntrinsicHeight()
                        + " iconBg=" + Integer.toHexString(s.iconBg)
                        + " use=" + (s.chosen == null ? "-" : s.chosen.getClass().getSimpleName())
                        + " box=" + box;
            }
            logLine("ICON ART taskId=" + ci.taskId + " src=" + (s == null ? "none" : s.source) + d
                    + " pkg=" + ci.pkg);
        }
        return ci.splash;
    }

    /** 无 splash 内容降级：纯色 + 应用图标居中。图标 Bitmap 按卡缓存。 */
    private static void drawIconOnly(Object view, Canvas canvas, int vw, int vh, CardInfo ci, SplashArt splash) {
        // Without splash data the page uses a fixed opaque dark fill and no icon.
        int bg = splash == null ? 0xFF2C2C2A : splash.bg;
        Drawable icon = splash == null ? null : splash.icon;
        int minDim = Math.min(vw, vh);
        // Example: a 500x800 card gives 500 × 0.225 = 112.5, which rounds to 113.
        int size = Math.round(minDim * ICON_RATIO);
        Bitmap ib = null;
        if (icon != null && size > 0) {
            ib = ci.iconBmp;
            // 包名变了必重渲；尺寸只在放大超过 15% 时重渲
            boolean dirty = ib == null || ib.isRecycled()
                    || (ci.pkg == null ? ci.iconPkg != null : !ci.pkg.equals(ci.iconPkg))
                    || size > ci.iconSize * 1.15f;
            // If rendering fails, the previous cached bitmap is used even if it belongs to another
            // package or size.
            if (dirty) {
                ib = renderIconBmp(icon, size);
                if (ib != null) { ci.iconBmp = ib; ci.iconSize = size; ci.iconPkg = ci.pkg; }
                else ib = ci.iconBmp;   // 渲染失败时沿用旧缓存
            }
        }
        canvas.save();
        try {
            canvas.clipPath(clipPathOf(view, ci, vw, vh));
            // drawColor is limited by the clip, so only the rounded card area is filled.
            canvas.drawColor(bg);
            if (ib != null) {
                float half = size * 0.5f;
                float cx = vw * 0.5f, cy = vh * 0.5f;
                sScaledDst.set(cx - half, cy - half, cx + half, cy + half);
                canvas.drawBitmap(ib, null, sScaledDst, sBitmapPaint);
            } else if (icon != null) {
                // 没有可用缓存：直接绘制图标
                drawCentered(canvas, icon, vw, vh);
            }
        } finally {
            canvas.restore();
        }
    }

    /**
     * Rasterizes the icon into a square bitmap. Any failure, such as allocation, returns null.
     */
    private static Bitmap renderIconBmp(Drawable icon, int size) {
        try {
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            icon.setBounds(0, 0, size, size);
            icon.draw(c);
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 把 splash 内容渲染到 (vw+2)x(vh+2) 的离屏位图并按卡缓存；分配失败返回 null，由调用方直接画到屏幕。 */
    private static Bitmap renderIconArt(int vw, int vh, String pkg, SplashArt splash, CardInfo ci) {
        int bw = vw + ICON_PAD * 2;            // +2: dst 为 -1..vw+1
        int bh = vh + ICON_PAD * 2;
        Bitmap b;
        try {
            // The bitmap is one pixel larger on each side than the card, so it covers the clip's
            // anti-aliased edge at -1..vw+1.
            b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            return null;                        // 分配失败：调用方直接画到屏幕
        }
        drawIconArtContent(new Canvas(b), vw, vh, splash, ICON_PAD);   // 内容平移 pad 后绘制

        // The per-card cache is updated before rememberRendered, which may at once evict another
        // card.
        ci.rendered = b;
        ci.renderedPkg = pkg;
        ci.renderedW = vw;                     // 尺寸跟踪：放大超过阈值时重渲
        ci.renderedH = vh;
        rememberRendered(ci);
        return b;
    }

    /**
     * The background fill ignores the translate and covers the whole bitmap, padding included. The
     * art itself is shifted by pad so card coordinates 0..w land inside it.
     */
    private static void drawIconArtContent(Canvas canvas, int w, int h, SplashArt s, int pad) {
        canvas.drawColor(s == null ? 0xFF2C2C2A : s.bg);  // 卡片底色
        if (s == null) return;
        canvas.save();
        try {
            if (pad != 0) canvas.translate(pad, pad);
            if (s.fullBleed && s.art != null) {
                drawCoverDrawable(canvas, s.art, w, h);    // 满版内容：cover 铺满
            } else if (s.art != null) {
                drawSplashIcon(canvas, s, w, h);           // 按内容包络居中缩放 + iconBg 圆形底
            } else if (s.icon != null) {
                drawCentered(canvas, s.icon, w, h);        // 兜底
            }
        } finally { canvas.restore(); }
    }

    /** 测 Drawable 非透明像素包络，返回归一化 [l,t,r,b]；全透明或异常返回 null。 */
    private static float[] contentBoxOf(Drawable d) {
        // Renders the drawable at 256x256 and scans alpha to find the bounds of visible pixels.
        // Example: visible x 64..191 gives left 0.25 and right 192/256 = 0.75. The +1 makes right
        // and bottom exclusive.
        if (d == null) return null;
        Bitmap b = null;
        try {
            int size = ART_PROBE;
            b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, size, size);
            d.draw(new Canvas(b));
            int[] px = new int[size * size];
            b.getPixels(px, 0, size, 0, 0, size, size);
            int minx = size, miny = size, maxx = -1, maxy = -1;
            for (int y = 0; y < size; y++) {
                int off = y * size;
                for (int x = 0; x < size; x++) {
                    if ((px[off + x] >>> 24) <= 8) continue;  // ≤ ~3% alpha 视为透明
                    if (x < minx) minx = x;
                    if (x > maxx) maxx = x;
                    if (y < miny) miny = y;
                    if (y > maxy) maxy = y;
                }
            }
            // When no pixel passes, max stays -1 and min stays 256, so the check catches the
            // all-transparent case.
            if (maxx < minx || maxy < miny) return null;  // 全透明
            return new float[]{ minx / (float) size, miny / (float) size,
                    (maxx + 1) / (float) size, (maxy + 1) / (float) size };
        } catch (Throwable t) {
            return null;
        } finally {
            // The probe bitmap is recycled on every path, so only the float array leaves the
            // method.
            if (b != null) try { b.recycle(); } catch (Throwable ignored) {}
        }
    }

    /** LayerDrawable 中除透明 ColorDrawable 外只有一个图层时返回该图层；否则返回 null。 */
    private static Drawable singleVisualLayer(Drawable d) {
        // Null layers are skipped. A LayerDrawable with no foreground layer also returns null.
        if (!(d instanceof LayerDrawable)) return null;
        LayerDrawable ld = (LayerDrawable) d;
        Drawable only = null;
        try {
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                Drawable c = ld.getDrawable(i);
                if (c == null) continue;
                if (c instanceof ColorDrawable) {
                    if (((ColorDrawable) c).getColor() != 0) return null;  // 非透明背景
                } else {
                    if (only != null) return null;  // 多于一个前景
                    only = c;
                }
            }
            return only;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 懒测 s.chosen / s.chosenBox（box 为 null 表示内容全透明）。图标为空白时改用 branding。 */
    private static void prepareArt(SplashArt s) {
        // chosenTried is set before measuring, so a failed measurement is not repeated.
        if (s.chosenTried) return;
        s.chosenTried = true;
        Drawable d = s.art;
        float[] box = contentBoxOf(d);
        // A lone foreground layer's own bounds replace the whole drawable's bounds when that layer
        // has visible content.
        Drawable single = singleVisualLayer(d);    // 单一前景图层时按该图层测包络
        if (single != null) {
            float[] sb = contentBoxOf(single);
            if (sb != null) { d = single; box = sb; }
        }
        // Branding is measured the same way and used only when the icon art is fully transparent
        // and branding has visible pixels.
        if (box == null && s.branding != null) {   // 图标空白 → 试 branding
            Drawable b = s.branding;
            float[] bb = contentBoxOf(b);
            Drawable bs = singleVisualLayer(b);
            if (bs != null) { float[] sb = contentBoxOf(bs); if (sb != null) { b = bs; bb = sb; } }
            if (bb != null) {
                d = b; box = bb;
                if (willLog()) logLine("ICON ART icon blank -> branding src=" + s.source);
            }
        }
        s.chosen = box == null ? null : d;
        s.chosenBox = box;
    }

    /**
     * 居中绘制 splash 图标：按内容包络缩放，使可见内容约为短边的 ICON_RATIO（上限 1.6 倍短边），
     * 包络中心对准卡片中心；有 iconBg 时先画圆形底。
     */
    private static void drawSplashIcon(Canvas canvas, SplashArt s, int vw, int vh) {
        prepareArt(s);  // 首次缓存 s.chosen + s.chosenBox
        Drawable art = s.chosen;
        float[] box = s.chosenBox;
        if (box == null || art == null) {       // 内容全透明：退到应用图标居中
            if (willLog()) logLine("ICON ART blank src=" + s.source + " -> app-icon");
            if (s.icon != null) drawCentered(canvas, s.icon, vw, vh);
            return;
        }
        // Example on 500x800: target 113. Box 0.25..0.75 gives frac 0.5 and size 226, under the
        // 800 cap. left = 250 − 226 × 0.5 = 137 and top = 400 − 113 = 287, and the background
        // circle has radius 113.
        int target = Math.round(Math.min(vw, vh) * ICON_RATIO);
        float frac = Math.max(box[2] - box[0], box[3] - box[1]); // 内容包络占画布的比例
        if (frac <= 0.01f) frac = 1.0f;      // 防除以极小值
        int size = Math.round(target / frac);  // 放大到可见内容约为 target
        int cap = Math.round(Math.min(vw, vh) * 1.6f);
        if (size > cap) size = cap;
        if (size <= 0) return;
        float cx = vw * 0.5f, cy = vh * 0.5f;
        // 包络中心对准卡片中心
        float bcx = (box[0] + box[2]) * 0.5f, bcy = (box[1] + box[3]) * 0.5f;
        // Centering the box centre, not the drawable centre, keeps off-centre art visually centred
        // on the card.
        int left = Math.round(cx - size * bcx);
        int top = Math.round(cy - size * bcy);
        if (s.iconBg != 0) {
            sCirclePaint.setColor(s.iconBg);
            canvas.drawCircle(cx, cy, size * 0.5f, sCirclePaint);   // iconBg 圆形底
        }
        art.setBounds(left, top, left + size, top + size);
        art.draw(canvas);
    }

    /** 离屏渲染结果插入 LRU（调用方已设 ci.rendered / renderedPkg）。驱逐时不 recycle，只清引用。 */
    private static void rememberRendered(CardInfo ci) {
        // The queue holds at most RENDER_LRU entries. An evicted card loses only its bitmap
        // reference and is rendered again on its next draw.
        synchronized (RENDER_QUEUE) {
            RENDER_QUEUE.remove(ci);    // 同 ci 重渲 → 移到队尾
            RENDER_QUEUE.addLast(ci);
            while (RENDER_QUEUE.size() > RENDER_LRU) {
                CardInfo old = RENDER_QUEUE.removeFirst();
                old.rendered = null;    // 仅驱逐 bitmap：下次回到此卡时重渲
                old.renderedPkg = null;
            }
        }
    }

    /** 按 CENTER_CROP 把 Drawable 铺满 w*h；无固有尺寸时直接拉伸到 w*h。 */
    private static void drawCoverDrawable(Canvas canvas, Drawable d, int w, int h) {
        // Example: a 100x50 drawable on 200x200 gives scale max(2, 4) = 4, drawn 400x200 at dx
        // -100 and dy 0.
        int iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        if (iw <= 0 || ih <= 0) {
            d.setBounds(0, 0, w, h);
            d.draw(canvas);
            return;
        }
        float scale = Math.max((float) w / iw, (float) h / ih);
        int dw = Math.round(iw * scale), dh = Math.round(ih * scale);
        int dx = (w - dw) / 2, dy = (h - dh) / 2;
        d.setBounds(dx, dy, dx + dw, dy + dh);
        d.draw(canvas);
    }

    /** 图标居中绘制，边长为短边的 ICON_RATIO。 */
    private static void drawCentered(Canvas canvas, Drawable d, int vw, int vh) {
        // Integer division may place the icon half a pixel off centre. Example: 500x800 gives size
        // 113, left 193, top 343.
        int size = Math.round(Math.min(vw, vh) * ICON_RATIO);
        int left = (vw - size) / 2, top = (vh - size) / 2;
        d.setBounds(left, top, left + size, top + size);
        d.draw(canvas);
    }

    /**
     * Takes the package from mTask.key.baseIntent, then from sourceComponent. Empty strings are
     * skipped, and null is returned when neither source gives one or a lookup throws.
     */
    private static String pkgOf(Object view) {
        try {
            Object task = getField(view, "mTask");
            Object key = task == null ? null : getField(task, "key");
            if (key == null) return null;
            Object intent = getField(key, "baseIntent");
            if (intent != null) {
                Object p = callMethod(intent, "getPackage");
                if (p instanceof String && !((String) p).isEmpty()) return (String) p;
            }
            Object comp = getField(key, "sourceComponent");
            if (comp != null) {
                Object p = callMethod(comp, "getPackageName");
                if (p instanceof String && !((String) p).isEmpty()) return (String) p;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // ===== helpers =====
    private static final Map<String, Method> METHOD_CACHE = new HashMap<>();
    /**
     * Reflection caches keyed "className#member". Miss maps record failed lookups so they are not
     * retried. Method maps lock on METHOD_CACHE and field maps on FIELD_CACHE.
     */
    private static final Map<String, Boolean> METHOD_MISS = new HashMap<>();
    private static final Map<String, Field> FIELD_CACHE = new HashMap<>();
    private static final Map<String, Boolean> FIELD_MISS = new HashMap<>();

    /**
     * Only public no-argument methods, including inherited ones, are found through getMethod. The
     * lookup runs outside the lock, so two threads may both resolve the same key, and the later
     * put wins.
     */
    private static Method findMethod(Object obj, String name) {
        Class<?> cls = obj == null ? null : obj.getClass();
        if (cls == null) return null;
        String key = cls.getName() + "#" + name;
        synchronized (METHOD_CACHE) {
            Method hit = METHOD_CACHE.get(key);
            if (hit != null) return hit;
            if (METHOD_MISS.containsKey(key)) return null;
        }
        try {
            Method m = cls.getMethod(name);
            m.setAccessible(true);
            synchronized (METHOD_CACHE) { METHOD_CACHE.put(key, m); }
            return m;
        } catch (Throwable t) {
            synchronized (METHOD_CACHE) { METHOD_MISS.put(key, Boolean.TRUE); }
            return null;
        }
    }

    /**
     * null covers a missing method, an invocation failure and a void or null result alike.
     */
    private static Object callMethod(Object obj, String name) {
        Method m = findMethod(obj, name);
        if (m == null) return null;
        try { return m.invoke(obj); } catch (Throwable t) { return null; }
    }

    /**
     * Radii of 0.5 px or less count as zero, so an array of all tiny values falls back to the
     * single-radius path.
     */
    private static boolean hasPositive(float[] arr) {
        for (float f : arr) if (f > 0.5f) return true;
        return false;
    }

    /**
     * Starts at 0, so all-negative input yields 0.
     */
    private static float maxOf(float[] arr) {
        float m = 0f;
        for (float f : arr) if (f > m) m = f;
        return m;
    }

    private static float[] getFloatArrayField(Object obj, String name) {
        Field f = findField(obj, name);
        if (f == null) return null;
        try {
            Object v = f.get(obj);
            return v instanceof float[] ? (float[]) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns 0 when the field is missing or unreadable, and clipPathOf treats 0 or less as "try
     * the next source".
     */
    private static float getFloatField(Object obj, String name) {
        Field f = findField(obj, name);
        if (f == null) return 0f;
        try { return f.getFloat(obj); } catch (Throwable t) { return 0f; }
    }

    /**
     * Converts dp through the view's DisplayMetrics. Example: 15 dp at density 2.75 is 41.25 px.
     * If metrics cannot be read, it falls back to 3× the value (45).
     */
    private static float dp(Object view, float value) {
        try {
            Object res = callMethod(view, "getResources");
            Object dm = res == null ? null : callMethod(res, "getDisplayMetrics");
            if (dm instanceof DisplayMetrics) {
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, (DisplayMetrics) dm);
            }
        } catch (Throwable ignored) {}
        return value * 3f;
    }

    /**
     * True for the first 40 calls, then on every 200th call (200, 400, …).
     */
    private static boolean willLog() {
        return ++sLogCount <= 40 || sLogCount % 200 == 0;
    }

    private static void logLine(String msg) {
        XposedBridge.log(TAG + " " + msg);
    }

    private static void logOnce(String msg) {
        if (willLog()) logLine(msg);
    }

    /**
     * Walks up the superclass chain with getDeclaredField, so private fields declared in a
     * superclass are found too. The cache key uses the runtime class. A failure other than
     * NoSuchFieldException stops the walk and records a miss.
     */
    private static Field findField(Object obj, String name) {
        Class<?> c = obj == null ? null : obj.getClass();
        if (c == null) return null;
        String key = c.getName() + "#" + name;
        synchronized (FIELD_CACHE) {
            Field hit = FIELD_CACHE.get(key);
            if (hit != null) return hit;
            if (FIELD_MISS.containsKey(key)) return null;
        }
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                synchronized (FIELD_CACHE) { FIELD_CACHE.put(key, f); }
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                break;
            }
        }
        synchronized (FIELD_CACHE) { FIELD_MISS.put(key, Boolean.TRUE); }
        return null;
    }

    /**
     * null when the field is missing or unreadable.
     */
    private static Object getField(Object obj, String name) {
        Field f = findField(obj, name);
        if (f == null) return null;
        try { return f.get(obj); } catch (Throwable t) { return null; }
    }

    /**
     * Returns 0 when the field is missing or not readable as an int, so callers see mode 0 and id
     * 0.
     */
    private static int getIntField(Object obj, String name) {
        Field f = findField(obj, name);
        if (f == null) return 0;
        try { return f.getInt(obj); } catch (Throwable t) { return 0; }
    }

    /**
     * Ignores a missing field or failed write, so callers have no way to detect either.
     */
    private static void setFloatField(Object obj, String name, float v) {
        Field f = findField(obj, name);
        if (f == null) return;
        try { f.setFloat(obj, v); } catch (Throwable ignored) {}
    }

    @SuppressWarnings("unused")
    private static int callInt(Object obj, String name) {
        // Returns 0 for a null object, a missing method, a non-Integer result or a failed call.
        if (obj == null) return 0;
        Method m = findMethod(obj, name);
        if (m == null) return 0;
        try {
            Object v = m.invoke(obj);
            return v instanceof Integer ? (Integer) v : 0;
        } catch (Throwable t) {
            return 0;
        }
    }
}
