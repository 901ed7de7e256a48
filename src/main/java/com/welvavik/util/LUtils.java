package com.welvavik.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

/**
 * Lollipop-only window features, doing nothing on older versions. The status bar colour is also an
 * animatable property ("statusBarColor").
 */
public class LUtils {

    private final Activity mActivity;

    private LUtils(Activity activity) {
        mActivity = activity;
    }

    public static LUtils getInstance(Activity activity) {
        return new LUtils(activity);
    }

    public static boolean hasL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(int color) {
        if (hasL()) {
            mActivity.getWindow().setStatusBarColor(color);
        }
    }
}
