// Stand-in for ColorOS's system_server class of that name (a host these machines lack): only what
// floatdeco's hooks touch, with the host's plain behaviour. Calls between its own members go
// through the framework stand-in, as they would reach hooked members on a device.
package com.android.server.wm;

import java.util.ArrayList;
import java.util.List;

import framework.HostFramework;

public class FloatHandleController {

    /** The host's own limit of lively (running) windows. */
    public static final int MAX_LIVELY = 2;
    public static final int TYPE_STATIC = 0;
    public static final int TYPE_LIVELY = 1;

    public static class FloatHandleInfo {
        public int type;
        public int mTaskId;
        public long mStartTime;

        public FloatHandleInfo(int type, int taskId, long startTime) {
            this.type = type;
            mTaskId = taskId;
            mStartTime = startTime;
        }
    }

    private static FloatHandleController sInstance;

    public final List<FloatHandleInfo> mFloatHandleInfoList = new ArrayList<>();
    public final List<Integer> mExited = new ArrayList<>();

    public static synchronized FloatHandleController getInstance() {
        if (sInstance == null) sInstance = new FloatHandleController();
        return sInstance;
    }

    public static synchronized void reset() {
        sInstance = null;
    }

    public void exitLively(int taskId) {
        mExited.add(taskId);
        mFloatHandleInfoList.removeIf(i -> i.mTaskId == taskId);
    }

    public int getLivelySize() {
        int n = 0;
        for (FloatHandleInfo i : mFloatHandleInfoList) if (i.type == TYPE_LIVELY) n++;
        return n;
    }

    /** Over the host's limit, the oldest lively window turns static. */
    public void checkLivelySizeMaybeChangeToStatic(boolean animate) {
        if (getLivelySize() <= MAX_LIVELY) return;
        for (FloatHandleInfo i : mFloatHandleInfoList) {
            if (i.type == TYPE_LIVELY) {
                HostFramework.invoke(this, "changeToStatic", i, animate);
                return;
            }
        }
    }

    public int changeToStatic(FloatHandleInfo info, boolean animate) {
        if (info.type == TYPE_STATIC) return 0;
        info.type = TYPE_STATIC;
        return 1;
    }

    /** Adds a window; a lively one at the host's limit first demotes the oldest lively one. */
    public void updateInfoMapForAdd(FloatHandleInfo info) {
        if (info.type == TYPE_LIVELY && getLivelySize() >= MAX_LIVELY) {
            for (FloatHandleInfo i : mFloatHandleInfoList) {
                if (i.type == TYPE_LIVELY) {
                    HostFramework.invoke(this, "changeToStatic", i, false);
                    break;
                }
            }
        }
        mFloatHandleInfoList.add(info);
    }
}
