package com.welvavik.mobile.playmote.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyScreenLayoutInflatesInTheAppTheme() {
        Application app = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(app, app.getApplicationInfo().theme));
        // device_list_item_layout, fragment_dpad and the two detail screens join once their
        // view classes (DeviceFinderActivity, CircleDpad, the detail stand-ins) compile
        int[] layouts = {
                R.layout.activity_startup, R.layout.activity_device_finder,
                R.layout.device_list_separator_layout,
                R.layout.wifi_changer_layout, R.layout.activity_remote,
                R.layout.layout_privacy_listening_dialog, R.layout.layout_keyboard_dialog,
                R.layout.fragment_media_controls,
                R.layout.fragment_color_keys, R.layout.layout_navdrawer_item,
                R.layout.activity_apps, R.layout.activity_settings, R.layout.fragment_setting,
                R.layout.layout_change_dialog, R.layout.layout_license_dialog,
                R.layout.layout_license_item, R.layout.activity_ard_mediathek,
                R.layout.activity_video_ciety, R.layout.layout_spinner_item,
                R.layout.layout_spinner_dropdown_item, R.layout.fragment_contents,
                R.layout.layout_contents_stacked_item, R.layout.layout_contents_fixed_item,
                R.layout.fragment_video_content_detail, R.layout.fragment_ard_content_detail,
        };
        for (int layout : layouts) {
            assertNotNull(app.getResources().getResourceEntryName(layout),
                    inflater.inflate(layout, null));
        }
    }

    /** The views read their attributes by number; the generated order must give those numbers. */
    @Test
    public void styleableIndexesAreTheOnesTheViewsRead() {
        // DiagonalView: 0 reverse, 1 shared colour, 2 upside, 3 downside
        assertArrayEquals(new int[] {0, 1, 2, 3}, new int[] {
                R.styleable.DiagonalView_reverse, R.styleable.DiagonalView_diagonalColor,
                R.styleable.DiagonalView_upsideColor, R.styleable.DiagonalView_downsideColor});
        // ClickableImageView: 0 scale factor
        assertArrayEquals(new int[] {0}, new int[] {R.styleable.ClickableImageView_scaleFactor});
        // CircleDpad and GestureDpad: 0..4 pressed images, 5 touch-pad toggle, 6 and 7 radii
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, new int[] {
                R.styleable.CircleDpad_upPressed, R.styleable.CircleDpad_downPressed,
                R.styleable.CircleDpad_leftPressed, R.styleable.CircleDpad_rightPressed,
                R.styleable.CircleDpad_centerPressed, R.styleable.CircleDpad_touchpadToggle,
                R.styleable.CircleDpad_radiusPercentFourWay, R.styleable.CircleDpad_radiusPercentCenter});
        // GroupedFlowView: 0 title, 1 more
        assertArrayEquals(new int[] {0, 1}, new int[] {
                R.styleable.GroupedFlowView_groupTitle, R.styleable.GroupedFlowView_groupMore});
    }
}
