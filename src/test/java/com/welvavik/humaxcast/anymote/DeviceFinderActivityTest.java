/*
 * Runs DeviceFinderActivity against the stub box while Robolectric's WifiManager reports a
 * loopback connection. open builds the finder from createConnectIntent with an optional previous
 * device and recent devices, and keeps the controller so tearDown can stop it. Discovery replies
 * arrive on real threads, so waitFor alternates sleeps with advancing the looper clock. Tests
 * cover the choice dialog, returning the previous device directly, a renamed box at the previous
 * address, and the help view when Wi-Fi is off or nothing answers.
 */
package com.welvavik.humaxcast.anymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.RemoteDevice;
import com.welvavik.stubs.box.BoxRemoteControl;
import com.welvavik.stubs.box.BoxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceFinderActivityTest {

    /**
     * The device the stub box is expected to announce; result extras are compared with it through
     * equals.
     */
    private static final RemoteDevice BOX = new RemoteDevice("Test Box",
            InetAddress.getLoopbackAddress(), BoxRemoteControl.PORT);

    private WifiManager mWifi;
    private ActivityController<DeviceFinderActivity> mController;

    @Before
    public void setUp() throws Exception {
        BoxServer.start();
        mWifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info reports the loopback address.
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(mWifi).setConnectionInfo(info);
        // Default DHCP address; showsHelpWithoutWifiOrAnswerAndScansAgain replaces it with another
        // one.
        pointWifiAt(0x0100007f);
    }

    private void pointWifiAt(int ipAddress) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipAddress;
        // An all-ones netmask.
        dhcp.netmask = 0xffffffff;
        shadowOf(mWifi).setDhcpInfo(dhcp);
        // pointWifiAt also marks Wi-Fi enabled, so a test that wants it off must set the state
        // afterwards.
        shadowOf(mWifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
    }

    @After
    public void tearDown() {
        // stopping the finder stops its discovery client
        mController.pause().stop().destroy();
    }

    private Activity open(RemoteDevice previous, RemoteDevice... recent) {
        // Copies the varargs into the ArrayList that createConnectIntent takes.
        ArrayList<RemoteDevice> recentList = new ArrayList<RemoteDevice>();
        for (RemoteDevice device : recent) {
            recentList.add(device);
        }
        mController = Robolectric.buildActivity(DeviceFinderActivity.class, DeviceFinderActivity.createConnectIntent(
                RuntimeEnvironment.getApplication(), previous, recentList)).setup();
        return mController.get();
    }

    /** Lets replies arrive (real thread) while the main looper's clock moves on. */
    private static void waitFor(long ms) throws InterruptedException {
        // Rounds up to whole 50 ms steps: waitFor(2500) runs 50 steps, waitFor(300) runs 6.
        for (long waited = 0; waited < ms; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static ListView findList(View view) {
        // Depth-first search of the view tree that returns the first ListView found, or null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsTheAnsweringBoxOnceAndReturnsTheChoice() throws Exception {
        Activity activity = open(null);
        // The client asks again each second, so the box answers more than once.
        waitFor(2500);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView list = findList(dialog.getWindow().getDecorView());
        // Repeated answers from the same box must still give a single row.
        assertEquals(1, list.getAdapter().getCount());
        // Clicks row 0 with a view taken from the adapter, as a tap on the first box would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // Choosing a row closes the finder with RESULT_OK and the chosen device.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(BOX, result.getParcelableExtra(DeviceFinderActivity.EXTRA_REMOTE_DEVICE));
    }

    @Test
    public void returnsThePreviousDeviceWithoutTheDialog() throws Exception {
        // previous is BOX, and the recent list holds BOX as well.
        Activity activity = open(BOX, BOX);
        waitFor(500);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(BOX, shadowOf(activity).getResultIntent()
                .getParcelableExtra(DeviceFinderActivity.EXTRA_REMOTE_DEVICE));
        // No choice dialog was ever created.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aBoxThatTookThePreviousAddressUnderAnotherNameIsOnlyListed() throws Exception {
        // Same address and port as BOX, but under another name.
        RemoteDevice gone = new RemoteDevice("Old Box", BOX.getAddress(), BOX.getPort());
        Activity activity = open(gone, gone);
        waitFor(500);

        // The finder keeps running and shows the list instead of returning the old device.
        assertFalse(activity.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void showsHelpWithoutWifiOrAnswerAndScansAgain() throws Exception {
        // Nothing listens at 127.0.0.2, so no box answers.
        pointWifiAt(0x0200007f);
        // Set after pointWifiAt, because pointWifiAt enables Wi-Fi.
        shadowOf(mWifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        Activity activity = open(null);
        View help = activity.findViewById(R.id.help);
        View searching = activity.findViewById(R.id.searching);
        // With Wi-Fi off, the help view is shown right away.
        assertEquals(View.VISIBLE, help.getVisibility());

        shadowOf(mWifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        activity.findViewById(R.id.btn_scan).performClick();
        // Scanning hides help and shows the searching view.
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(View.VISIBLE, searching.getVisibility());

        waitFor(300);
        // Advancing the looper by 10 s lets the search end without an answer. Help must return and
        // no dialog must have been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
