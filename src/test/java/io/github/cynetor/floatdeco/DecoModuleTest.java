/*
 * Tests that the module, loaded through HostFramework under Robolectric, installs its hooks once
 * and changes the host's caption and task-controller behaviour only while the matching switches
 * are on. Each test begins from the framework that setUp starts. Host objects are built in the
 * system context, and their methods run through fw.callMethod so the installed hooks fire.
 * Settings reach the hooks in two ways: written to ModulePrefs before a caption is initialised, or
 * sent as broadcasts delivered with a sender uid and package, which are stored to a file and
 * restored by a later start. The last test drives the legacy XposedBridge API attached to the same
 * framework.
 */
package io.github.cynetor.floatdeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.android.server.wm.FlexibleCaptionView;
import com.android.server.wm.FlexibleTaskCaptionView;
import com.android.server.wm.FlexibleTaskController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import framework.HostFramework;

@RunWith(RobolectricTestRunner.class)
public class DecoModuleTest {

    /**
     * Framework for the current test, started by setUp, so each test begins with its own module
     * load and log.
     */
    private HostFramework fw;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * System context of the current ActivityThread; host views are built with it, as system_server
     * code builds them, while app() stands for the module's settings app.
     */
    static Context system() {
        return ActivityThread.currentActivityThread().getSystemContext();
    }

    /** The framework loads the module and starts it in system_server and the launcher. */
    static HostFramework start() throws Exception {
        HostFramework fw = new HostFramework();
        // The module must be loaded before startScope runs the lifecycle for the scoped processes
        // against it.
        fw.loadModule();
        fw.startScope();
        return fw;
    }

    @Before
    public void setUp() throws Exception {
        fw = start();
    }

    /**
     * Counts the log lines containing part, which lets a test prove an event happened exactly
     * once; the count is zero when nothing matches.
     */
    static long count(List<String> logs, String part) {
        return logs.stream().filter(l -> l.contains(part)).count();
    }

