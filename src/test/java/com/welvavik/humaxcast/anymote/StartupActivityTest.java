/*
 * Checks that launching StartupActivity, with CoreService bound in-process, creates a server
 * identity in KeyStoreManager on the first launch and hands off to InitActivity, and that a second
 * launch hands off to InitActivity again while the identity remains. The start helper builds the
 * activity and polls the main looper until the activity starts another one.
 */
package com.welvavik.humaxcast.anymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.welvavik.humaxcast.InitActivity;
import com.welvavik.rcu.anymote.CoreService;
import com.welvavik.rcu.anymote.KeyStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * Builds and sets up a fresh StartupActivity, then up to 200 times advances the main looper by
     * 100 ms of virtual time and sleeps 50 ms of real time, returning the first intent the
     * activity starts; the real sleeps let results from other threads reach the looper, with about
     * 10 seconds of real waiting before the test fails.
     */
    private static Intent start() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void firstStartCreatesTheIdentityAndSecondStartKeepsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Routes bindService calls for the CoreService component to the binder of a
        // Robolectric-created CoreService, so the activity binds to it in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                Robolectric.setupService(CoreService.class).onBind(null));
        // Precondition: the key store starts without the alias, so the later true can only come
        // from the first launch.
        assertFalse(new KeyStoreManager(app).hasServerIdentityAlias());

        Intent next = start();
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new KeyStoreManager(app).hasServerIdentityAlias());

        // The second launch uses the same application and key store, so the alias created by the
        // first launch must still be there.
        next = start();
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new KeyStoreManager(app).hasServerIdentityAlias());
    }
}
