/*
 * Presses RemoteActivity's buttons and keyboard dialog and checks that the stub box logs the
 * matching key and text messages. setUp starts BoxServer, creates a key store under the alias
 * "phone-2" and registers binders for CoreService and PrivacyListeningService. It then connects
 * CoreService to the box and waits for the box to log "connected CN=phone-2" before building the
 * activity. AnymoteSenderTest.awaitBox waits for each expected line.
 */
package com.welvavik.humaxcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.AnymoteSenderTest;
import com.welvavik.rcu.anymote.CoreService;
import com.welvavik.rcu.anymote.KeyStoreManager;
import com.welvavik.rcu.anymote.RemoteDevice;
import com.welvavik.stubs.box.BoxRemoteControl;
import com.welvavik.stubs.box.BoxServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        BoxServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The alias reappears as the CN in the line awaited after connecting.
        new KeyStoreManager(app).initializeKeyStore("phone-2");
        CoreService core = Robolectric.setupService(CoreService.class);
        // Registering per intent lets each of the two services be bound to its own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CoreService.class),
                new ComponentName(app, CoreService.class), core.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, PrivacyListeningService.class),
                new ComponentName(app, PrivacyListeningService.class),
                Robolectric.setupService(PrivacyListeningService.class).onBind(null));
        core.connect(new RemoteDevice("Test Box", InetAddress.getLoopbackAddress(), BoxRemoteControl.PORT));
        // Up to 100 rounds of 50 ms, idling the looper, until CoreService has a sender.
        for (int i = 0; i < 100 && core.getSender() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AnymoteSenderTest.awaitBox("connected CN=phone-2");
        mActivity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(View view) throws InterruptedException {
        // Touches the view's centre with a DOWN and an UP stamped 50 ms later. This goes through
        // the view's touch handling instead of performClick.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void awaitPress(String code) throws InterruptedException {
        // Each key is expected as a DOWN line followed by an UP line.
        AnymoteSenderTest.awaitBox("key " + code + " DOWN");
        AnymoteSenderTest.awaitBox("key " + code + " UP");
    }

    @Test
    public void remoteKeysReachTheBox() throws Exception {
        // A touch at the dpad's centre must arrive as KEYCODE_DPAD_CENTER.
        press(mActivity.findViewById(R.id.dpad));
        awaitPress("KEYCODE_DPAD_CENTER");
        mActivity.findViewById(R.id.btn_playpause).performClick();
        awaitPress("KEYCODE_MEDIA_PLAY_PAUSE");
        mActivity.findViewById(R.id.btn_blue).performClick();
        awaitPress("KEYCODE_PROG_BLUE");
        mActivity.findViewById(R.id.btn_back).performClick();
        awaitPress("KEYCODE_BACK");
        mActivity.findViewById(R.id.btn_home).performClick();
        awaitPress("KEYCODE_HOME");
        mActivity.findViewById(R.id.btn_menu).performClick();
        awaitPress("KEYCODE_MENU");
    }

    private EditText openKeyboard() {
        mActivity.findViewById(R.id.btn_keyboard).performClick();
        // The keyboard button opens a dialog; its EditText is returned for typing.
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext);
    }

    @Test
    public void keyboardTextAndBackspaceReachTheBox() throws Exception {
        EditText text = openKeyboard();
        text.append("hello");
        // The send action must deliver the typed text as a data message of type
        // com.google.tv.string.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AnymoteSenderTest.awaitBox("data com.google.tv.string hello");

        text = openKeyboard();
        // Setting empty text on the reopened field is expected to produce a KEYCODE_DEL press once
        // the looper runs.
        text.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        awaitPress("KEYCODE_DEL");
    }
}
