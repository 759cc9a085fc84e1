// Stand-in for ColorOS's system_server class of that name (a host these machines lack): only what
// floatdeco's hooks touch, with the host's plain behaviour.
package com.android.server.wm;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FlexibleTaskCaptionView extends FlexibleCaptionView {

    public View mBottomFrame;
    public View mBottomHandleView;
    public View mBottomHandleLongView;
    /** The top bar's handle and three-dot menu button. */
    public View mTopHandle;
    public ImageView mMenuButton;

    public FlexibleTaskCaptionView(Context context) {
        super(context);
    }

    /** Builds the caption: a top bar with the handle and the menu button, and the bottom bar. */
    public void initCaptionView() {
        Context c = getContext();
        LinearLayout top = new LinearLayout(c);
        mTopHandle = new View(c);
        mTopHandle.setContentDescription("handle");
        top.addView(mTopHandle);
        mMenuButton = new ImageView(c);
        mMenuButton.setContentDescription("More options");
        mMenuButton.setClickable(true);
        top.addView(mMenuButton);
        addView(top);

        FrameLayout bottom = new FrameLayout(c);
        mBottomHandleView = new View(c);
        mBottomHandleLongView = new View(c);
        bottom.addView(mBottomHandleView);
        bottom.addView(mBottomHandleLongView);
        mBottomFrame = bottom;
        addView(bottom);
    }
}
