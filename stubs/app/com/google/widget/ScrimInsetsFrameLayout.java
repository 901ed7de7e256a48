// Stand-in for the outside widget com.google.widget.ScrimInsetsFrameLayout: a FrameLayout that
// hands the window's system-window insets to a callback.
package com.google.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private OnInsetsCallback mOnInsetsCallback;

    public interface OnInsetsCallback {
        void onInsetsChanged(Rect insets);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        mOnInsetsCallback = callback;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (mOnInsetsCallback != null) {
            mOnInsetsCallback.onInsetsChanged(new Rect(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()));
        }
        return super.onApplyWindowInsets(insets);
    }
}
