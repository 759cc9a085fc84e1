// Stand-in for ColorOS's system_server class of that name (a host these machines lack): only what
// floatdeco's hooks touch, with the host's plain behaviour.
package com.android.server.wm;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FlexibleCaptionView extends FrameLayout {

    /** Keeps the caption's hot regions. */
    public static class RegionMgr {
        public final Rect mHandleButtonRegion = new Rect();
    }

    public int mActionFlag;
    public final RegionMgr mFlexibleCaptionViewRegionMgr = new RegionMgr();
    public boolean mMiniZoom;
    /** What the host did: the menu it opened, the touchable region it applied. */
    public boolean mMenuOpened;
    public Region mAppliedTouchableRegion;

    public FlexibleCaptionView(Context context) {
        super(context);
    }

    /** A tap on the handle button's region opens the caption menu. */
    public boolean onSingleTapUp(MotionEvent e) {
        mMenuOpened = mFlexibleCaptionViewRegionMgr.mHandleButtonRegion.contains((int) e.getX(), (int) e.getY());
        return true;
    }

    public void updateTouchableRegion(Region region) {
        mAppliedTouchableRegion = new Region(region);
    }

    public boolean isMiniZoomState() {
        return mMiniZoom;
    }
}
