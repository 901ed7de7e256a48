/*
 * Runs a state machine in which one State object is current at a time, and each transition calls
 * the old state's leave and then the new state's enter. Transitions either run at once on the
 * calling thread or are queued on a Handler. That Handler is bound to the Looper of the thread
 * that builds the machine, so queued changes and timeouts run there. Each State keeps a timeoutId
 * counter. A timeout message carries the id current when it was posted and is ignored once leaving
 * or cancelling has raised that id.
 */
package com.welvavik.rcu.util;

import android.os.Handler;
import android.os.Message;

public class StateMachine {

    /**
     * Starting state, so the first transition has something to leave and getCurrentState returns a
     * state before any change.
     */
    public final static State NULL_STATE = new State() {
        @Override
        protected void onEnter(State prevState) {
            // no-operation
        }

        @Override
        public String toString() {
            return "NULL_STATE";
        }
    };

    public final static int MSG_CHANGE_STATE = 100;
    // Common timeout message
    private final static int MSG_TIMEOUT = 200;

    static public abstract class State {
        /**
         * Only ever incremented; any increment invalidates every timeout already queued for this
         * state.
         */
        int timeoutId = 0;

        public void enter(State prevState) {
            String logMessage = "Enter("  + getClass().getSimpleName() + ")";
            if (prevState != null) {
                logMessage += " <- " + prevState.getClass().getSimpleName();
            }
            Log.i(logMessage + " [" + getClass().getCanonicalName() + "]");
            onEnter(prevState);
        }

        protected abstract void onEnter(State prevState);

        public void leave(State nextState) {
            String logMessage = "Leave("  + getClass().getSimpleName() + ")";
            if (nextState != null) {
                logMessage += " -> " + nextState.getClass().getSimpleName();
            }
            Log.i(logMessage + " [" + getClass().getCanonicalName() + "]");
            onLeave(nextState);
            // Bumped after onLeave, so a timeout set inside onLeave is dropped too, and one posted
            // earlier cannot fire if this same object is entered again.
            ++timeoutId;
        }

        protected void onLeave(State nextState) {
            // no-operation
        }

        protected void onMessage(Message msg) {
            // no-operation
        }

        protected void onTimeout() {
            // no-operation
        }

        private void performTimeout() {
            // not callable
        }

        /**
         * Any instance of the same class counts as equal here, while the timeout check compares
         * identity instead.
         */
        @Override
        public boolean equals(Object obj) {
            // exact same object
            if (super.equals(obj)) {
                return true;
            }

            // the same class
            return getClass().equals(obj.getClass());
        }
    };


    public Message obtainMessage() {
        return mHandler.obtainMessage();
    }

    public Message obtainMessage(int what) {
        return mHandler.obtainMessage(what);
    }

    protected void onBeforeTransition(State currState, State nextState) {

    }

    protected void onAfterTransition(State currState, State prevState) {

    }

    /**
     * Delivered synchronously on the caller's thread; the message is never placed on the Handler
     * queue.
     */
    public void sendMessage(Message msg) {
        State st = getCurrentState();
        st.onMessage(msg);
    }

    public void sendMessage(int what) {
        sendMessage(what, 0, 0, null);
    }

    public void sendMessage(int what, Object obj) {
        sendMessage(what, 0, 0, obj);
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        sendMessage(mHandler.obtainMessage(what, arg1, arg2, obj));
    }

    /**
     * Always queued, even when called on the Handler thread, so the transition runs only after the
     * current message finishes.
     */
    public void changeState(State state) {
        Message msg = mHandler.obtainMessage(MSG_CHANGE_STATE, state);
        mHandler.sendMessage(msg);
    }

    public void changeStateDirectly(State state) {
        changeStateDelayed(state, -1);
    }

    public void changeStateDelayed(State state, long delay) {
        // Below zero switches at once inside this call, zero queues behind pending messages, and a
        // positive value waits that many milliseconds.
        if (delay < 0) {
            onChangeState(state);
        } else if (delay == 0) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_STATE, state));
        } else {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHANGE_STATE, state), delay);
        }
    }

    public void removePendingState() {
        // Removes every queued change, immediate or delayed; pending timeout messages stay queued
        // and are filtered by id instead.
        mHandler.removeMessages(MSG_CHANGE_STATE);
    }

    public State getCurrentState() {
        return mCurrState;
    }

    public boolean isCurrentState(String state) {
        State curr = getCurrentState();
        if (curr == null) {
            return false;
        }
        // Compares the binary class name, so a nested state must be given as Outer$Inner, not
        // Outer.Inner.
        return curr.getClass().getName().equals(state);
    }

    public boolean isCurrentState(Class state) {
        return isCurrentState(state.getName());
    }

    private void handleMessage(Message msg) {
        // A message whose what matches neither case is ignored.
        switch (msg.what) {
            case MSG_CHANGE_STATE: {
                onChangeState((State)msg.obj);
            } break;
            case MSG_TIMEOUT: {
                onTimeout(msg.arg1, (State) msg.obj);
            } break;
        }
    }

    private void onChangeState(State nextState) {
        State prevState = mCurrState;

        onBeforeTransition(mCurrState, nextState);

        if (prevState != null) {
            prevState.leave(nextState);
        }
        // Assigned before enter so that calls made from onEnter, such as setTimeout or
        // getCurrentState, act on the new state.
        mCurrState = nextState;

        mCurrState.enter(prevState);
        onAfterTransition(mCurrState, prevState);
    }

    private void onTimeout(int timeoutId, State state) {
        // Example: setTimeout stamps id 1 and cancelTimeout raises the counter to 2, so the
        // message carrying 1 returns here without calling onTimeout.
        if ((mCurrState != state)
                || (timeoutId != mCurrState.timeoutId)) {
            return;
        }

        mCurrState.onTimeout();
    }

    public void setTimeout(long delay) {
        // Raising the id first also voids any earlier timeout, so only the latest setTimeout can
        // fire.
        ++mCurrState.timeoutId;
        Message msg = mHandler.obtainMessage(MSG_TIMEOUT, mCurrState.timeoutId, 0, mCurrState);
        mHandler.sendMessageDelayed(msg, delay);
    }

    public void cancelTimeout() {
        ++mCurrState.timeoutId;
    }

    private StateMachine.State mCurrState = NULL_STATE;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            StateMachine.this.handleMessage(msg);
        }
    };
};
