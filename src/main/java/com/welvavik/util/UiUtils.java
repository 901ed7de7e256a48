/*
 * Collects stateless screen helpers: colour channel arithmetic, status bar height, a blurred and
 * downscaled capture of an Activity's view tree, a click listener bound to an argument, duration
 * text and readers that pull string lists out of a Content object's JSON. The helpers keep no
 * state between calls.
 */
package com.welvavik.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.welvavik.metadata.Content;
import com.welvavik.mobile.playmote.phone.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class UiUtils {

    public static int setColorAlpha(int argbColor, float alpha) {
        // Alpha 0..1 maps to 0..255 by truncation, so 0.5 gives 127 and out-of-range input clamps;
        // the colour's original alpha is discarded.
        int a = Math.min(Math.max((int) (255 * alpha), 0), 255);
        int r = Color.red(argbColor);
        int g = Color.green(argbColor);
        int b = Color.blue(argbColor);

        return Color.argb(a, r, g, b);
    }

    /**
     * Channels are rounded and then clamped to 0..255. Red 200 with factor 0.5 gives 100, and a
     * factor above 1 stops a channel at 255.
     */
    public static int scaleColor(int argbColor, float factor, boolean alphaScale) {
        // With alphaScale false the alpha is copied unchanged, so only the colour channels dim or
        // brighten.
        int a = alphaScale ? Math.round(Color.alpha(argbColor) * factor) : Color.alpha(argbColor);
        int r = Math.round(Color.red(argbColor) * factor);
        int g = Math.round(Color.green(argbColor) * factor);
        int b = Math.round(Color.blue(argbColor) * factor);
        a = Math.min(Math.max(a, 0), 255);
        r = Math.min(Math.max(r, 0), 255);
        g = Math.min(Math.max(g, 0), 255);
        b = Math.min(Math.max(b, 0), 255);

        return Color.argb(a, r, g, b);
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the framework has no such dimen, and the method then
        // reports 0.
        int heightId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return heightId > 0 ? context.getResources().getDimensionPixelSize(heightId) : 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap createBlurBackground(Activity activity) {
        // Returns null below JELLY_BEAN_MR2, and every later failure also returns null, so callers
        // must handle a missing bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return null;
        }

		// Get a screen shot
        View view = activity.findViewById(android.R.id.content);
        if (view == null) {
            Log.d("cannot find view by android.R.id.content");
            return null;
        }
        // The root view covers the whole window's view tree, not just the content frame.
        view = view.getRootView();
        if (view == null) {
            Log.d("failed to get root view");
            return null;
        }
        // The drawing cache is freed only after the scaled copy has been made from it.
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();
        if (bmp == null) {
            Log.d("failed to get drawing cache");
            return null;
        }

        // Scale down
        final int DOWN_SCALING = 6;
        // Integer division by 6 shrinks the blur work: a 1080 by 1920 view becomes 180 by 320.
        bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / DOWN_SCALING, bmp.getHeight() / DOWN_SCALING, true);
        view.destroyDrawingCache();
        if (bmp == null) {
            Log.d("failed to create scaled bitmap");
            return null;
        }

        // Blur
        final RenderScript rs = RenderScript.create(activity);
        final Allocation input = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());

        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // A radius of 3 on the one-sixth bitmap covers about 18 pixels when the result is shown at
        // full screen size.
        script.setRadius(3f);
        script.setInput(input);
        script.forEach(output);

        // The blurred pixels overwrite the scaled bitmap, which is what the method returns, before
        // the RenderScript objects are destroyed.
        output.copyTo(bmp);
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();

        return bmp;
    }

    /**
     * Captures a value when the listener is created and passes it to the two-argument onClick, so
     * each view can carry its own item.
     */
    public static abstract class OnViewClickListener<T> implements View.OnClickListener {
        private T mArg;

        public OnViewClickListener(T arg) {
            mArg = arg;
        }

        @Override
        public void onClick(View v) {
            onClick(v, mArg);
        }

        public abstract void onClick(View v, T arg);
    }

    public static String stringFormatMin(Context context, long duration) {
        // Zero or negative durations give an empty string, so callers can append the result
        // unconditionally.
        if (duration <= 0) {
            return "";
        }

        // The number is printed as given: 45 yields " | 45 " followed by the suffix.
        String durationType = context.getResources().getString(R.string.duration_suffix);
        return " | " + duration + " " + durationType;
    }

    public static String stringFormatSec(Context context, long duration) {
        if (duration <= 0) {
            return "";
        }

        // Unlike stringFormatMin, the suffix here gets a trailing period.
        String durationType = context.getResources().getString(R.string.duration_suffix) + ".";
        // Example: 125 gives 2 and 5, shown as 02:05. Minutes above 99 are not cut off, so 6000
        // prints 100:00.
        int mins = (int) (duration/60);
        int secs = (int) (duration % 60);
        String strMins = (mins < 10 ? "0" + mins : mins + "") + ":";
        String strSecs = (secs < 10 ? "0" + secs : secs + "") + " " + durationType;
        return " | " + strMins + strSecs;
    }

    public static String getStringArray(Content mContent, String key) {

        if (mContent != null) {
            JSONArray json_array = mContent.toJSON().optJSONArray(key);
            if (json_array != null) {
                ArrayList<String> array = new ArrayList<>();
                for (int i=0; i<json_array.length(); ++i) {
                    // Entries for which optString falls back to null are skipped.
                    String data = json_array.optString(i, null);
                    if (data != null) {
                        array.add(data);
                    }
                }
                // If no usable entries remain, the method falls through to the empty string, the
                // same result as a missing key or null content.
                if (array.size() > 0) {
                    String[] genreString = array.toArray(new String[array.size()]);
                    String allGenreString = "";
                    // Joined with a comma and space: Drama and Comedy give "Drama, Comedy".
                    for (String genre: genreString) {
                        if (!allGenreString.isEmpty()) {
                            allGenreString += ", ";
                        }
                        allGenreString += genre;
                    }
                    return allGenreString;
                }
            }
        }
        return "";
    }

    public static Boolean isUltraViolet(Content mContent) {

        if (mContent != null) {
            JSONArray json_array = mContent.toJSON().optJSONArray("categories");
            if (json_array != null) {
                for (int i = 0; i < json_array.length(); ++i) {
                    String data = json_array.optString(i, null);
                    // The match ignores case and returns at the first hit; missing content, a
                    // missing array or no match gives false, never null.
                    if (data != null && data.equalsIgnoreCase("UltraViolet")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
