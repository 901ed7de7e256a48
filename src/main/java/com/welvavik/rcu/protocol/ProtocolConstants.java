/*
 * Holds shared protocol string constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.welvavik.rcu.protocol;

public final class ProtocolConstants {
    
    private ProtocolConstants() {
    }
    
    public static final String DEVICE_NAME = "android";

    public static final String DATA_TYPE_STRING = "com.google.tv.string";
    
}
