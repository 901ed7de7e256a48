/*
 * Maps remote-control buttons to Anymote key codes. Fixed getters each return one key code (space
 * and the D-pad directions and centre). getFiveWayKey turns a FiveWay button into the matching
 * D-pad code, so callers can work with a small enum instead of key codes.
 */
package com.welvavik.rcu.util;

import com.google.anymote.Key;

public class KeyUtil {
    
    public static Key.Code getKeySpace() {
        return Key.Code.KEYCODE_SPACE;
    }
    
    public static Key.Code getKeyDpadLeft() {
        return Key.Code.KEYCODE_DPAD_LEFT;
    }
    
    public static Key.Code getKeyDpadRight() {
        return Key.Code.KEYCODE_DPAD_RIGHT;
    }
    
    public static Key.Code getKeyDpadUp() {
        return Key.Code.KEYCODE_DPAD_UP;
    }
    
    public static Key.Code getKeyDpadDown() {
        return Key.Code.KEYCODE_DPAD_DOWN;
    }
    
    public static Key.Code getKeyDpadCenter() {
        return Key.Code.KEYCODE_DPAD_CENTER;
    }
    
    /**
     * NONE has no key of its own and maps to KEYCODE_UNKNOWN in getFiveWayKey.
     */
    public static enum FiveWay {
        NONE,
            CENTER,
            RIGHT,
            LEFT,
            UP,
            DOWN
    }
    
    /**
     * NONE falls through to the default case and gives KEYCODE_UNKNOWN. A null button throws
     * NullPointerException at the switch.
     */
    public static Key.Code getFiveWayKey(FiveWay button) {
        
        Key.Code code;
        
        switch (button) {
        
            case LEFT:
                code = Key.Code.KEYCODE_DPAD_LEFT;
                break;
                
            case RIGHT:
                code = Key.Code.KEYCODE_DPAD_RIGHT;
                break;
                
            case UP:
                code = Key.Code.KEYCODE_DPAD_UP;
                break;
                
            case DOWN:
                code = Key.Code.KEYCODE_DPAD_DOWN;
                break;
                
            case CENTER:
                code = Key.Code.KEYCODE_DPAD_CENTER;
                break;
                
            default:
                code = Key.Code.KEYCODE_UNKNOWN;
                break;
        }
        
        return code;
        
    }
}
