/*
 * Tests the module's system_server hooks on the host's lively float windows: the forced default
 * run on the first drag to dock, a configurable run-time limit, a higher count of lively windows,
 * and the mark left when a task slides up to the icon page. setUp resets the host controller
 * singleton and starts a fresh framework. settings() commits preferences and then initialises a
 * caption so the hooks pick the new values up. Host methods, including the timeout check, run
 * through the framework so the hooks apply, and the main looper's queue shows what the check posts
 * next.
 */
package io.github.cynetor.floatdeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.android.server.wm.FlexiblePointerHandler;
import com.android.server.wm.FlexibleTaskCaptionView;
import com.android.server.wm.FloatHandleController;
import com.android.server.wm.FloatHandleController.FloatHandleInfo;
import com.android.server.wm.floathandle.LivelyDefaultStatePolicy;
import com.android.server.wm.floathandle.LivelyFloatHandleViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import framework.HostFramework;

@RunWith(RobolectricTestRunner.class)
public class LivelyHooksTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;
    private HostFramework fw;
    private FloatHandleController controller;

    @Before
    public void setUp() throws Exception {
        // The controller is fetched after the reset, so the lists checked below belong to the
        // instance in use from here on.
        FloatHandleController.reset();
        controller = FloatHandleController.getInstance();
        fw = DecoModuleTest.start();
    }

    /** The app saves the settings; system_server reads them from ConfigProvider at a caption's init. */
    private void settings(SharedPreferences.Editor edits) throws Throwable {
        // Commit, then initialise a caption: the hooks read settings at initCaptionView and keep
        // the old values without this step. Idling the main looper lets work posted during that
        // read finish before the test goes on.
        edits.commit();
        fw.callMethod(new FlexibleTaskCaptionView(DecoModuleTest.system()), "initCaptionView");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences.Editor edit() {
        return ModulePrefs.get(DecoModuleTest.app()).edit();
    }

    @Test
    public void firstDragToDockForcesTheDefaultRun() throws Throwable {
        LivelyDefaultStatePolicy policy = new LivelyDefaultStatePolicy();
        // With the defaults, task 5 is forced into the default run. With first_drag_to_dock off,
        // the host's false comes back, and a task already in mDefaultRunTasks gets true either
        // way.
        assertEquals(true, fw.callMethod(policy, "needDefaultRun", 5));
        settings(edit().putBoolean("first_drag_to_dock", false));
        assertEquals(false, fw.callMethod(policy, "needDefaultRun", 5));
        policy.mDefaultRunTasks.add(5);
        assertEquals(true, fw.callMethod(policy, "needDefaultRun", 5));
    }

    /**
     * Builds a manager whose running infos are keyed 1, 2, … in argument order, each started ageMs
     * before now; a negative age stores -1 as the start time. Ids restart at 1 on every call,
     * which is why mExited can hold 1 twice.
     */
    private LivelyFloatHandleViewManager running(long... ageMs) {
        LivelyFloatHandleViewManager manager = new LivelyFloatHandleViewManager();
        LivelyFloatHandleViewManager.TimeOutPolicy policy = manager.mTimeOutPolicy;
        long now = System.currentTimeMillis();
        for (int i = 0; i < ageMs.length; i++) {
            policy.mRunningInfos.put(i + 1, new FloatHandleInfo(1, i + 1,
                    ageMs[i] < 0 ? -1L : now - ageMs[i]));
        }
        return manager;
    }

    private void check(LivelyFloatHandleViewManager manager) throws Throwable {
        // Runs the policy's timeout check body, lambda$new$0, through the framework so its hooks
        // fire.
        Method lambda = LivelyFloatHandleViewManager.TimeOutPolicy.class.getDeclaredMethod("lambda$new$0");
        fw.call(manager.mTimeOutPolicy, lambda);
    }

    private static long nextCheckIn() {
        // Delay in milliseconds from now to the next task on the main looper, which is when the
        // re-posted check would run.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void runTimeLimitExitsExpiredLivelyWindows() throws Throwable {
        settings(edit().putInt("lively_run_hours", 2));
        // With a 2 h limit, task 1 at 3 h is over the limit and exits, while tasks 2 (1.5 h) and 3
        // (0.5 h) stay.
        LivelyFloatHandleViewManager manager = running(3 * HOUR, 3 * HOUR / 2, HOUR / 2);
        check(manager);
        assertEquals(List.of(1), controller.mExited);
        assertEquals(List.of(2, 3), new ArrayList<>(manager.mTimeOutPolicy.mRunningInfos.keySet()));
        // Re-posted for the soonest one: started 1.5 h ago, due in half an hour.
        assertTrue(manager.mHandler.hasCallbacks(manager.mTimeOutPolicy.mCheckTimeout));
        long due = nextCheckIn();
        // The soonest remaining task is due in 2 h − 1.5 h = 0.5 h; the 5 s margin covers the time
        // passed since the infos were built.
        assertTrue(String.valueOf(due), due <= HOUR / 2 && due > HOUR / 2 - 5000);

        settings(edit().putInt("lively_run_hours", 0));
        // A limit of 0 means no limit: a 30 h window is kept and no check is posted again.
        manager = running(30 * HOUR);
        check(manager);
        assertEquals(List.of(1), controller.mExited);
        assertFalse(manager.mHandler.hasCallbacks(manager.mTimeOutPolicy.mCheckTimeout));

        // One hour leaves the host's own check (its limit is one hour) alone.
        settings(edit().putInt("lively_run_hours", 1));
        check(running(3 * HOUR / 2, HOUR / 2));
        // The host check exits task 1 (1.5 h), which appends a second 1.
        assertEquals(List.of(1, 1), controller.mExited);
    }

    @Test
    public void anUnreadableStartTimeLeavesTheHostCheck() throws Throwable {
        settings(edit().putInt("lively_run_hours", 12));
        // Because task 1's start time is unreadable, the 12 h limit is applied to no task, so task
        // 2 at 3 h exits as well.
        check(running(-1, 3 * HOUR));
        // The host's one-hour limit ran, not the 12 hours.
        assertEquals(List.of(1, 2), controller.mExited);
    }

    /** Lively windows come one by one through the host's add path. */
    private void addLively(int count) throws Throwable {
        for (int i = 0; i < count; i++) {
            // Ids follow the list size (100, 101, …), so each added window gets a new id; every
            // start time is 0.
            int taskId = 100 + controller.mFloatHandleInfoList.size();
            fw.callMethod(controller, "updateInfoMapForAdd", new FloatHandleInfo(1, taskId, 0L));
        }
    }

    private List<Integer> staticTasks() {
        List<Integer> out = new ArrayList<>();
        // Here type 0 marks a static window.
        for (FloatHandleInfo i : controller.mFloatHandleInfoList) if (i.type == 0) out.add(i.mTaskId);
        return out;
    }

    @Test
    public void countUnlockRaisesTheLimitToTwelve() throws Throwable {
        addLively(10);
        // At ten lively windows the host check demotes nothing.
        fw.callMethod(controller, "checkLivelySizeMaybeChangeToStatic", true);
        assertTrue(staticTasks().isEmpty());
        // The 11th and 12th stay lively; the 13th is added static.
        addLively(3);
        // Thirteen adds in total: ids 100–111 stay lively, and 112 is added static, which is
        // logged once.
        assertEquals(12, controller.getLivelySize());
        assertEquals(List.of(112), staticTasks());
        assertEquals(1, DecoModuleTest.count(fw.logs(), "add new window as static"));

        // At twelve, the host's check demotes the second window.
        fw.callMethod(controller, "checkLivelySizeMaybeChangeToStatic", true);
        assertEquals(List.of(101, 112), staticTasks());
    }

    @Test
    public void withTheCountUnlockOffTheHostLimitStays() throws Throwable {
        // With the count unlock off, 100 and 101 of the four adds end up static, and the lively
        // count sits at the host's MAX_LIVELY.
        settings(edit().putBoolean("lively_unlock_count", false));
        addLively(4);
        assertEquals(List.of(100, 101), staticTasks());
        assertEquals(FloatHandleController.MAX_LIVELY, controller.getLivelySize());
    }

    private boolean isMarked(int taskId) throws Exception {
        return ReflectionHelpers.callStaticMethod(fw.moduleClass("IconTaskMarks"), "isMarked",
                ClassParameter.from(int.class, taskId));
    }

    @Test
    public void slideUpToIconPageMarksTheTask() throws Throwable {
        FlexiblePointerHandler handler = new FlexiblePointerHandler();
        handler.mTask = new FlexiblePointerHandler.HandledTask(42);
        // Sliding up with the first argument true records task 42 as exited and marks it; the mark
        // is kept in a system property as "taskId,time".
        fw.callMethod(handler, "slideUpAndExitMini", true, 0);
        assertEquals(42, handler.mExitedTaskId);
        assertTrue(isMarked(42));
        assertFalse(isMarked(7));
        assertTrue(SystemProperties.get("sys.floatdeco.icon_task").startsWith("42,"));
    }

    @Test
    public void activeMarkLastsThirtyMinutes() throws Exception {
        Class<?> marks = fw.moduleClass("IconTaskMarks");
        // 30 minutes. A mark written 2 s less than that ago is active, one written 2 s more ago
        // has expired, and one with no task id gives -1.
        long ttl = 30 * 60 * 1000L;
        SystemProperties.set("sys.floatdeco.icon_task", "42," + (System.currentTimeMillis() - ttl + 2000));
        assertEquals(42, (int) ReflectionHelpers.callStaticMethod(marks, "activeTaskId"));
        SystemProperties.set("sys.floatdeco.icon_task", "42," + (System.currentTimeMillis() - ttl - 2000));
        assertEquals(-1, (int) ReflectionHelpers.callStaticMethod(marks, "activeTaskId"));
        SystemProperties.set("sys.floatdeco.icon_task", ",5");
        assertEquals(-1, (int) ReflectionHelpers.callStaticMethod(marks, "activeTaskId"));
    }
}
