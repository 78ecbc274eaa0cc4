/*
 * A TextureView that, once it has an aspect ratio, measures itself to the largest size of that
 * ratio that fits the space its parent offers; without a ratio it takes the full offered size.
 */
package com.renvoro.enterprise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class CameraView extends TextureView {
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public CameraView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
    }

    /**
     * Zero for either side clears the ratio, and requestLayout makes onMeasure run again with the
     * new values.
     */
    public void setAspectRatio(int ratioWidth, int ratioHeight) {
        if (ratioWidth < 0 || ratioHeight < 0)
            throw new IllegalArgumentException("Size cannot be negative.");

        mRatioWidth = ratioWidth;
        mRatioHeight = ratioHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // With 1080 by 1920 offered and a 4:3 ratio, full height would need 2560 px of width,
            // so the width stays 1080 and the height becomes 810; integer division drops any
            // fraction.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }
}
