/*
 * Tests the module's recents-card hooks by building card views bound the way the launcher binds
 * them, calling onDraw onto a W x H bitmap, and reading pixels or the shader's matrix scale.
 * Settings and covers are changed through ModulePrefs and CustomCovers. The hooked code sees those
 * changes only after a background poll, so each change is followed by await. setUp calls
 * DecoModuleTest.start before each test.
 */
package io.github.cynetor.floatdeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;

import com.android.quickstep.views.OplusTaskThumbnailViewImpl;
import com.android.quickstep.views.TaskThumbnailView;
import com.android.server.wm.FlexiblePointerHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import framework.HostFramework;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardCoverHookTest {

    private static final String CAMERA = "com.example.camera";
    /**
     * The card is portrait at 1:2, so a 600 x 300 thumbnail is far off its shape while a 300 x 600
     * one matches it.
     */
    private static final int W = 300;
    private static final int H = 600;
    private HostFramework fw;

    @Before
    public void setUp() throws Exception {
        fw = DecoModuleTest.start();
    }

    private static Context app() {
        return DecoModuleTest.app();
    }

    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        return b;
    }

    /** A recents card as the launcher binds it. */
    private static OplusTaskThumbnailViewImpl card(String pkg, int taskId, int windowing, int flexible,
                                                   int thumbW, int thumbH) {
        OplusTaskThumbnailViewImpl v = new OplusTaskThumbnailViewImpl(app());
        // The 40 px corner radius leaves the card's corners transparent when drawn.
        v.mCurrentCornerRadius = 40f;
        v.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, W, H);
        TaskThumbnailView.Task task = new TaskThumbnailView.Task();
        // The task id is what the slide-up handler marks, and the component's package selects the
        // cover or the splash art.
        task.key.id = taskId;
        task.key.sourceComponent = new ComponentName(pkg, pkg + ".Main");
        task.key.baseIntent = new Intent().setComponent(task.key.sourceComponent);
        TaskThumbnailView.ThumbnailData data = new TaskThumbnailView.ThumbnailData();
        data.thumbnail = solid(thumbW, thumbH, Color.GREEN);
        data.windowingMode = windowing;
        data.flexibleWindowMode = flexible;
        v.bind(task, data);
        return v;
    }

    private Bitmap draw(View v) throws Throwable {
        // A new ARGB_8888 bitmap starts fully transparent, so alpha 0 at a pixel means nothing was
        // drawn there.
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        fw.callMethod(v, "onDraw", new Canvas(out));
        return out;
    }

    /** The pixel near the card's bottom, below where the host's own fit ends. */
    private int bottom(View v) throws Throwable {
        // Pixel (150, 590): a fitted thumbnail ends above it, and a cover reaches it.
        return draw(v).getPixel(W / 2, H - 10);
    }

    private int center(View v) throws Throwable {
        return draw(v).getPixel(W / 2, H / 2);
    }

    /**
     * For a 600 x 300 thumbnail in the 300 x 600 card, covering scales by max(300/600, 600/300) =
     * 2 and fitting by the min, 0.5.
     */
    private static float matrixScale(TaskThumbnailView v) {
        Matrix m = new Matrix();
        v.mBitmapShader.getLocalMatrix(m);
        float[] values = new float[9];
        m.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** The launcher polls the provider in the background: waits until it has seen the change. */
    private static void await(ThrowingCondition done) throws Throwable {
        // Up to 400 rounds of 50 ms, about 20 seconds, for the poll to notice the change.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.get()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("the launcher did not pick up the change");
    }

    private interface ThrowingCondition {
        boolean get() throws Throwable;
    }

    private static void settings(String key, Object value) {
        // commit writes at once; a value that is neither Boolean nor Integer throws
        // ClassCastException.
        if (value instanceof Boolean) ModulePrefs.get(app()).edit().putBoolean(key, (Boolean) value).commit();
        else ModulePrefs.get(app()).edit().putInt(key, (Integer) value).commit();
    }

    private static boolean isRed(int c) {
        // The bounds are loose because the red cover passes through JPEG encoding and scaling.
        return Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80;
    }

    @Test
    public void mismatchedThumbnailsAreDrawnAsACoverAndRestored() throws Throwable {
        OplusTaskThumbnailViewImpl wide = card(CAMERA, 1, 1, 0, 600, 300);
        // The default mode covers the mismatched thumbnail: scale 2, green down to the bottom, and
        // the rounded corner left clear.
        assertEquals(2f, matrixScale(wide), 0.001f);
        Bitmap drawn = draw(wide);
        assertEquals(Color.GREEN, drawn.getPixel(W / 2, H - 10));
        assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
        // A thumbnail that fits the card keeps the host's fit; a freeform one is covered anyway.
        assertEquals(0, Color.alpha(bottom(card(CAMERA, 2, 1, 0, 330, 600))));
        // 330 is 10 percent wider than the card's 300 and keeps the fit, leaving pixel 590 empty;
        // with flexibleWindowMode 2 the same size is covered.
        assertEquals(Color.GREEN, bottom(card(CAMERA, 3, 1, 2, 330, 600)));

        settings("card_display_mode", 2);
        await(() -> Color.alpha(bottom(wide)) == 0);
        // Mode 2 brings back the fit scale of 0.5.
        assertEquals(0.5f, matrixScale(wide), 0.001f);

        settings("card_display_mode", 0);
        await(() -> bottom(wide) == Color.GREEN);
        // Mode 0 brings the cover back, and turning recents_card_cover off restores the fit even
        // in that mode.
        settings("recents_card_cover", false);
        await(() -> Color.alpha(bottom(wide)) == 0);
    }

    @Test
    public void coverBandsAreFifteenPercentForTheMatrixAndTenForTheDrawing() throws Throwable {
        // 336 is 12 percent off the card's 300: the matrix keeps the fit scale 300/336, but the
        // drawing still covers to the bottom.
        OplusTaskThumbnailViewImpl near = card(CAMERA, 1, 1, 0, 336, 600);
        assertEquals(300f / 336f, matrixScale(near), 0.001f);
        assertEquals(Color.GREEN, bottom(near));
        // 360 is 20 percent off, so the matrix switches to the cover scale max(300/360, 600/600) =
        // 1.
        assertEquals(1f, matrixScale(card(CAMERA, 2, 1, 0, 360, 600)), 0.001f);
    }

    private static void saveCover(String pkg) throws Exception {
        assertTrue(CustomCovers.saveFromUri(app(), pkg, AppCustomizeActivityTest.picked(app(),
                AppCustomizeActivityTest.sidewaysJpeg(480, 640, Color.RED))));
    }

    @Test
    public void markedTasksShowTheCustomCoverOrTheSplashPage() throws Throwable {
        saveCover(CAMERA);
        // system_server marks task 7 when it slides up to its icon page.
        FlexiblePointerHandler handler = new FlexiblePointerHandler();
        handler.mTask = new FlexiblePointerHandler.HandledTask(7);
        // The arguments true and 0, with mTask holding id 7, are what record the mark; the card
        // shows the cover only once the poll has seen it.
        fw.callMethod(handler, "slideUpAndExitMini", true, 0);

        OplusTaskThumbnailViewImpl marked = card(CAMERA, 7, 1, 0, W, H);
        await(() -> isRed(center(marked)));
        // Windowing mode 100 shows the cover without being marked. Task 9 in mode 1 is neither
        // marked nor in mode 100, so it keeps its green thumbnail.
        assertTrue(isRed(center(card(CAMERA, 8, 100, 0, W, H))));
        OplusTaskThumbnailViewImpl plain = card(CAMERA, 9, 1, 0, W, H);
        assertEquals(Color.GREEN, center(plain));

        settings("card_display_mode", 1);
        OplusTaskThumbnailViewImpl self = card(app().getPackageName(), 10, 100, 0, W, H);
        // Splash mode paints the app's own card with its bg_dark theme color, checked at x = 10
        // near the left edge.
        await(() -> draw(self).getPixel(10, H / 2) == app().getColor(R.color.bg_dark));
        assertTrue(isRed(center(marked)));
        // The custom cover outranks the splash page, and an unknown package gets the 0xFF2C2C2A
        // fallback background.
        assertEquals(0xFF2C2C2A, draw(card("org.unknown", 11, 100, 0, W, H)).getPixel(10, H / 2));
        assertEquals(Color.GREEN, center(plain));

        // A removed cover reaches the launcher's poll, which redraws the cards.
        shadowOf(marked).clearWasInvalidated();
        // Clearing the invalidation flag first means the invalidation seen next comes from the
        // poll that follows the delete.
        CustomCovers.delete(app(), CAMERA);
        await(() -> shadowOf(marked).wasInvalidated());
        // With the cover gone, the marked card falls back to the splash background.
        assertEquals(0xFF2C2C2A, draw(marked).getPixel(10, H / 2));
    }

    @Test
    public void aCoverEvictedFromTheCacheComesBackAtTheNextPoll() throws Throwable {
        OplusTaskThumbnailViewImpl[] cards = new OplusTaskThumbnailViewImpl[4];
        for (int i = 0; i < cards.length; i++) {
            saveCover("com.app" + i);
            cards[i] = card("com.app" + i, 20 + i, 100, 0, W, H);
        }
        // Three bitmaps are kept: once the poll has decoded the four, one card misses its cover.
        final int[] missed = {-1};
        // missed ends up holding the index of a card that is not red, and the second wait watches
        // that card.
        await(() -> {
            int red = 0;
            for (int i = 0; i < cards.length; i++) {
                if (isRed(center(cards[i]))) red++;
                else missed[0] = i;
            }
            return red == 3;
        });
        // A later poll decodes the missing cover again.
        await(() -> isRed(center(cards[missed[0]])));
    }

    @Test
    public void splashArtFallsBackFromThemeToIcon() {
        SplashArt self = SplashArt.of(app(), app().getPackageName());
        // The app's own package resolves a themed splash in its bg_dark color. An unknown package
        // falls back to the icon source with no icon and the default color, and an empty name
        // gives null.
        assertEquals("color-app-icon", self.source);
        assertEquals(app().getColor(R.color.bg_dark), self.bg);
        SplashArt unknown = SplashArt.of(app(), "org.unknown");
        assertEquals("app-icon", unknown.source);
        assertEquals(0xFF2C2C2A, unknown.bg);
        assertNull(unknown.icon);
        assertNull(SplashArt.of(app(), ""));
    }

    @Test
    public void syncDropsRemovedCoversAndKeepsUnchangedOnes() throws Throwable {
        Class<?> covers = fw.moduleClass("CustomCovers");
        ClassParameter ctx = ClassParameter.from(Context.class, app());
        saveCover("com.a");
        saveCover("com.b");
        // sync returns true when the set of covers changed and false when nothing did.
        assertEquals(true, ReflectionHelpers.callStaticMethod(covers, "sync", ctx));
        Bitmap a = ReflectionHelpers.callStaticMethod(covers, "bitmapFor", ClassParameter.from(String.class, "com.a"));
        assertNotNull(a);
        assertEquals(false, ReflectionHelpers.callStaticMethod(covers, "sync", ctx));
        CustomCovers.delete(app(), "com.b");
        assertEquals(true, ReflectionHelpers.callStaticMethod(covers, "sync", ctx));
        assertNull(ReflectionHelpers.callStaticMethod(covers, "bitmapFor", ClassParameter.from(String.class, "com.b")));
        // After com.b is deleted, com.a's unchanged cover keeps the same Bitmap instance rather
        // than being decoded again.
        assertSame(a, ReflectionHelpers.callStaticMethod(covers, "bitmapFor", ClassParameter.from(String.class, "com.a")));
    }
}
