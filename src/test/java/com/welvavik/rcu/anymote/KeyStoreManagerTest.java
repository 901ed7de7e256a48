package com.welvavik.rcu.anymote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {

    @Test
    public void identityIsCreatedOnceAndNeededToConnect() throws Exception {
        KeyStoreManager keyStore = new KeyStoreManager(RuntimeEnvironment.getApplication());
        assertFalse(keyStore.hasServerIdentityAlias());
        try {
            AnymoteSender.connect(new RemoteDevice("box", InetAddress.getLoopbackAddress(), 1), keyStore,
                    new AnymoteMessageReceiver(), new DummyRunnable());
            fail("connected without an identity");
        } catch (IOException expected) {
            // no identity, no connection
        }

        keyStore.initializeKeyStore("first");
        byte[] first = keyStore.getServerIdentityCertificate();
        KeyStoreManager reopened = new KeyStoreManager(RuntimeEnvironment.getApplication());
        assertTrue(reopened.hasServerIdentityAlias());
        reopened.initializeKeyStore("second");
        assertArrayEquals(first, new KeyStoreManager(RuntimeEnvironment.getApplication())
                .getServerIdentityCertificate());
    }

    private static final class DummyRunnable implements Runnable {
        @Override
        public void run() {
        }
    }
}
