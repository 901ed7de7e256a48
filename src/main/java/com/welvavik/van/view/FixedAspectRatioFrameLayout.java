/*
 * Frame layout that forces its size to a fixed width-to-height ratio. The ratio comes from an XML
 * attribute or the setters. While the ratio is 0, measuring falls back to the normal frame layout;
 * otherwise onMeasure fits the largest box of that ratio inside the offered size and measures
 * children against it exactly.
 */
package com.welvavik.van.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.welvavik.mobile.playmote.phone.R;

public class FixedAspectRatioFrameLayout extends FrameLayout {

    /**
     * Width divided by height; 0 disables the fixed ratio.
     */
    private double mAspectRatio = 0;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout, defStyle, 0);

        mAspectRatio = a.getFloat(R.styleable.FixedAspectRatioFrameLayout_aspectRatio, 0f);
        a.recycle();
    }

    public void setAspectRatio(double ratio) {
        mAspectRatio = ratio;
    }

    public void setAspectRatio(int width, int height) {
        // The cast avoids integer division, so 16 and 9 give about 1.78 rather than 1.
        setAspectRatio((double)width / height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mAspectRatio == 0)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {

            // Only the sizes are used here, not the measure modes.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Scrollable parents can pass a size of 0 for one side, which is then derived from the
            // other; with both 0 there is nothing to derive from.
            if(width == 0 && height == 0)
                throw new IllegalArgumentException(
                    "Both width and height cannot be zero -- watch out for scrollable containers");

            final int paddingWidth = getPaddingLeft() + getPaddingRight();
            final int paddingHeight = getPaddingTop() + getPaddingBottom();
            width -= paddingWidth;
            height -= paddingHeight;
            // Keeps whichever side limits the box and derives the other, rounding to the nearest
            // pixel. Example: ratio 2 and a 500x200 content box give 400x200, while 300x200 gives
            // 300x150.
            if (height > 0 && (width <= 0 || width > height * mAspectRatio))
                width = (int) (height * mAspectRatio + 0.5);
            else
                height = (int) (width / mAspectRatio + 0.5);
            width += paddingWidth;
            height += paddingHeight;

            // Exact specs make this layout and its children measure to the computed size, padding
            // included.
            final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
