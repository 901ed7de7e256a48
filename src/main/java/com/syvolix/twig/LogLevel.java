package com.syvolix.twig;

/**
 * Log levels in rising importance; Twig drops entries whose value is below its minimum.
 */
public enum LogLevel {
    VERBOSE(android.util.Log.VERBOSE),
    DEBUG(android.util.Log.DEBUG),
    INFO(android.util.Log.INFO),
    WARN(android.util.Log.WARN),
    ERROR(android.util.Log.ERROR);

    private final int mValue;

    LogLevel(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
