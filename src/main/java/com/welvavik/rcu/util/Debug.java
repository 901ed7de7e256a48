/*
 * Compile-time debug switches. The connection check returns a literal false instead of reading a
 * field, while the other two checks return constant fields.
 */
package com.welvavik.rcu.util;

public class Debug {
	
	private static final boolean DEBUG_NO_CONNECTION = false;
	
	private static final boolean DEBUG_DEVICES = false;
	
	public static boolean isDebugConnection() {
		return false;
	}
	
	public static boolean isDebugDevices() {
		return DEBUG_DEVICES;
	}
	
	public static boolean isDebugConnectionLess() {
		return DEBUG_NO_CONNECTION;
	}
}