    /**
     * Builds a host caption and runs initCaptionView through the framework, so the init hooks act
     * on it with the settings saved at that moment. The fixed 1000×100 layout gives known
     * coordinates.
     */
    private FlexibleTaskCaptionView caption() throws Throwable {
        FlexibleTaskCaptionView v = new FlexibleTaskCaptionView(system());
        fw.callMethod(v, "initCaptionView");
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 100);
        // The handle button rectangle 900..1000 × 0..100 is set after init, so it is the hot area
        // that later taps and region updates see: x=950 lands inside it and x=100 lands outside.
        v.mFlexibleCaptionViewRegionMgr.mHandleButtonRegion.set(900, 0, 1000, 100);
        return v;
    }

    private Object tap(FlexibleCaptionView v, int x, int y) throws Throwable {
        // Sends ACTION_UP at (x, y) with zero times and meta state; the result is whatever
        // onSingleTapUp yields after the hooks, a Boolean in the caption tests.
        return fw.callMethod(v, "onSingleTapUp", MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void loadsFromInitListAndInstallsEachHookOnce() throws Throwable {
        // setUp already ran startScope, so these extra starts check that a second system_server
        // and launcher start neither loads the module again nor installs a hook twice; each log
        // line and each hookCount stays at 1.
        fw.startSystemServer();
        fw.startPackage(HostFramework.LAUNCHER);
        List<String> logs = fw.logs();
        assertEquals(1, count(logs, "module loaded: process=system_server"));
        assertEquals(1, count(logs, "DecoHook installed on system_server"));
        assertEquals(1, count(logs, "CardCoverHook installed on launcher"));
        assertEquals(1, fw.hookCount(FlexibleTaskCaptionView.class.getDeclaredMethod("initCaptionView")));
        assertEquals(1, fw.hookCount(FlexibleTaskController.class
                .getDeclaredMethod("notifySystemEvent", Object.class, int.class)));
    }

    @Test
    public void captionHooksHideTheBarRemoveTheMenuAndBlockItsTaps() throws Throwable {
        FlexibleTaskCaptionView v = caption();
        // With the default switches on, init hides the bottom frame and both bottom handles and
        // detaches the menu button, while the top handle stays attached.
        assertEquals(View.GONE, v.mBottomFrame.getVisibility());
        assertEquals(View.GONE, v.mBottomHandleView.getVisibility());
        assertEquals(View.GONE, v.mBottomHandleLongView.getVisibility());
        assertNull(v.mMenuButton.getParent());
        assertNotNull(v.mTopHandle.getParent());

        // A tap inside the hot area is refused and no menu opens. Outside it the host's true comes
        // back, unless mActionFlag is 1, where the result is false.
        assertEquals(false, tap(v, 950, 50));
        assertFalse(v.mMenuOpened);
        assertEquals(true, tap(v, 100, 50));
        v.mActionFlag = 1;
        assertEquals(false, tap(v, 100, 50));

        // The applied region loses the hot area: (950, 50) is cut out and (100, 50) remains.
        fw.callMethod(v, "updateTouchableRegion", new Region(0, 0, 1000, 100));
        assertFalse(v.mAppliedTouchableRegion.contains(950, 50));
        assertTrue(v.mAppliedTouchableRegion.contains(100, 50));

        FlexibleTaskController c = new FlexibleTaskController();
        c.mMenuShowing = true;
        // Event 1001 is dropped before the host records it, so mLastEvent keeps its initial -1 and
        // a showing menu is closed; another code such as 7 reaches the host and is recorded.
        fw.callMethod(c, "notifySystemEvent", "caption", 1001);
        assertEquals(-1, c.mLastEvent);
        assertFalse(c.mMenuShowing);
        fw.callMethod(c, "notifySystemEvent", "caption", 7);
        assertEquals(7, c.mLastEvent);
    }

    @Test
    public void withTheSwitchesOffTheHostBehaviourStays() throws Throwable {
        // commit, not apply, so the values are written synchronously before caption() runs init.
        ModulePrefs.get(app()).edit().putBoolean("hide_bottom_bar", false)
                .putBoolean("hide_three_dot_menu", false).commit();
        FlexibleTaskCaptionView v = caption();
        // Every hooked path now gives the host result: the bar is visible, the menu button stays,
        // a hot-area tap opens the menu, the region keeps (950, 50) and event 1001 sets
        // mMenuShowing.
        assertEquals(View.VISIBLE, v.mBottomFrame.getVisibility());
        assertNotNull(v.mMenuButton.getParent());
        assertEquals(true, tap(v, 950, 50));
        assertTrue(v.mMenuOpened);
        fw.callMethod(v, "updateTouchableRegion", new Region(0, 0, 1000, 100));
        assertTrue(v.mAppliedTouchableRegion.contains(950, 50));
        FlexibleTaskController c = new FlexibleTaskController();
        fw.callMethod(c, "notifySystemEvent", "caption", 1001);
        assertTrue(c.mMenuShowing);
    }

    private static Intent lastPush() {
        // Newest broadcast recorded by the shadow application; with none recorded, get(-1) throws
        // IndexOutOfBoundsException.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static String lastLine(List<String> logs, String part) {
        // Scans every log line, so the newest match wins; returns null when no line contains part.
        String last = null;
        for (String l : logs) if (l.contains(part)) last = l;
        return last;
    }

    @Test
    public void trustedPushIsStoredAndRestoredAtTheNextStart() throws Throwable {
        // File in the framework's system data dir where accepted pushes are written; it must not
        // exist until one is accepted.
        File store = new File(HostFramework.giveSystemDataDir(), "files/floatdeco_settings.txt");
        int appUid = app().getApplicationInfo().uid;
        // Sent without sharing its identity, the receiver gets no uid: refused.
        Intent plain = new Intent(DecoStore.ACTION_PUSH).putExtra("hide_three_dot_menu", false);
        // sendBroadcast only records the intent. deliverBroadcast hands it to the receiver with a
        // uid and package, and the receiver reports uid=-1 because no identity came with it.
        app().sendBroadcast(plain);
        HostFramework.deliverBroadcast(plain, appUid, ModulePrefs.PKG);
        assertTrue(lastLine(fw.logs(), "rejected foreign push").endsWith("uid=-1"));
        assertFalse(store.exists());
        // Cleared so lastPush below returns the settings screen's broadcast, not this plain one.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        // Switching off three-dot hiding on the settings screen pushes it.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CompoundButton) screen.findViewById(R.id.switch_three_dot)).setChecked(false);
        // Delivered with the app's own uid and package: the log ends in written=true and the file
        // holds the new line.
        Intent push = lastPush();
        HostFramework.deliverBroadcast(push, appUid, ModulePrefs.PKG);
        assertTrue(lastLine(fw.logs(), "pushed").endsWith("written=true"));
        String stored = new String(Files.readAllBytes(store.toPath()), "UTF-8");
        assertTrue(stored.contains("hide_three_dot_menu=false\n"));
        long written = store.lastModified();
        // Backdated by 5000 ms so a rewrite would move lastModified. Delivering the same push
        // again logs written=false and leaves the time as it was, so unchanged settings are not
        // rewritten.
        store.setLastModified(written - 5000);

        HostFramework.deliverBroadcast(push, appUid, ModulePrefs.PKG);
        assertTrue(lastLine(fw.logs(), "pushed").endsWith("written=false"));
        assertEquals(written - 5000, store.lastModified());

        // Another app that shares its identity sends the same push: refused.
        Intent forged = new Intent(push).putExtra("hide_bottom_bar", false);
        HostFramework.deliverBroadcast(forged, 12345, "org.evil");
        assertTrue(lastLine(fw.logs(), "rejected foreign push").endsWith("uid=12345"));
        assertEquals(stored, new String(Files.readAllBytes(store.toPath()), "UTF-8"));

        // The next start restores the stored settings: three-dot hiding is off, so event 1001 passes.
        HostFramework next = start();
        assertEquals(1, count(next.logs(), "restored 8 keys"));
        FlexibleTaskController c = new FlexibleTaskController();
        next.callMethod(c, "notifySystemEvent", "caption", 1001);
        assertTrue(c.mMenuShowing);
    }

    @Test
    public void carveSkipsTooLargeAndEmptyResults() throws Throwable {
        FlexibleTaskCaptionView v = caption();
        Region whole = new Region(0, 0, 1000, 100);
        // A 400-wide hot area inside a 1000-wide region makes the carve too large, so it is
        // skipped and the region applies unchanged.
        v.mFlexibleCaptionViewRegionMgr.mHandleButtonRegion.set(0, 0, 400, 100);
        fw.callMethod(v, "updateTouchableRegion", whole);
        assertEquals(whole, v.mAppliedTouchableRegion);
        assertTrue(lastLine(fw.logs(), "skip carve").contains("too large"));

        v.mFlexibleCaptionViewRegionMgr.mHandleButtonRegion.set(900, 0, 1000, 100);
        // When the region is only the hot area, cutting it out would leave nothing, so the carve
        // is skipped as empty and the region stays.
        Region onlyHot = new Region(900, 0, 1000, 100);
        fw.callMethod(v, "updateTouchableRegion", onlyHot);
        assertEquals(onlyHot, v.mAppliedTouchableRegion);
        assertTrue(lastLine(fw.logs(), "skip carve").contains("empty"));
    }

    @Test
    public void clampHoursKeepsOnlyTheSliderSteps() throws Throwable {
        Class<?> hook = fw.moduleClass("DecoHook");
        // The slider values 0, 1, 2, 4, 8 and 12 pass through; any other value, here 3, 24 and -2,
        // becomes 1.
        int[] in = {0, 1, 2, 3, 4, 8, 12, 24, -2};
        int[] out = {0, 1, 2, 1, 4, 8, 12, 1, 1};
        for (int i = 0; i < in.length; i++) {
            assertEquals(out[i], (int) ReflectionHelpers.callStaticMethod(hook, "clampHours",
                    ReflectionHelpers.ClassParameter.from(int.class, in[i])));
        }
    }

    @Test
    public void legacyCallbacksRunInXposedOrder() throws Throwable {
        // Attaches the legacy bridge to this framework so XposedBridge hooks install there.
        XposedBridge.attach(fw, null);
        final List<String> seen = new ArrayList<>();
        XposedBridge.hookAllMethods(FlexibleTaskController.class, "notifySystemEvent", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                seen.add("before " + p.args[1]);
                // Event 1 gets a result in the before hook, so the original does not run: the call
                // returns "skipped" and mLastEvent stays -1. Event 2 is rewritten to 3 before the
                // original runs, and the original records 3.
                if ((int) p.args[1] == 1) p.setResult("skipped");
                if ((int) p.args[1] == 2) p.args[1] = 3;
            }
            @Override protected void afterHookedMethod(MethodHookParam p) {
                seen.add("after " + p.getResult());
            }
        });
        FlexibleTaskController c = new FlexibleTaskController();
        assertEquals("skipped", fw.callMethod(c, "notifySystemEvent", null, 1));
        assertEquals(-1, c.mLastEvent);
        fw.callMethod(c, "notifySystemEvent", null, 2);
        assertEquals(3, c.mLastEvent);
        // Only one after entry appears, from the second call, whose original returned null; the
        // call given a result early gets no after callback here.
        assertEquals(List.of("before 1", "before 2", "after null"), seen);

        // The original's exception reaches the caller unless the after hook clears it.
        XposedBridge.hookMethod(FlexibleCaptionView.class.getDeclaredMethod("onSingleTapUp", MotionEvent.class),
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam p) {
                        // The throwable is cleared only when thisObject is null. This instance
                        // call has v as thisObject, so the NullPointerException from the null
                        // event reaches the caller.
                        if (p.hasThrowable() && p.thisObject == null) {
                            p.setThrowable(null);
                            p.setResult("recovered");
                        }
                    }
                });
        FlexibleCaptionView v = new FlexibleCaptionView(system());
        try {
            fw.callMethod(v, "onSingleTapUp", (Object) null);
            fail();
        } catch (NullPointerException expected) {
        }

        final List<Object> made = new ArrayList<>();
        // For a constructor, the after hook's result is the new object, so made must hold exactly
        // the instance fw.call returned.
        XposedBridge.hookAllConstructors(FlexibleTaskController.class, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                made.add(p.getResult());
            }
        });
        Object created = fw.call(null, FlexibleTaskController.class.getDeclaredConstructor());
        assertEquals(List.of(created), made);
    }
}
