// Stand-in for ColorOS's system_server class of that name (a host these machines lack): only what
// floatdeco's hooks touch, with the host's plain behaviour.
package com.android.server.wm;

public class FlexibleTaskController {

    /** Event 1001 shows the caption's flexible menu. */
    public static final int EVENT_SHOW_MENU = 1001;

    public int mLastEvent = -1;
    public boolean mMenuShowing;

    public void notifySystemEvent(Object source, int event) {
        mLastEvent = event;
        if (event == EVENT_SHOW_MENU) setFlexibleMenuShowing(true);
    }

    public void setFlexibleMenuShowing(boolean showing) {
        mMenuShowing = showing;
    }
}
