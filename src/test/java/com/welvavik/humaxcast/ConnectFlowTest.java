/*
 * Exercises the phone app's connection flow under Robolectric against a stub box, with
 * BoxServer.start called before each test. Most tests build InitActivity, wait for it to launch
 * DeviceFinderActivity, hand back a RemoteDevice as that activity's result, and then check which
 * screen InitActivity routes to. Every bind to CoreService returns the binder of the CoreService
 * created in newCoreService, so a test that starts InitActivity a second time creates a fresh
 * service first. Replies arrive on real threads, so the waiting helpers alternate real sleeps with
 * running the main looper. Other tests cover the settings screen, the navigation drawer, both
 * CustomNetworkWiFiManager classes and a Wi-Fi change announced by the box.
 */
package com.welvavik.humaxcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavik.humaxcast.anymote.DeviceFinderActivity;
import com.welvavik.humaxcast.anymote.WifiChangerActivity;
import com.welvavik.humaxcast.model.h1de.ArdMediathekActivity;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.CoreService;
import com.welvavik.rcu.anymote.RemoteDevice;
import com.welvavik.stubs.box.BoxRemoteControl;
import com.welvavik.stubs.box.BoxServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The connection flow every screen stands on: routing, settings, drawer, Wi-Fi change. */
@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {

    /**
     * Loopback device on the stub's remote-control port. connectThroughFinder picks it by default,
     * and the settings test expects its name and address on screen.
     */
    static final RemoteDevice BOX = new RemoteDevice("Test Box", InetAddress.getLoopbackAddress(), BoxRemoteControl.PORT);

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        BoxServer.start();
        mApp = RuntimeEnvironment.getApplication();
        newCoreService();
    }

    /** Stands in for the host: bindService hands out a freshly created CoreService. */
    private void newCoreService() {
        CoreService service = Robolectric.setupService(CoreService.class);
        // The key store is initialized with the alias "phone" before the binder is registered for
        // binding.
        service.getKeyStoreManager().initializeKeyStore("phone");
        // Registers the binder under the CoreService component. Later bindService calls for that
        // component get this instance until newCoreService registers another.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, CoreService.class), service.onBind(null));
    }

    /** Runs the main looper until the activity has started another one (10 s at most). */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 200; i++) {
            // Each round advances the looper clock by 50 ms and then sleeps 50 ms of real time so
            // background threads can deliver. The 200 rounds make the 10 s limit hold on both
            // clocks.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // Peeking first leaves the queue untouched when nothing was started.
            // getNextStartedActivity then removes the intent, so the next call waits for a later
            // start instead of returning this one again.
            Intent intent = shadow.peekNextStartedActivity();
            if (intent != null) {
                return shadow.getNextStartedActivity();
            }
            Thread.sleep(50);
        }
        // Reached only after all 200 rounds pass without a started activity.
        throw new AssertionError("nothing started");
    }

    static void assertStarted(Class<?> expected, Intent intent) {
        // Compares by class name, so the intent must carry an explicit component.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Connects InitActivity through the device finder and returns where it routed. */
    private Intent connectThroughFinder() throws InterruptedException {
        return connectThroughFinder(BOX);
    }

    private Intent connectThroughFinder(RemoteDevice box) throws InterruptedException {
        // setup() takes the activity through create, start and resume. The first thing it is
        // expected to start is the device finder.
        Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent finder = awaitStarted(init);
        assertStarted(DeviceFinderActivity.class, finder);
        // Delivers the box as if the finder had returned it with RESULT_OK. The next intent
        // InitActivity starts shows where it routed.
        shadowOf(init).receiveResult(finder, Activity.RESULT_OK,
                new Intent().putExtra(DeviceFinderActivity.EXTRA_REMOTE_DEVICE, box));
        Intent next = awaitStarted(init);
        // InitActivity finishes itself once it has routed.
        assertTrue(init.isFinishing());
        return next;
    }

    @Test
    public void initConnectsToTheChosenBoxThenToTheRecentOneAndRoutesToTheFirstProvider() throws Exception {
        assertStarted(ArdMediathekActivity.class, connectThroughFinder());

        // a later start connects to the recently connected box without the finder
        newCoreService();
        // No result is fed here: the first start must already be the provider screen, not the
        // finder.
        Activity again = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertStarted(ArdMediathekActivity.class, awaitStarted(again));
    }

    @Test
    public void aBoxWithoutTheCastApiOpensTheStandaloneRemote() throws Exception {
        // accepts the remote-control connection; nothing answers on its cast API port
        ServerSocket bare = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"));
        try {
            // Binding the bare socket to port 0 lets the system choose a free port. The device
            // uses that socket's own address and port, so the remote-control connection is
            // accepted there while its cast API gets no answer.
            Intent next = connectThroughFinder(
                    new RemoteDevice("Bare Box", bare.getInetAddress(), bare.getLocalPort()));
            assertStarted(RemoteActivity.class, next);
            // The route must also carry KEY_STANDALONE set to true; the false default makes a
            // missing extra fail the check.
            assertTrue(next.getBooleanExtra(RemoteActivity.KEY_STANDALONE, false));
        } finally {
            // Closing in finally frees the socket even when an assertion fails.
            bare.close();
        }
    }

    /**
     * Connects through the finder, builds cls, then polls up to 200 times with 50 ms sleeps (about
     * 10 s) until the activity's HumaxCast is set. cls must extend AnymoteBaseActivity or the cast
     * in the loop throws ClassCastException.
     */
    private <T extends Activity> T startConnected(Class<T> cls) throws InterruptedException {
        connectThroughFinder();
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        for (int i = 0; i < 200 && ((com.welvavik.humaxcast.anymote.AnymoteBaseActivity) controller.get())
                .getHumaxCast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs work posted after the loop ends, before the caller inspects views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void settingsShowTheBoxVersionAndLicencesAndChangeLeadsToTheFinder() throws Exception {
        SettingsActivity settings = startConnected(SettingsActivity.class);
        assertEquals("Test Box", ((TextView) settings.findViewById(R.id.device_name)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) settings.findViewById(R.id.device_description)).getText().toString());
        assertEquals("1.6.5", ((TextView) settings.findViewById(R.id.version)).getText().toString());

        settings.findViewById(R.id.item_licenses).performClick();
        // The licences item opens a dialog. Dismissing it makes the next getLatestDialog return
        // the change confirmation.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        settings.findViewById(R.id.change_button).performClick();
        // Confirming with the yes button is expected to clear the recent device, start
        // InitActivity and finish settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        assertNull(settings.getRecentlyConnectedDevice());
        Intent init = shadowOf(settings).getNextStartedActivity();
        assertStarted(InitActivity.class, init);
        assertTrue(settings.isFinishing());

        // Built from the same intent. With no recent device left, InitActivity is expected to
        // start the finder.
        Activity initActivity = Robolectric.buildActivity(InitActivity.class, init).setup().get();
        assertStarted(DeviceFinderActivity.class, awaitStarted(initActivity));
    }

    @Test
    public void drawerListsProvidersAppsAndSettingsAndTheButtonOpensTheRemote() throws Exception {
        SettingsActivity settings = startConnected(SettingsActivity.class);
        ViewGroup items = (ViewGroup) settings.findViewById(R.id.navdrawer_items_list);
        // Two providers, then Apps and Settings.
        assertEquals(4, items.getChildCount());
        String[] titles = {"ARD Mediathek", "Videociety", "Apps", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) items.getChildAt(i).findViewById(com.welvavik.rcu.R.id.title);
            // titles only supplies the count. Each shown title is compared with the string
            // resource at the same index of the inline array.
            assertEquals(settings.getString(new int[] {R.string.ard_mediatheck, R.string.video_ciety,
                    R.string.home_apps, R.string.drawer_settings}[i]), title.getText().toString());
        }
        // Position 2 is the Apps entry.
        items.getChildAt(2).performClick();
        assertStarted(AppsActivity.class, awaitStarted(settings));

        settings.findViewById(R.id.floating_action_button).performClick();
        assertStarted(RemoteActivity.class, awaitStarted(settings));
    }

    /** Records what either Wi-Fi manager reports. */
    static class Heard extends ArrayList<String> implements
            com.welvavik.humaxcast.util.CustomNetworkWiFiManager.CustomNetworkWiFiManagerListener,
            com.welvavik.rcu.util.CustomNetworkWiFiManager.CustomNetworkWiFiManagerListener {
        /**
         * Each callback of either interface appends a tag to this list. Network and supplicant
         * changes are not recorded, so only scans and Wi-Fi states appear.
         */
        public void upddateWiFiScanList(List<ScanResult> list) { add("scan"); }
        public void onWifiStateChange(int state) { add("state " + state); }
        public void onNetworkStateChange() { }
        public void onSupplicantStateChange(SupplicantState state) { }
    }

    @Test
    public void bothWifiManagersHearScanResultsAndWifiState() {
        Heard heard = new Heard();
        // Gives the shadow WifiManager an empty scan list before the managers are created.
        shadowOf((WifiManager) mApp.getSystemService(android.content.Context.WIFI_SERVICE))
                .setScanResults(new ArrayList<ScanResult>());
        com.welvavik.humaxcast.util.CustomNetworkWiFiManager phone = new com.welvavik.humaxcast.util.CustomNetworkWiFiManager(mApp);
        phone.setCustomNetworkWiFiManagerListener(heard);
        // Both managers register on the same application and report to the same Heard, so each
        // broadcast is expected to be heard twice.
        phone.registerWiFiReceiver();
        com.welvavik.rcu.util.CustomNetworkWiFiManager rcu = new com.welvavik.rcu.util.CustomNetworkWiFiManager(mApp);
        rcu.setCustomNetworkWiFiManagerListener(heard);
        rcu.registerWiFiReceiver();
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Idling delivers the queued broadcasts. WIFI_STATE_ENABLED is 3, so both "state 3"
        // entries follow the two "scan" entries.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("scan", "scan", "state 3", "state 3"), heard);
    }

    @Test
    public void boxAnnouncementJoinsItsAccessPointAndReconnects() throws Exception {
        SettingsActivity settings = startConnected(SettingsActivity.class);
        // The box side announces an access point with SSID, security type and key. The connected
        // settings screen is expected to respond by starting WifiChangerActivity.
        BoxRemoteControl.sendWifi("BoxNet", "WPA", "secret1234");
        Intent changer = awaitStarted(settings);
        assertStarted(WifiChangerActivity.class, changer);

        WifiChangerActivity wifi = Robolectric.buildActivity(WifiChangerActivity.class, changer).setup().get();
        assertTrue(((TextView) wifi.findViewById(R.id.connect_message)).getText().toString().endsWith(" BoxNet"));
        WifiManager manager = (WifiManager) mApp.getSystemService(android.content.Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = manager.getConfiguredNetworks();
        // The newest configured network must be BoxNet, with its SSID in double quotes as
        // WifiConfiguration stores named networks.
        assertEquals("\"BoxNet\"", networks.get(networks.size() - 1).SSID);

        // the host reports the (connected) active network
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // After the network broadcast, the changer finishes with RESULT_OK.
        assertTrue(wifi.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());

        // Emptying the log makes only lines from the reconnection count.
        BoxRemoteControl.RECEIVED.clear();
        // Hands the changer's result back to settings, which must then reconnect to the box.
        shadowOf(settings).receiveResult(changer, Activity.RESULT_OK, new Intent());
        boolean reconnected = false;
        // Polls up to 100 times at 50 ms each (about 5 s), idling the looper between polls, until
        // the box logs a line starting with "connected".
        for (int i = 0; i < 100 && !reconnected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String line = BoxRemoteControl.RECEIVED.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            reconnected = line != null && line.startsWith("connected");
        }
        assertTrue(reconnected);
    }
}
