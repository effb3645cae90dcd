/*
 * Keeps the frame square by passing one measure spec for both sides: the width spec on tablets, as
 * DeviceUtils.isTablet reports, and the height spec on other devices.
 */
package com.torrilor.hairapp.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talvatia.activity.DeviceUtils;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (DeviceUtils.isTablet(getContext())) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }
}
