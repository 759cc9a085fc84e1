// Stand-in for the launcher's recents card view of that name (a host these machines lack): only
// what floatdeco's hooks touch, with the host's plain behaviour. Its own call of the hooked
// updateThumbnailMatrix goes through the framework stand-in, as it would on a device.
package com.android.quickstep.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import framework.HostFramework;

public class TaskThumbnailView extends View {

    public static class ThumbnailData {
        public Bitmap thumbnail;
        public int windowingMode;
        public int flexibleWindowMode;
    }

    public static class FullscreenParams {
        public float mScale = 1f;
        public final RectF mCurrentDrawnInsets = new RectF();
        public float mCurrentDrawnCornerRadius;
    }

    public static class TaskKey {
        public int id;
        public Intent baseIntent;
        public ComponentName sourceComponent;
    }

    public static class Task {
        public final TaskKey key = new TaskKey();
    }

    public BitmapShader mBitmapShader;
    public ThumbnailData mThumbnailData;
    public final FullscreenParams mFullscreenParams = new FullscreenParams();
    public Task mTask;
    public float mCurrentCornerRadius;

    public TaskThumbnailView(Context context) {
        super(context);
    }

    /** Binds a task and its thumbnail, then fits the thumbnail into the card. */
    public void bind(Task task, ThumbnailData data) {
        mTask = task;
        mThumbnailData = data;
        mBitmapShader = new BitmapShader(data.thumbnail, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        HostFramework.invoke(this, "updateThumbnailMatrix");
        invalidate();
    }

    /** The host's own fit: the thumbnail's width fills the card, top aligned. */
    public void updateThumbnailMatrix() {
        if (mBitmapShader == null || getMeasuredWidth() <= 0) return;
        float scale = (float) getMeasuredWidth() / mThumbnailData.thumbnail.getWidth();
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        mBitmapShader.setLocalMatrix(m);
        mFullscreenParams.mScale = scale;
    }
}
