/*
 * Drives the app's activities and services under Robolectric against a box served by BoxServer on
 * the local machine. setUp creates CoreService and PrivacyListeningService directly and registers
 * their binders, so the activities' bindService calls receive them. It also creates the phone
 * identity and stores a last-used box, so activities connect on their own. The connection and cast
 * calls run on real threads, so the helpers poll. idle drains the main looper around a real sleep,
 * connected waits for a sender and cast handle, awaitPrinted waits for a BoxCastApi line, and
 * received takes the next key or move line. The box-loss tests swap in a bare ServerSocket that
 * the test can close.
 */
package com.welvavik.humaxcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.welvavik.humaxcast.anymote.AnymoteBaseActivity;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.AnymoteSender;
import com.welvavik.rcu.anymote.CoreService;
import com.welvavik.stubs.box.BoxCastApi;
import com.welvavik.stubs.box.BoxRemoteControl;
import com.welvavik.stubs.box.BoxServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Apps screen, privacy listening and cursor mode, through the real activities against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {
    /**
     * Kept so tests can assert on the same instance the activities bind to.
     */
    private PrivacyListeningService mListening;

    @Before
    public void setUp() throws Exception {
        BoxServer.start();
        Application app = RuntimeEnvironment.getApplication();
        CoreService core = Robolectric.setupService(CoreService.class);
        // The identity must exist before any activity connects, because AnymoteSender.connect
        // reads its certificate.
        core.getKeyStoreManager().initializeKeyStore("phone");
        bind(app, CoreService.class, core.onBind(null));
        mListening = Robolectric.setupService(PrivacyListeningService.class);
        bind(app, PrivacyListeningService.class, mListening.onBind(null));
        // the box connected last time
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putString("device", "Test Box\t127.0.0.1\t" + BoxRemoteControl.PORT).commit();
        // These collections are static, so each test clears what earlier tests left in them.
        BoxRemoteControl.RECEIVED.clear();
        BoxCastApi.sPrinted.clear();
    }

    /**
     * Makes the shadow application return this binder whenever something binds with an intent for
     * the given service.
     */
    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    private static <T extends AnymoteBaseActivity> T connected(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Up to 200 rounds of about 50 ms each, roughly ten seconds, until the activity holds a
        // live AnymoteSender and a cast handle.
        for (int i = 0; i < 200 && !(activity.getCommands() instanceof AnymoteSender
                && activity.getHumaxCast() != null); i++) {
            idle(50);
        }
        // One more round lets main-thread work queued by the new connection run before the test
        // acts.
        idle(50);
        return activity;
    }

    private static void idle(long ms) throws InterruptedException {
        // Idling both before and after the sleep runs tasks already queued and those posted by
        // background threads during it.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitPrinted(String line) throws InterruptedException {
        for (int i = 0; i < 100 && !BoxCastApi.sPrinted.contains("box cast: " + line); i++) {
            idle(50);
        }
        assertTrue(line + " in " + BoxCastApi.sPrinted, BoxCastApi.sPrinted.contains("box cast: " + line));
    }

    /** The next key or move line the box received. */
    private static String received() throws InterruptedException {
        String line;
        do {
            // Each poll waits up to five seconds, and null means nothing arrived in time. Lines
            // that are neither keys nor moves are skipped.
            line = BoxRemoteControl.RECEIVED.poll(5, TimeUnit.SECONDS);
        } while (line != null && !line.startsWith("key ") && !line.startsWith("move "));
        return line;
    }

    @Test
    public void appsScreenShowsOneTabPerCategoryByWeightAndLaunchesTheClickedApp() throws Exception {
        AppsActivity apps = connected(AppsActivity.class, null);
        ViewPager pager = (ViewPager) apps.findViewById(R.id.pager);
        // The adapter is set asynchronously, so wait until it appears before counting pages.
        for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
            idle(50);
        }
        String[] titles = {apps.getString(R.string.recently), apps.getString(R.string.recommended),
                apps.getString(R.string.humax_plus), apps.getString(R.string.all)};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
        }

        GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.apps_grid);
        assertEquals(1, grid.getCount()); // "recently": News
        // The click should launch the app on the box, which shows up as a printed run line.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        awaitPrinted("run org.example.news (News)");
    }

    @Test
    public void listeningShowsThePopupOnceStreamsPingsAndStops() throws Exception {
        final AtomicInteger bytes = new AtomicInteger();
        // Adds up the bytes written to any AudioTrack, showing that the stream is played on the
        // phone.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        RemoteActivity remote = connected(RemoteActivity.class, null);

        shadowOf(remote).clickMenuItem(R.id.action_listening);
        idle(0);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.toggle_check)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        // Ticking the box before confirming means the popup is not shown next time.
        assertFalse(remote.shouldShowPopup());
        awaitPrinted("streaming start to 127.0.0.1:50005 (client_ip="
                + remote.getHumaxCast().api().getLocalIpAddress() + ")");
        for (int i = 0; i < 100 && bytes.get() == 0; i++) {
            idle(50);
        }
        assertTrue(bytes.get() > 0);

        // Advancing the looper clock by 30 seconds lets the timed ping fire without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        awaitPrinted("streaming ping");

        shadowOf(remote).clickMenuItem(R.id.action_listening);
        awaitPrinted("streaming stop");
    }

    /** Makes a bare socket on host the box's remote-control side, so that the test can drop it. */
    private static ServerSocket bareRemoteControl(String host) throws Exception {
        ServerSocket bare = new ServerSocket(0, 50, InetAddress.getByName(host));
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putString("device", "Box\t" + host + "\t" + bare.getLocalPort()).commit();
        return bare;
    }

    private static void listen(RemoteActivity remote) throws InterruptedException {
        shadowOf(remote).clickMenuItem(R.id.action_listening);
        idle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void theBoxGoingAwayStopsTheStreamThatTheRemoteStarted() throws Exception {
        ServerSocket bare = bareRemoteControl("127.0.0.1"); // the cast API is the stand-in's
        AppsActivity beneath = connected(AppsActivity.class, null); // hears the loss first
        RemoteActivity remote = connected(RemoteActivity.class, null);
        Socket phone = bare.accept();
        listen(remote);
        awaitPrinted("streaming start to 127.0.0.1:50005 (client_ip="
                + remote.getHumaxCast().api().getLocalIpAddress() + ")");

        // Closing both the accepted socket and the listening socket ends the connection from the
        // box side and leaves nothing to reconnect to.
        phone.close();
        bare.close();
        awaitPrinted("streaming stop");
        // Both activities drop their cast handle after the loss, the one beneath as well as the
        // one on top.
        assertNull(remote.getHumaxCast());
        assertNull(beneath.getHumaxCast());
    }

    @Test
    public void theStandaloneRemoteListensToNothingAndSurvivesTheBoxGoingAway() throws Exception {
        ServerSocket bare = bareRemoteControl("127.0.0.2"); // nothing answers on its cast API port
        ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class,
                new Intent().putExtra(RemoteActivity.KEY_STANDALONE, true)).setup();
        RemoteActivity remote = controller.get();
        Socket phone = bare.accept();
        for (int i = 0; i < 100 && !(remote.getCommands() instanceof AnymoteSender); i++) {
            idle(50);
        }
        listen(remote);
        idle(50);
        // Listening in standalone mode must not have released any service binding.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        // no stream to hear: no local audio is left playing
        assertFalse(mListening.isPlayingAudio());
        // a pause and resume keep the one binding
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        controller.pause().resume();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        phone.close();
        bare.close();
        for (int i = 0; i < 100 && remote.getCommands() instanceof AnymoteSender; i++) {
            idle(50);
        }
        // After the loss, at least one service binding has been released.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    /** The live threads that run a listening stream. */
    private static Set<Thread> streamThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts while that runnable class appears in any of its frames.
                if (frame.getClassName().endsWith("PrivacyListeningService$StreamRunnable")) threads.add(thread.getKey());
            }
        }
        return threads;
    }

    @Test
    public void aSecondStartLeavesOneStreamThatStopEnds() throws Exception {
        // Stream threads left by earlier tests are subtracted, so only those started here are
        // checked.
        Set<Thread> earlier = streamThreads();
        mListening.startAudioPlay();
        mListening.startAudioPlay();
        // The pause gives both starts time to launch their threads before the snapshot.
        Thread.sleep(300);
        Set<Thread> started = streamThreads();
        started.removeAll(earlier);
        mListening.stopAudioPlay();
        for (Thread thread : started) {
            // Each new stream thread must end within two seconds of stopAudioPlay, so the second
            // start leaves no stream running.
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same instant with no meta state. The coordinates are
        // relative to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void cursorModeSendsDpadKeysThenCursorMovesAfterTheSwitch() throws Exception {
        RemoteActivity remote = connected(RemoteActivity.class, new Intent().putExtra(
                RemoteActivity.KEY_REMOTEMODE, RemoteActivity.RemoteMode.CURSOR.ordinal()));
        View pad = remote.findViewById(R.id.gesture_dpad);
        // The pad's centre, which relies on the layout pass having given the view a size.
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;

        touch(pad, MotionEvent.ACTION_DOWN, cx, cy);
        // A drag of half the pad's width straight down from the centre counts as a down swipe. It
        // arrives as one DPAD_DOWN press, a DOWN then an UP.
        touch(pad, MotionEvent.ACTION_MOVE, cx, cy + cx / 2);
        touch(pad, MotionEvent.ACTION_UP, cx, cy + cx / 2);
        assertEquals("key KEYCODE_DPAD_DOWN DOWN", received());
        assertEquals("key KEYCODE_DPAD_DOWN UP", received());

        // the corner switch: the same area becomes a touch pad
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.9f, pad.getHeight() * 0.9f);
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() * 0.9f, pad.getHeight() * 0.9f);
        touch(pad, MotionEvent.ACTION_DOWN, cx, cy);
        // After the switch, the drag is forwarded as a relative move of +30, -20 instead of a key.
        touch(pad, MotionEvent.ACTION_MOVE, cx + 30, cy - 20);
        touch(pad, MotionEvent.ACTION_UP, cx + 30, cy - 20);
        assertEquals("move 30 -20", received());
    }
}
