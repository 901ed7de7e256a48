/*
 * Checks how JsonPointer walks paths over a fixed JSONObject built in the constructor: numeric
 * indexes, "-" for the last array element, "." and "..", empty segments and chained get calls, and
 * that missing or malformed paths yield a value that matches no type and falls back to the default
 * given.
 */
package com.welvavik.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonPointerTest {
    private final JSONObject mJson;

    public JsonPointerTest() throws Exception {
        mJson = new JSONObject("{\"a\":[{\"b\":1},{\"b\":2}],\"c\":\"x\",\"e\":[]}");
    }

    private int intAt(String path) {
        // -1 is returned when the path does not lead to an integer.
        return JsonPointer.get(mJson, path).asInteger(-1);
    }

    @Test
    public void walksSegmentsDotsAndLastElement() {
        assertEquals(1, intAt("/a/0/b"));
        // "-" selects the last element of "a", whose "b" is 2.
        assertEquals(2, intAt("/a/-/b"));
        // ".." steps from element 0 back to "a", then index 1 and "." lead to the second element.
        assertEquals(2, intAt("/a/0/../1/./b"));
        // The empty segment is skipped, so "//c" reaches "c".
        assertEquals("x", JsonPointer.get(mJson, "//c").asString());
        assertTrue(JsonPointer.get(mJson, "/").isJSONObject());
        assertEquals(2, JsonPointer.get(mJson, "/a").get("/1").get("/b").asInteger(-1));
    }

    @Test
    public void missingSegmentsGiveDefaults() {
        // Covers an index past the two elements, a non-numeric index, a step into a string, "-" on
        // an empty array, ".." above the root and a path without a leading slash.
        for (String path : new String[] {"/a/5/b", "/a/x", "/c/d", "/e/-", "/..", "a/0"}) {
            JsonPointer p = JsonPointer.get(mJson, path);
            assertFalse(path, p.isJSONObject() || p.isJSONArray() || p.isString() || p.isInteger());
            assertEquals(path, "none", p.asString("none"));
        }
    }
}
