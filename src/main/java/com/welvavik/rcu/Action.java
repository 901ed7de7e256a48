/*
 * Maps each named remote button to one key code, and execute passes that code to the sender's
 * keyPress. How the press goes out is left to the sender.
 */
package com.welvavik.rcu;

import com.google.anymote.Key;
import com.welvavik.rcu.protocol.Command;
import com.welvavik.rcu.protocol.ICommandSender;

/**
 * Single-key commands: each sends its key as a press (DOWN, then UP).
 */
public enum Action implements Command {
    BACK(Key.Code.KEYCODE_BACK),
    HOME(Key.Code.KEYCODE_HOME),
    MENU(Key.Code.KEYCODE_MENU),
    BACKSPACE(Key.Code.KEYCODE_DEL),
    MEDIA_REWIND(Key.Code.KEYCODE_MEDIA_REWIND),
    MEDIA_PLAYPAUSE(Key.Code.KEYCODE_MEDIA_PLAY_PAUSE),
    MEDIA_FORWARD(Key.Code.KEYCODE_MEDIA_FAST_FORWARD),
    COLOR_RED(Key.Code.KEYCODE_PROG_RED),
    COLOR_GREEN(Key.Code.KEYCODE_PROG_GREEN),
    COLOR_YELLOW(Key.Code.KEYCODE_PROG_YELLOW),
    COLOR_BLUE(Key.Code.KEYCODE_PROG_BLUE);

    /**
     * Set once per constant, so each action's key is fixed for the life of the program.
     */
    private final Key.Code mCode;

    Action(Key.Code code) {
        mCode = code;
    }

    @Override
    public void execute(ICommandSender sender) {
        sender.keyPress(mCode);
    }
}
