/*
 * Resolves slash-separated paths inside org.json trees and wraps the value found so callers can
 * test its type and read it with a default. parsePath turns the path into tokens, dropping "." and
 * letting ".." remove the previous token; the static get(Object, String[]) then walks those tokens
 * from the root, by key through objects and by index through arrays. Any failed step yields null,
 * which the wrapper turns into a plain Object that matches no type check, so every as* reader
 * returns its default.
 */
package com.welvavik.json;

import java.util.Stack;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPointer {
    private Object mJson;

    private JsonPointer(Object json) {
        // asObject then returns this Object rather than null.
        mJson = json != null ? json : new Object();
    }

    public static JsonPointer by(JSONArray json) {
        return new JsonPointer(json);
    }

    public static JsonPointer by(JSONObject json) {
        return new JsonPointer(json);
    }

    /**
     * Matches only Integer instances, so a held Long or Double makes asInteger return its default.
     */
    public boolean isInteger() {
        return mJson instanceof Integer;
    }

    public boolean isBoolean() {
        return mJson instanceof Boolean;
    }

    public boolean isString() {
        return mJson instanceof String;
    }

    public boolean isJSONArray() {
        return mJson instanceof JSONArray;
    }

    public boolean isJSONObject() {
        return mJson instanceof JSONObject;
    }

    public int asInteger(int defaultValue) {
        return (isInteger()) ? (Integer)mJson : defaultValue;
    }

    public boolean asBoolean(boolean defaultValue) {
        return (isBoolean()) ? (Boolean)mJson : defaultValue;
    }

    public String asString() {
        return asString(null);
    }

    public String asString(String defaultValue) {
        return (isString()) ? (String)mJson : defaultValue;
    }

    public JSONObject asJSONObject() {
        return asJSONObject(null);
    }

    public JSONObject asJSONObject(JSONObject defaultValue) {
        return (isJSONObject()) ? (JSONObject)mJson : defaultValue;
    }

    public JSONArray asJSONArray() {
        return asJSONArray(null);
    }

    public JSONArray asJSONArray(JSONArray defaultValue) {
        return (isJSONArray()) ? (JSONArray)mJson : defaultValue;
    }

    public Object asObject() {
        return mJson;
    }

    // - /jsonpath1/to/target
    // - /jsonpath1/../jsonpath2/./to/target
    public static Object get(Object json, String[] pathes) {
        // An empty token array returns the root itself; a null array, a step into a value that is
        // neither JSONObject nor JSONArray, or a missing key or index gives null.
        Object target = json;

        if (pathes != null) {
            int i;
            for (i = 0; i < pathes.length; i++) {
                Object next_target = null;

                if (target instanceof JSONObject) {
                    next_target = ((JSONObject) target).opt(pathes[i]);
                } else if (target instanceof JSONArray) {
                    JSONArray json_arr = (JSONArray)target;

                    // On an empty array "-" asks for index -1, which opt answers with null, so the
                    // walk fails.
                    if (pathes[i].equals("-")) {
                        next_target = json_arr.opt(json_arr.length() - 1);
                    } else {
                        try {
                            // A non-numeric token ends the walk with null; a negative or too-large
                            // index parses, but opt returns null for it.
                            int index = Integer.parseInt(pathes[i]);
                            next_target = json_arr.opt(index);
                        } catch (NumberFormatException nfe) {
                            break;
                        }
                    }
                } else {
                    break;
                }

                if (next_target != null) {
                    target = next_target;
                } else {
                    break;
                }
            }

            // A break leaves i below the token count, which marks the walk as failed.
            if (i < pathes.length) {
                target = null;
            }
        } else {
            target = null;
        }

        return target;
    }

    /**
     * Returns null unless the path starts with "/", and "/" alone gives the empty array that means
     * the root. StringTokenizer skips empty tokens, so "//a" equals "/a". Example: "/a/../b/./c"
     * pushes a, pops it, pushes b, skips ".", pushes c, giving {"b","c"}.
     */
    private static String[] parsePath(String path) {
        String[] pathes = null;

        if (path.startsWith("/")) {
            if (!path.equals("/")) {
                StringTokenizer st = new StringTokenizer(path, "/");
                Stack<String> stack = new Stack<>();

                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    // A ".." with nothing to pop, as in "/..", fails the whole parse.
                    if (token.equals("..")) {
                        if (stack.size() != 0) {
                            stack.pop();
                        } else {
                            // parsing failure
                            return null;
                        }
                    } else if (token.equals(".")) {
                        // do nothing
                    } else {
                        stack.push(token);
                    }
                }

                if (pathes == null) {
                    pathes = stack.toArray(new String[stack.size()]);
                }
            } else {
                pathes = new String[] {};
            }
        }

        return pathes;
    }

    public static JsonPointer get(JSONObject json, String path) {
        return new JsonPointer(get(json, parsePath(path)));
    }

    public static JsonPointer get(JSONArray json, String path) {
        return new JsonPointer(get(json, parsePath(path)));
    }

    /**
     * Resolves relative to the held value, so chained calls step deeper into the tree.
     */
    public JsonPointer get(String path) {
        return new JsonPointer(get(mJson, parsePath(path)));
    }
}
