/*
 * Checks ContentValuesBuilder's handling of null. With setIgnoreNullValue(true), null String and
 * Integer values are left out while a non-null Long is stored. By default, a null value is stored
 * as a present key whose value is null.
 */
package com.welvavik.metadata.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentValuesBuilderTest {
    @Test
    public void ignoreNullDecidesWhetherNullIsStored() {
        ContentValues ignored = new ContentValuesBuilder().setIgnoreNullValue(true)
                .put("title", (String) null).put("year", (Integer) null).put("id", 7L).build();
        assertFalse(ignored.containsKey("title"));
        assertFalse(ignored.containsKey("year"));
        assertEquals(Long.valueOf(7), ignored.getAsLong("id"));

        ContentValues kept = new ContentValuesBuilder().put("title", (String) null).build();
        assertTrue(kept.containsKey("title"));
        assertNull(kept.get("title"));
    }
}
