package com.welvavik.rcu.protocol;

import com.google.anymote.Key;

/**
 * Sender that accepts every call and discards it, so commands can run with no device behind them.
 */
public class DummySender implements ICommandSender {

	@Override
	public void moveRelative(int deltaX, int deltaY) {
        // do nothing
	}

    public void click(Key.Action action) {
        // do nothing
    }

	@Override
	public void keyPress(Key.Code key) {
		// do nothing
	}

	@Override
	public void key(Key.Code keycode, Key.Action action) {
		// do nothing
		
	}

	@Override
	public void flingUrl(String url) {
		// do nothing
	}

	@Override
	public void scroll(int horizontal, int vertical) {
		// do nothing
	}

	@Override
	public void string(String text) {
		// do nothing
	}

}
