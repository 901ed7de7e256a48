/*
 * Wraps a ContentValues so values can be added through chained calls, optionally dropping nulls,
 * and then handed back by build. Each put overload forwards to the matching ContentValues put. The
 * null filter is read at call time, so setIgnoreNullValue only affects puts made after it.
 */
package com.welvavik.metadata.utils;

import android.content.ContentValues;

public class ContentValuesBuilder {
    private ContentValues mContentValues = null;
    /**
     * When true, put and putAll calls with a null value are skipped, so the key stays absent
     * instead of being stored as null.
     */
    private boolean mIgnoreNull = false;

    /**
     * Writes go straight into the given instance, so the caller's ContentValues is filled in
     * place.
     */
    public ContentValuesBuilder(ContentValues cv) {
        mContentValues = cv;
    }
    public ContentValuesBuilder() {
        this(new ContentValues());
    }
    public ContentValuesBuilder setIgnoreNullValue(boolean ignore) {
        mIgnoreNull = ignore;
        return this;
    }
    public ContentValuesBuilder put(String key, Boolean value) {
        // The value is dropped only when ignoring is on and it is null; with ignoring off, a null
        // is passed through.
        if (mIgnoreNull == false || value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }

    public ContentValuesBuilder put(String key, Byte value) {
        if (mIgnoreNull == false || value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }

    public ContentValuesBuilder put(String key, byte[] value) {
        if (mIgnoreNull == false || value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }

    public ContentValuesBuilder put(String key, Double value) {
        if (mIgnoreNull == false || value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }

    public ContentValuesBuilder put(String key, Float value) {
        if (mIgnoreNull == false || value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }
    public ContentValuesBuilder put(String key, Integer value) {
        if (mIgnoreNull == false || value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }
    public ContentValuesBuilder put(String key, Long value) {
        if (mIgnoreNull == false || value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }
    public ContentValuesBuilder put(String key, Short value) {
        if (mIgnoreNull == false || value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }
    public ContentValuesBuilder put(String key, String value) {
        if (mIgnoreNull == false || value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }
    public ContentValuesBuilder putAll(ContentValues other) {
        if (mIgnoreNull == false || other != null) {
            mContentValues.putAll(other);
        }
        return this;
    }
    /**
     * Stores null under the key whatever the ignore flag says, which is how to record a null while
     * filtering is on.
     */
    public ContentValuesBuilder putNull(String key) {
        mContentValues.putNull(key);
        return this;
    }
    /**
     * Returns the wrapped instance itself, not a copy, so later puts on this builder still change
     * it.
     */
    public ContentValues build() {
        return mContentValues;
    }
}
