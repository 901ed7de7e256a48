/*
 * Activity for a remote-control screen. It swaps a d-pad or touchpad fragment into a container,
 * shows a bottom keyboard dialog whose text is sent to the box, and sends back, home and menu
 * actions through getCommands(). It also runs an audio listening feature through a bound local
 * PrivacyListeningService and a small state machine. The service is bound on resume, and work that
 * needs it waits in a queue until binding completes. While listening, a handler ping every 30 s
 * keeps the stream alive, and more than three failures in a row lead to disconnecting.
 */
package com.welvavik.humaxcast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.humaxcast.anymote.AnymoteBaseActivity;
import com.welvavik.humaxcast.remote.DPadFragment;
import com.welvavik.humaxcast.remote.TouchPadFragment;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.Action;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.Log;
import com.welvavik.util.StateMachine;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class RemoteActivity extends AnymoteBaseActivity
        implements View.OnClickListener, Handler.Callback {

    /**
     * KEY_BACKGROUND names a Bitmap intent extra shown behind the content, and KEY_STANDALONE
     * names a boolean extra; KEY_STREAMING_POPUP is a preference that defaults to true.
     */
    public static final String KEY_BACKGROUND = "background";
    public static final String KEY_STANDALONE = "standalone";
    /**
     * Used twice: as an int extra holding a RemoteMode ordinal, and as a preference key holding
     * the mode's name string.
     */
    public static final String KEY_REMOTEMODE = "remotemode";
    public static final String KEY_STREAMING_POPUP = "streaming_popup";

    /**
     * 30 000 ms between stream pings.
     */
    private static final long DELAY_PING = TimeUnit.SECONDS.toMillis(30);
    /**
     * Because the check is mPingRetry > LIMIT_PING_RETRY, failures one to three still reschedule,
     * and only the fourth failure in a row disconnects.
     */
    private static final int LIMIT_PING_RETRY = 3;
    private static final int MSG_PING = 1;

    /**
     * Count of ping failures in a row; set to 0 after a successful ping and when a new connection
     * starts.
     */
    private int mPingRetry = 0;
    /**
     * Made in onStart with this activity as its callback, so MSG_PING is delivered to
     * handleMessage.
     */
    private Handler mHandler;

    public static final int TAB_INDICATOR_ANIM_DURATION = 300;

    public enum RemoteMode {
        DPAD,
        CURSOR,
        KEYBOARD
    }

    private Toolbar mActionBarToolbar;

    private boolean mStandalone;
    private SharedPreferences mPref;

    private View mTabIndicator;
    private View mBtnDpad, mBtnCursor, mBtnKeyboard;

    /**
     * Mode whose fragment is showing; changeMode never stores KEYBOARD here.
     */
    private RemoteMode mRemoteMode;
    /**
     * Non-null only while a dialog exists; cancel, dismiss and hideKeyboardDialog set it back to
     * null.
     */
    private KeyboardDialog mKeyboardDialog;
    /**
     * Set when the binding connects and cleared in onServiceDisconnected; null means tasks must be
     * queued.
     */
    private PrivacyListeningService mPrivacyListeningService;
    /**
     * Tasks waiting for the service, run first-in first-out once it connects.
     */
    private Queue<Runnable> runnableQueue;
    /**
     * Non-null while bound; connectToService and disconnectFromService use it to bind or unbind
     * only once.
     */
    private ServiceConnection serviceConnection;
    /**
     * Listening toggle item; null until onCreateOptionsMenu runs, so the states check it before
     * setting the icon.
     */
    private MenuItem mMenuItem;

    /**
     * Holds the listening state; each inner state class acts in onEnter when the activity switches
     * to it.
     */
    private StateMachine mStateMachine = new StateMachine();


    @Override
    public boolean handleMessage(Message msg) {
        // MSG_PING is the only message handled; the method always returns false.
        switch (msg.what) {
            case MSG_PING:
                // Drops any other pending ping so this run's reschedule is the only ping waiting.
                if (mHandler.hasMessages(MSG_PING)) mHandler.removeMessages(MSG_PING);

                // The ping needs the service, so before binding completes the whole attempt is
                // queued and runs once the service connects.
                executeWhenPrivacyServiceAvailable(new Runnable() {
                    @Override
                    public void run() {
                        HumaxCast cast = getHumaxCast();
                        try {
                            cast.api().pingStreamingServer();
                            mPingRetry = 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                            ++mPingRetry;
                            // Example: three failed pings leave the count at 3 and keep pinging; a
                            // fourth makes it 4, which is above 3, so the state becomes
                            // DisconnectState and no new ping is scheduled.
                            if ( mPingRetry > LIMIT_PING_RETRY ) {
                                mStateMachine.changeStateDirectly(new DisconnectState());
                                return;
                            }
                        }
                        // The next ping is scheduled after every attempt that keeps the stream,
                        // every DELAY_PING (30 000 ms).
                        mHandler.sendEmptyMessageDelayed(MSG_PING, DELAY_PING);
                    }
                });
                break;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue is created first so it exists before onResume binds the service and anything
        // is queued.
        runnableQueue = new LinkedList<Runnable>();
        Log.trace();
        setContentView(R.layout.activity_remote);

        mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mActionBarToolbar);
        setTitle("");

        getLUtils().setStatusBarColor(getResources().getColor(R.color.van_primary_dark));

        Intent intent = getIntent();
        if (intent != null) {
            // The bitmap becomes the content background, but only on API 18 and above.
            Bitmap bmp = intent.getParcelableExtra(KEY_BACKGROUND);
            if (bmp != null) {
                View view = findViewById(android.R.id.content);
                if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    view.setBackground(new BitmapDrawable(getResources(), bmp));
                }
            }

            // Standalone mode paints the main frame black, gets no back arrow, and closes itself
            // in onConnected once a cast API is present.
            if (intent.getBooleanExtra(KEY_STANDALONE, false)) {
                View view = findViewById(R.id.main_frame);
                if (view != null) {
                    view.setBackgroundResource(R.color.van_black);
                }
                mStandalone = true;
            }
        }

        // When not standalone, the toolbar back arrow just finishes the activity.
        if (!mStandalone) {
            mActionBarToolbar.setNavigationIcon(R.drawable.btn_back);
            mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Private preferences file "pref" stores the last remote mode and the popup choice.
        mPref = getSharedPreferences("pref", MODE_PRIVATE);

        mTabIndicator = findViewById(R.id.indicator);
        mBtnDpad = findViewById(R.id.btn_dpad);
        mBtnCursor = findViewById(R.id.btn_cursor);
        mBtnKeyboard = findViewById(R.id.btn_keyboard);


        mBtnDpad.setOnClickListener(this);
        mBtnCursor.setOnClickListener(this);
        mBtnKeyboard.setOnClickListener(this);

        // These three buttons send remote key actions instead of changing the local UI.
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_menu).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh handler on each start; the ping loop posts its messages to this one.
        mHandler = new Handler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds on every resume; connectToService returns at once while a binding already exists.
        connectToService();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Precedence: a non-negative ordinal from the intent, then the saved mode name, then DPAD.
        // Example: extra 1 selects CURSOR; with no extra and a saved "DPAD", DPAD is chosen.
        RemoteMode mode = null;
        if (getIntent() != null) {
            int ordinal = getIntent().getIntExtra(KEY_REMOTEMODE, -1);
            // The ordinal must be below the number of modes (3), or values() indexing throws.
            if (ordinal >= 0) mode = RemoteMode.values()[ordinal];
        }
        if (mode == null) {
            String val = mPref.getString(KEY_REMOTEMODE, null);
            if (val != null) mode = RemoteMode.valueOf(val);
        }
        if (mode == null) {
            mode = RemoteMode.DPAD;
        }

        changeMode(mode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears every pending ping so none runs after destroy, then unbinds and sets the Idle
        // state.
        mHandler.removeCallbacksAndMessages(null);
        disconnectFromService();
        Log.trace();
    }

    @Override
    protected void onPause() {
        // The keyboard dialog is closed before the activity pauses.
        hideKeyboardDialog();
        super.onPause();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // Losing the box connection also stops listening: DisconnectState stops streaming and
        // audio and then unbinds.
        mStateMachine.changeStateDirectly(new DisconnectState());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only ConnectedState toggles off; any other state, including Connecting or Popup,
            // starts a new connect attempt, first through the popup while the preference allows
            // it.
            case R.id.action_listening:
                if (mStateMachine.getCurrentState() instanceof ConnectedState) {
                    mStateMachine.changeStateDirectly(new DisconnectState());
                } else {
                    if (shouldShowPopup())
                        mStateMachine.changeStateDirectly(new PopupState());
                    else
                        mStateMachine.changeStateDirectly(new ConnectingState());
                }
                break;
            case R.id.action_setting:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean shouldShowPopup() {
        // True until the user checks the popup's checkbox and confirms.
        return mPref.getBoolean(KEY_STREAMING_POPUP, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.remote, menu);
        // The icon is set from the current state when the menu is built; later changes go through
        // mMenuItem in the state classes.
        mMenuItem = menu.findItem(R.id.action_listening);
        if (mStateMachine.getCurrentState() instanceof ConnectedState)
            mMenuItem.setIcon(R.drawable.btn_listening_on);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onConnected(ICommandSender commander, HumaxCast api) {
        super.onConnected(commander, api);

        Log.trace();

        // In standalone mode a connection that brings a cast API closes this screen.
        if (api != null && mStandalone) {
            Log.i("Newly connected device support HUMAX CAST!");
            finish();
        }
    }

    private void moveTabIndicatorTo(final View dst) {
        // When the target is shown, the indicator slides to its x and fades to full opacity over
        // 300 ms with deceleration.
        if (dst.isShown()) {
            mTabIndicator.animate()
                    .x(dst.getX())
                    .alpha(1)
                    .setDuration(TAB_INDICATOR_ANIM_DURATION)
                    .setInterpolator(new DecelerateInterpolator());
        } else {
            // Not laid out yet: place the indicator once the target has a position
            dst.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // Below API 16 only the older removeGlobalOnLayoutListener name exists;
                        // the listener is removed so it runs once.
                        dst.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        dst.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // Placed at once without animation once a layout pass has given the target a
                    // position.
                    mTabIndicator.setX(dst.getX());
                    mTabIndicator.setAlpha(1);
                }
            });
        }
    }

    private void updateTabUi(RemoteMode mode) {
        // Exactly one tab is marked selected, matching the indicator's target.
        mBtnDpad.setSelected(mode == RemoteMode.DPAD);
        mBtnCursor.setSelected(mode == RemoteMode.CURSOR);
        mBtnKeyboard.setSelected(mode == RemoteMode.KEYBOARD);

        switch (mode) {
            case DPAD:
                moveTabIndicatorTo(mBtnDpad);
                break;
            case CURSOR:
                moveTabIndicatorTo(mBtnCursor);
                break;
            case KEYBOARD:
                moveTabIndicatorTo(mBtnKeyboard);
                break;
        }
    }

    private void changeMode(RemoteMode mode) {
        Log.d(Log.Trace.here() + ":" + mode);

        // Nothing happens when the mode is unchanged, so re-tapping the active tab keeps the
        // current fragment.
        if (mRemoteMode == null || mRemoteMode != mode) {
            Fragment frag;
            switch (mode) {
                case DPAD:
                    frag = DPadFragment.newInstance();
                    break;
                case CURSOR:
                    frag = TouchPadFragment.newInstance();
                    break;
                // KEYBOARD and any other mode return here without touching the stored mode, the
                // preference or the tabs; the keyboard is a dialog, not a fragment.
                default:
                    return;
            }

            mRemoteMode = mode;
            // An enum's toString gives its name, which onPostCreate reads back with valueOf.
            mPref.edit().putString(KEY_REMOTEMODE, mRemoteMode.toString()).apply();

            updateTabUi(mRemoteMode);

            // Replaces whatever fragment is in the container, with fade-in and fade-out
            // animations.
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.container, frag)
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dpad:
                changeMode(RemoteMode.DPAD);
                break;
            case R.id.btn_cursor:
                changeMode(RemoteMode.CURSOR);
                break;
            case R.id.btn_keyboard:
                // Only the tab highlight moves; mRemoteMode keeps the fragment mode, so dismissing
                // the dialog moves the highlight back.
                updateTabUi(RemoteMode.KEYBOARD);
                showKeyboardDialog();
                break;
            case R.id.btn_back:
                Action.BACK.execute(getCommands());
                break;
            case R.id.btn_home:
                Action.HOME.execute(getCommands());
                break;
            case R.id.btn_menu:
                Action.MENU.execute(getCommands());
                break;
            default:
                break;
        }
    }

    private void showKeyboardDialog() {
        // An existing dialog is reused; window placement, dim and soft-input mode are set only
        // when it is created.
        if (mKeyboardDialog == null) {
            mKeyboardDialog = new KeyboardDialog(this);
            mKeyboardDialog.getWindow().setGravity(Gravity.BOTTOM);
            mKeyboardDialog.getWindow().setDimAmount(0.3f);
            mKeyboardDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        mKeyboardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mKeyboardDialog = null;
                Log.w("onCancel");
            }
        });
        // Dismissal restores the tab highlight to the current fragment mode, or selects DPAD if no
        // mode was ever set.
        mKeyboardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mKeyboardDialog = null;
                Log.w("onDismiss");
                if (mRemoteMode != null) updateTabUi(mRemoteMode);
                else changeMode(RemoteMode.DPAD);
            }
        });
        mKeyboardDialog.show();
    }

    private void hideKeyboardDialog() {
        if (mKeyboardDialog != null) {
            // Dismisses only if showing, and drops the reference either way so the next show
            // builds a new dialog.
            if (mKeyboardDialog.isShowing()) mKeyboardDialog.dismiss();
            mKeyboardDialog = null;
        }
    }

    @Override
    protected void onKeyboardClosed() {
        // Closing the soft keyboard closes the text dialog too; KeyboardDialog's layout watcher
        // also calls this.
        hideKeyboardDialog();
    }

    private void connectToService() {
        // A resume while still bound keeps the one binding; a new one is made only after unbinding.
        if (serviceConnection != null) return;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                // The binder is cast to the service's LocalBinder, which works only for a service
                // in this process.
                mPrivacyListeningService = ((PrivacyListeningService.LocalBinder) iBinder).getService();
                // Queued tasks run first, then the state is set from whether the service is
                // already playing audio.
                runQueuedRunnables();
                onServiceAvailable(mPrivacyListeningService);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                onServiceDisconnecting(mPrivacyListeningService);
                mPrivacyListeningService = null;
            }
        };

        Intent service = new Intent(this, PrivacyListeningService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callbacks
        // arrive later.
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Unbinds at most once, but always moves to IdleState, which sets the menu icon to off.
     */
    private synchronized void disconnectFromService() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        mStateMachine.changeStateDirectly(new IdleState());
    }

    private void runQueuedRunnables() {
        Runnable runnable;

        while ((runnable = runnableQueue.poll()) != null) runnable.run();
    }

    protected void onServiceAvailable(PrivacyListeningService service) {
        // Restores the listening state: if audio is still playing when binding completes, the
        // screen shows Connected, otherwise Idle.
        if (service.isPlayingAudio())
            mStateMachine.changeStateDirectly(new ConnectedState());
        else
            mStateMachine.changeStateDirectly(new IdleState());
    }

    protected void onServiceDisconnecting(PrivacyListeningService service) {
        // A lost service connection returns the UI to Idle before the reference is cleared.
        mStateMachine.changeStateDirectly(new IdleState());
    }

    // Runs the task now if the service is bound, otherwise queues it until binding completes
    protected boolean executeWhenPrivacyServiceAvailable(Runnable runnable) {
        // The result is true when the task ran at once and false when it was queued.
        boolean executable;
        if (mPrivacyListeningService == null) {
            runnableQueue.offer(runnable);

            executable = false;
        } else {
            runnable.run();
            executable = true;
        }
        return executable;
    }

    class IdleState extends StateMachine.State {

        @Override
        protected void onEnter(StateMachine.State prevState) {
            // Entering Idle only turns the listening icon off.
            if (mMenuItem != null) mMenuItem.setIcon(R.drawable.btn_listening_off);
        }
    }


    class DisconnectState extends StateMachine.State {

        @Override
        protected void onEnter(StateMachine.State prevState) {
            Toast.makeText(RemoteActivity.this, "Disconnecting OTT", Toast.LENGTH_SHORT).show();

            executeWhenPrivacyServiceAvailable(new Runnable() {
                @Override
                public void run() {
                    // Pinging stops first so no ping runs on the stream being stopped.
                    if (mHandler.hasMessages(MSG_PING))mHandler.removeMessages(MSG_PING);
                    HumaxCast cast = getHumaxCast();
                    try {
                        // A failed stop request, or a box without the cast API, is only logged;
                        // local audio is still stopped and the service unbound.
                        if (cast == null) throw new IOException("No cast API");
                        cast.api().stopStreaming();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // After audio stops, disconnectFromService unbinds and leaves the state Idle.
                    mPrivacyListeningService.stopAudioPlay();
                    disconnectFromService();
                }
            });
        }
    }

    class ConnectedState extends StateMachine.State {

        @Override
        protected void onEnter(StateMachine.State prevState) {
            Toast.makeText(RemoteActivity.this, "OTT Connected", Toast.LENGTH_SHORT).show();
            if (mMenuItem != null) {
                // If the menu is not built yet, invalidateOptionsMenu makes onCreateOptionsMenu
                // build it and pick the on icon from the current state.
                mMenuItem.setIcon(R.drawable.btn_listening_on);
            } else {
                invalidateOptionsMenu();
            }
        }

    }

    class ConnectingState extends StateMachine.State {

        @Override
        protected void onEnter(StateMachine.State prevState) {
            Toast.makeText(RemoteActivity.this, "Connecting to OTT", Toast.LENGTH_SHORT).show();

            executeWhenPrivacyServiceAvailable(new Runnable() {
                @Override
                public void run() {
                    // Audio starts and pinging begins before the stream request; if startStreaming
                    // throws, both are stopped again and the state falls back to Idle.
                    mPrivacyListeningService.startAudioPlay();
                    // The retry count is reset and the first ping is set for 30 s after audio
                    // starts.
                    if (mHandler.hasMessages(MSG_PING)) mHandler.removeMessages(MSG_PING);
                    mPingRetry = 0;
                    mHandler.sendEmptyMessageDelayed(MSG_PING, DELAY_PING);

                    HumaxCast cast = getHumaxCast();
                    try {
                        // A box without the cast API has no stream, so it ends in Idle like a failed request.
                        if (cast == null) throw new IOException("No cast API");
                        cast.api().startStreaming();
                        mStateMachine.changeStateDirectly(new ConnectedState());
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Clears the ping scheduled above so a failed start leaves no ping loop
                        // behind.
                        mHandler.removeMessages(MSG_PING);
                        mPrivacyListeningService.stopAudioPlay();
                        mStateMachine.changeStateDirectly(new IdleState());
                    }
                }
            });
        }
    }

    /**
     * Asks before the first listening start. Leaving the state closes the dialog, and OK moves to
     * Connecting; if the dialog is closed another way, the state stays Popup and the next menu tap
     * shows a new one.
     */
    class PopupState extends StateMachine.State {
        Dialog mDialog;
        CheckBox hidePopupCheckBox;

        @Override
        protected void onEnter(StateMachine.State prevState) {
            mDialog = createDialog();
            mDialog.show();
        }

        @Override
        protected void onLeave(StateMachine.State nextState) {
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            super.onLeave(nextState);
        }

        private Dialog createDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(RemoteActivity.this, AlertDialog.THEME_HOLO_LIGHT);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.layout_privacy_listening_dialog, null);

            // Checked means "do not show again".
            hidePopupCheckBox = (CheckBox) view.findViewById(R.id.toggle_check);

            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.show();

            View ok = view.findViewById(R.id.ok_button);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the opposite of the checkbox, so a checked box saves false and later
                    // taps go straight to Connecting.
                    mPref.edit().putBoolean(KEY_STREAMING_POPUP, !hidePopupCheckBox.isChecked()).apply();
                    mStateMachine.changeStateDirectly(new ConnectingState());
                }
            });

            return dialog;
        }
    }

    /**
     * Bottom text-input dialog for the box. Typed text is sent as one string when the user sends
     * or presses enter, and a leading space lets a backspace in empty text be sent as a key.
     */
    class KeyboardDialog extends Dialog {

        EditText editText;
        /**
         * Screen y of the dialog content at the last layout pass; -1 before the first.
         */
        int lastY = -1;

        public KeyboardDialog(Context context) {
            super(context, R.style.Theme_Humaxcast_TextInput);
            setContentView(R.layout.layout_keyboard_dialog);

            // Full width, content height, and the screen stays on while the dialog is open.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().getAttributes().windowAnimations = R.style.Theme_Humaxcast_TextInput_Animation;

            observeSwKeyboardShowOrHide();

            // A touch outside the dialog cancels it, which clears the activity's reference.
            setCanceledOnTouchOutside(true);

            editText = (EditText) findViewById(R.id.edittext);
            initEditText();
            // The text field always keeps a leading space so a backspace on "empty" input can be detected
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    // The check runs in a posted task, so setText is not called from inside the
                    // watcher callback.
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (editText != null) {
                                // Example: with " " showing, a backspace leaves "" of length 0, so
                                // the field goes back to " " and BACKSPACE is sent to the box;
                                // text like "ab" with the cursor at 0 becomes " ab" with the
                                // cursor after the space.
                                if (editable.length() < 1) {
                                    initEditText();
                                    Action.BACKSPACE.execute(getCommands());
                                } else if (editText.getSelectionStart() == 0) {
                                    editText.setText(" " + String.valueOf(editable));
                                    editText.setSelection(1);
                                }
                            }
                        }
                    });
                }
            });
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // After a tap, a cursor placed at 0 moves to 1 so typing never goes in front
                    // of the leading space.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (editText != null && editText.getSelectionStart() == 0) {
                                    editText.setSelection(1);
                                }
                            }
                        });
                    }
                    // Returning false lets the EditText handle the touch as usual.
                    return false;
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Both the IME send action and an enter key send the text without its leading
                    // space, then close the dialog; other actions are left to the default
                    // handling.
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEND:
                            String composed = getComposed(editText.getEditableText().toString());
                            getCommands().string(composed);
                            dismiss();
                            return true;
                        case EditorInfo.IME_ACTION_UNSPECIFIED:
                            Log.d(keyEvent.toString());
                            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                composed = getComposed(editText.getEditableText().toString());
                                getCommands().string(composed);
                                dismiss();
                                return true;
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        @Override
        public void dismiss() {
            // The field is reset to the single space before the dialog closes.
            initEditText();
            super.dismiss();
        }

        // Detects the soft keyboard by a large vertical shift of the dialog content
        private void observeSwKeyboardShowOrHide() {
            final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            if (rootView != null) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final int[] location = new int[2];
                        rootView.getLocationOnScreen(location);


                        // Example: the first pass gives 0; if the content then moves from y 1500
                        // to 700, cy is 800, and on a 1920-pixel-high display the threshold is
                        // 480, so the keyboard counts as opened. Moving back to 1500 gives -800,
                        // which counts as closed; shifts of 480 or less are ignored.
                        int cy = lastY < 0 ? 0 : lastY - location[1];
                        lastY = location[1];

                        Point displaySize = new Point();
                        getWindowManager().getDefaultDisplay().getSize(displaySize);

                        if (Math.abs(cy) > displaySize.y / 4) {
                            if (cy > 0) onKeyboardOpened();
                            else onKeyboardClosed();
                        }
                    }
                });
            }
        }

        private void initEditText() {
            // Resets to the one-space state that the text watcher and getComposed depend on.
            editText.setText(" ");
            editText.setSelection(1);
        }

        private String getComposed(String s) {
            StringBuffer buffer = new StringBuffer(s);
            // Removes a single leading whitespace character, e.g. " hello" gives "hello", "  hi"
            // gives " hi" and "" stays "".
            if (buffer.length() > 0 && Character.isWhitespace(buffer.charAt(0))) {
                buffer.deleteCharAt(0);
            }
            return buffer.toString();
        }
    }

}
