// Stand-in for the launcher's recents card view of that name (a host these machines lack): only
// what floatdeco's hooks touch, with the host's plain behaviour.
package com.android.quickstep.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class OplusTaskThumbnailViewImpl extends TaskThumbnailView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OplusTaskThumbnailViewImpl(Context context) {
        super(context);
    }

    /** Draws the thumbnail through the shader where its matrix puts it, with rounded corners. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmapShader == null) return;
        Matrix m = new Matrix();
        mBitmapShader.getLocalMatrix(m);
        RectF drawn = new RectF(0, 0, mThumbnailData.thumbnail.getWidth(), mThumbnailData.thumbnail.getHeight());
        m.mapRect(drawn);
        if (!drawn.intersect(0, 0, getWidth(), getHeight())) return;
        mPaint.setShader(mBitmapShader);
        canvas.drawRoundRect(drawn, mCurrentCornerRadius, mCurrentCornerRadius, mPaint);
    }
}
