// Stand-in for ColorOS's system_server class of that name (a host these machines lack): only what
// floatdeco's hooks touch, with the host's plain behaviour.
package com.android.server.wm.floathandle;

import android.os.Handler;
import android.os.Looper;

import com.android.server.wm.FloatHandleController;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LivelyFloatHandleViewManager {

    /** The host's own run-time limit of a lively window. */
    public static final long HOST_TIMEOUT_MS = 3600_000L;

    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public final TimeOutPolicy mTimeOutPolicy = new TimeOutPolicy();

    public class TimeOutPolicy {
        public final Map<Integer, FloatHandleController.FloatHandleInfo> mRunningInfos = new LinkedHashMap<>();
        /** Exits the lively windows past the host's limit and re-posts itself for the soonest one. */
        public Runnable mCheckTimeout;

        public TimeOutPolicy() {
            mCheckTimeout = () -> {
                long now = System.currentTimeMillis();
                long next = -1;
                Iterator<FloatHandleController.FloatHandleInfo> it = mRunningInfos.values().iterator();
                while (it.hasNext()) {
                    FloatHandleController.FloatHandleInfo info = it.next();
                    long left = HOST_TIMEOUT_MS - (now - info.mStartTime);
                    if (left <= 0) {
                        it.remove();
                        FloatHandleController.getInstance().exitLively(info.mTaskId);
                    } else if (next < 0 || left < next) {
                        next = left;
                    }
                }
                mHandler.removeCallbacks(mCheckTimeout);
                if (next > 0) mHandler.postDelayed(mCheckTimeout, next);
            };
        }
    }
}
