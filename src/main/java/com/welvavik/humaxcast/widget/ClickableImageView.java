/*
 * Shrinking is done with padding: each drawable-state change checks for the pressed state and sets
 * equal padding on opposite sides from the view size and mScaleFactor, or zero padding otherwise.
 */
package com.welvavik.humaxcast.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welvavik.mobile.playmote.phone.R;

/**
 * Clickable image view that shrinks its content by a scale factor while pressed.
 */

public class ClickableImageView extends ImageView {
    private float mScaleFactor = 0.8f;

    public ClickableImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public ClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ClickableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ClickableImageView, defStyle, 0);

        // The scale attribute defaults to 0.8.
        mScaleFactor = a.getFloat(
                R.styleable.ClickableImageView_scaleFactor,
                mScaleFactor);

        a.recycle();

        // Lets the view take the pressed state on touch even without a click listener, which
        // drawableStateChanged depends on.
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = false;
        final int[] drawableState = getDrawableState();
        for (int i : drawableState) {
            if (i == android.R.attr.state_pressed)
                pressed = true;
        }
        int imgwidth = getWidth();
        int imgheight = getHeight();
        // Before layout the size is zero, so the padding is left alone until the view has been
        // measured.
        if (imgwidth > 0 && imgheight > 0) {
            int hpadding = 0;
            int vpadding = 0;
            if (pressed) {
                // Example at 0.8 for a 100 by 60 view: hpadding (100-80)/2 = 10 and vpadding
                // (60-48)/2 = 6, which leaves the image 80 by 48.
                hpadding = (imgwidth - (int) (imgwidth * mScaleFactor)) / 2;
                vpadding = (imgheight - (int) (imgheight * mScaleFactor)) / 2;
            }
            // Replaces any padding set in layout or code on every state change.
            setPadding(hpadding, vpadding, hpadding, vpadding);
            invalidate();
        }
    }
}
