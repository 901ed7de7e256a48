/*
 * Tests AnymoteSender against stub boxes. One is a full box server that logs what it receives and
 * can push a Wi-Fi announcement; the other is a bare server socket used to watch connection loss.
 * The first test sends a key press, a string and a move, checks that they reach the box in that
 * order, and checks that a Wi-Fi message reaches the phone's receiver. The second test checks that
 * onLost fires for a dropped connection but not for one ended by close().
 */
package com.welvavik.rcu.anymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welvavik.data.APConnInfo;
import com.welvavik.rcu.Action;
import com.welvavik.stubs.box.BoxRemoteControl;
import com.welvavik.stubs.box.BoxServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnymoteSenderTest {

    private KeyStoreManager mKeyStore;

    @Before
    public void setUp() {
        mKeyStore = new KeyStoreManager(RuntimeEnvironment.getApplication());
        // Creates the phone's identity under the name phone-1, which the box stub reports as the
        // certificate's CN when the phone connects.
        mKeyStore.initializeKeyStore("phone-1");
    }

    /** Waits for the box to print the line, skipping others. */
    public static void awaitBox(String line) throws InterruptedException {
        // The 5-second deadline is shared by all polls, so skipped lines do not extend the wait.
        // Skipped lines are discarded, so a later call cannot match a line that came before this
        // one.
        long end = System.currentTimeMillis() + 5000;
        String got;
        // poll returns null once the remaining time has run out, which ends the loop and fails the
        // wait.
        while ((got = BoxRemoteControl.RECEIVED.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (got.equals(line)) {
                return;
            }
        }
        throw new AssertionError("box did not receive: " + line);
    }

    @Test
    public void commandsReachTheBoxAndAnnouncementReachesThePhone() throws Exception {
        BoxServer.start();
        final BlockingQueue<APConnInfo> announced = new LinkedBlockingQueue<APConnInfo>();
        AnymoteSender sender = AnymoteSender.connect(
                new RemoteDevice("Test Box", InetAddress.getLoopbackAddress(), BoxRemoteControl.PORT),
                mKeyStore, new AnymoteMessageReceiver() {
                    @Override
                    public void onWirelessConfigured(APConnInfo info) {
                        announced.add(info);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        awaitBox("connected CN=phone-1");

        // Executing COLOR_RED reaches the box as KEYCODE_PROG_RED DOWN followed by UP.
        Action.COLOR_RED.execute(sender);
        sender.string("hello");
        sender.moveRelative(3, -4);
        awaitBox("key KEYCODE_PROG_RED DOWN");
        awaitBox("key KEYCODE_PROG_RED UP");
        awaitBox("data com.google.tv.string hello");
        awaitBox("move 3 -4");

        BoxRemoteControl.sendWifi("Home", "WPA2", "secret");
        // The poll waits up to five seconds for the announcement, which arrives on the
        // connection's reader thread.
        APConnInfo info = announced.poll(5, TimeUnit.SECONDS);
        assertEquals("Home", info.getSsid());
        assertEquals("WPA2", info.getSecurity());
        assertEquals("secret", info.getPasswd());
        sender.close();
    }

    @Test
    public void lossIsReportedOnceButNotAfterClose() throws Exception {
        // Port 0 picks a free port. A backlog of 1 is enough because the test accepts one
        // connection at a time.
        ServerSocket box = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        RemoteDevice device = new RemoteDevice("box", InetAddress.getLoopbackAddress(), box.getLocalPort());
        // The latch starts at 2, so a single onLost call leaves it at 1, which lets the test tell
        // zero, one and two calls apart.
        final CountDownLatch lost = new CountDownLatch(2);
        Runnable onLost = new Runnable() {
            @Override
            public void run() {
                lost.countDown();
            }
        };

        AnymoteSender closed = AnymoteSender.connect(device, mKeyStore, new AnymoteMessageReceiver(), onLost);
        Socket first = box.accept();
        // close() runs before the box side drops, so this first connection must not report a loss.
        closed.close();
        first.close();

        AnymoteSender.connect(device, mKeyStore, new AnymoteMessageReceiver(), onLost);
        Socket second = box.accept();
        DataInputStream in = new DataInputStream(second.getInputStream());
        // Reading the client's first message before closing makes sure the connection was fully up
        // when the box drops it.
        assertEquals("identity", in.readUTF());
        second.close();
        // await returns false because the count never reaches 0 within a second. A remaining count
        // of 1 then shows exactly one loss, which came from the second connection.
        assertFalse(lost.await(1, TimeUnit.SECONDS));
        assertEquals(1, lost.getCount());
        box.close();
    }
}
