// Stand-in for ColorOS's system_server class of that name (a host these machines lack): only what
// floatdeco's hooks touch, with the host's plain behaviour.
package com.android.server.wm;

public class FlexiblePointerHandler {

    /** The handled task (the host's Task), with only its id. */
    public static class HandledTask {
        public final int mTaskId;

        public HandledTask(int taskId) {
            mTaskId = taskId;
        }
    }

    public HandledTask mTask;
    /** What the host did: the task it sent from the mini window to its icon page. */
    public int mExitedTaskId = -1;

    public void slideUpAndExitMini(boolean animate, int reason) {
        if (mTask != null) mExitedTaskId = mTask.mTaskId;
    }
}
