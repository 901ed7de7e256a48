package com.welvavik.humaxcast.remote;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.anymote.Key;
import com.welvavik.humaxcast.anymote.AnymoteBaseActivity;
import com.welvavik.humaxcast.widget.GestureDpad;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.rcu.util.KeyUtil;

/**
 * Cursor mode of the remote. The GestureDpad sends a D-pad key per drag direction; its corner
 * switch turns the same area into a touch pad that moves the box's cursor, and back.
 */
public class TouchPadFragment extends Fragment
        implements GestureDpad.CircleGestureDpadListener, View.OnTouchListener {

    private GestureDpad mGestureDpad;
    private float mLastX, mLastY;
    private boolean mMoved;

    public static TouchPadFragment newInstance() {
        return new TouchPadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_touchpad, container, false);
        mGestureDpad = (GestureDpad) viewRoot.findViewById(R.id.gesture_dpad);
        mGestureDpad.setCircleGestureDpadListener(this);
        return viewRoot;
    }

    private ICommandSender getCommands() {
        Activity a = getActivity();
        return (a instanceof AnymoteBaseActivity) ? ((AnymoteBaseActivity) a).getCommands() : null;
    }

    @Override
    public void onDpadClicked() {
        if (getCommands() != null)
            getCommands().keyPress(KeyUtil.getKeyDpadCenter());
    }

    @Override
    public void onDpadMoved(GestureDpad.Direction move, boolean pressed) {
        // Only the four moves reach here; their names match KeyUtil.FiveWay's.
        if (getCommands() != null)
            getCommands().key(KeyUtil.getFiveWayKey(KeyUtil.FiveWay.valueOf(move.name())),
                    pressed ? Key.Action.DOWN : Key.Action.UP);
    }

    @Override
    public void onGuestureDpadClickedTouchPadSwicher() {
        setTouchPad(true);
    }

    private void setTouchPad(boolean touchPad) {
        // In touch-pad mode this fragment takes the pad's touches before the pad sees them.
        mGestureDpad.setOnTouchListener(touchPad ? this : null);
        mGestureDpad.setActivated(touchPad);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (x - mLastX);
                int dy = (int) (y - mLastY);
                if ((dx != 0 || dy != 0) && getCommands() != null) {
                    getCommands().moveRelative(dx, dy);
                    mLastX += dx;
                    mLastY += dy;
                    mMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    // A tap in the same corner as the pad's switch turns the D-pad back on.
                    if (x > v.getWidth() * 0.8 && y > v.getHeight() * 0.8) {
                        setTouchPad(false);
                    } else {
                        onDpadClicked();
                    }
                }
                break;
        }
        return true;
    }
}
