/*
 * Exposes three constant debug switches through static getters, each of which returns false
 * because the flags are fixed at compile time.
 */
package com.welvavik.humaxcast.util;

public class Debug {
    private static final boolean DEBUG_CONNECTION = false;
    private static final boolean DEBUG_NO_CONNECTION = false;
    private static final boolean DEBUG_DEVICES = false;

    public static boolean isDebugConnection() {
        return DEBUG_CONNECTION;
    }

    public static boolean isDebugConnectionLess() {
        return DEBUG_NO_CONNECTION;
    }

    public static boolean isDebugDevices() {
        return DEBUG_DEVICES;
    }
}
