/*
 * Fills its bounds with two triangles of different colors, split along the diagonal from the
 * bottom-left corner to the top-right corner. onBoundsChange rebuilds both triangle paths each
 * time the bounds change. draw then fills them with one shared Paint, switching its color between
 * the two fills. The paths exist only after onBoundsChange has run, so bounds must be set before
 * the first draw.
 */
package com.renvoro.enterprise.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class DiagonalDrawable extends Drawable {
    /**
     * Shared by both fills; its color is reset before each path is drawn.
     */
    private Paint mPaint;

    private int mLeftColor;
    private int mRightColor;

    private Path mLeftPath;
    private Path mRightPath;

    public DiagonalDrawable(int leftColor, int rightColor) {
        mLeftColor = leftColor;
        mRightColor = rightColor;
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The left triangle is filled first and the right one second, so where they meet along the
        // diagonal the right color is painted last.
        mPaint.setColor(mLeftColor);
        canvas.drawPath(mLeftPath, mPaint);

        mPaint.setColor(mRightColor);
        canvas.drawPath(mRightPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // Example for bounds (0,0)-(100,50): the left triangle is (0,0),(0,50),(100,0) and the
        // right one is (0,50),(100,50),(100,0), so together they cover the rectangle and share the
        // diagonal edge.
        mLeftPath = new Path();
        mLeftPath.moveTo(0, 0);
        mLeftPath.lineTo(0, bounds.bottom);
        mLeftPath.lineTo(bounds.right, bounds.top);
        mLeftPath.close();

        mRightPath = new Path();
        mRightPath.moveTo(0, bounds.bottom);
        mRightPath.lineTo(bounds.right, bounds.bottom);
        mRightPath.lineTo(bounds.right, 0);
        mRightPath.close();
    }
}
