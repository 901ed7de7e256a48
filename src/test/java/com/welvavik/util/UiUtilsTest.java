package com.welvavik.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {
    @Test
    public void scaleColorStopsEachChannelAt255() {
        assertEquals(Color.argb(255, 255, 150, 75),
                UiUtils.scaleColor(Color.argb(255, 200, 100, 50), 1.5f, false));
        assertEquals(Color.WHITE, UiUtils.scaleColor(Color.WHITE, 1.2f, true));
    }
}
