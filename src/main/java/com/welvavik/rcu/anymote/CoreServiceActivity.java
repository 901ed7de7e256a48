/*
 * Binds to CoreService with BIND_AUTO_CREATE in onCreate and unbinds in onDestroy. The subclass
 * hears of the service through onServiceAvailable when it arrives, and through
 * onServiceDisconnecting before it goes. releaseService makes the second hook run at most once per
 * connection, whether the binding is lost or the activity is destroyed.
 */
package com.welvavik.rcu.anymote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;

/**
 * Activity bound to CoreService for its whole life.
 */
public abstract class CoreServiceActivity extends ActionBarActivity {

    private CoreService mCoreService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mCoreService = ((CoreService.LocalBinder) binder).getService();
            onServiceAvailable(mCoreService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            releaseService();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, CoreService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        releaseService();
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void releaseService() {
        if (mCoreService != null) {
            CoreService coreService = mCoreService;
            // The field is cleared before the hook runs, so getCoreService already returns null
            // inside onServiceDisconnecting and a repeated call does nothing.
            mCoreService = null;
            onServiceDisconnecting(coreService);
        }
    }

    protected CoreService getCoreService() {
        return mCoreService;
    }

    protected KeyStoreManager getKeyStoreManager() {
        // Throws NullPointerException if called before onServiceAvailable or after the service is
        // released.
        return mCoreService.getKeyStoreManager();
    }

    protected abstract void onServiceAvailable(CoreService coreService);

    protected abstract void onServiceDisconnecting(CoreService coreService);
}
