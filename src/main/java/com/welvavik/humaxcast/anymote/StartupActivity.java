/*
 * Shows a startup screen until the core service connects, makes sure the key store holds a server
 * identity alias, and then forwards the launching intent to InitActivity. If the alias is missing,
 * an AsyncTask builds the key store in the background using the device ID. Its completion callback
 * sets keystoreAvailable and calls stepNext. Otherwise stepNext is posted shortly after.
 * onNewIntent stores each new intent but forwards it only once keystoreAvailable is set, so an
 * intent that arrives during initialization is forwarded by the later stepNext.
 */
package com.welvavik.humaxcast.anymote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.welvavik.humaxcast.InitActivity;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.CoreService;
import com.welvavik.rcu.anymote.CoreServiceActivity;
import com.welvavik.rcu.anymote.KeyStoreManager;
import com.welvavik.util.LUtils;
import com.welvavik.util.Log;

public class StartupActivity extends CoreServiceActivity {

    private SharedPreferences mPreferences;

    /**
     * Set on the main thread once the key store is known to hold the alias. It gates forwarding in
     * onNewIntent.
     */
    private boolean keystoreAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup);

        mPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Putting null removes the key, so both group entries are cleared synchronously each time
        // the activity is created.
        mPreferences.edit().putString("ard_group_1st", null).commit();
        mPreferences.edit().putString("video_group_1st", null).commit();

        Log.trace();
        
        LUtils.getInstance(this).setStatusBarColor(getResources().getColor(R.color.van_primary_dark));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.trace();
    }

    @Override
    protected void onServiceAvailable(CoreService coreService) {
        if (!getKeyStoreManager().hasServerIdentityAlias()) {
            // This is long-running operation, use AsyncTask for it
            new KeystoreInitializerTask(getUniqueId()).execute(getKeyStoreManager());
            // So, after async task execution, step next will be performed from postExecute callback
        } else {
            keystoreAvailable = true;
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    stepNext();
                }
            };
            // Forwards about 100 ms later from the main looper, not inside the service callback.
            handler.sendEmptyMessageDelayed(0, 100);
        }
    }

    @Override
    protected void onServiceDisconnecting(CoreService coreService) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        if (keystoreAvailable) {
            stepNext();
        }
    }

    /**
     * Copies the action and all extras of the current intent onto an InitActivity intent. That
     * intent is the newest one set by onNewIntent. Nothing here finishes this activity, so each
     * call starts InitActivity again.
     */
    private void stepNext() {
        Log.trace();
        Intent intent = getIntent();
        Intent next = new Intent(this, InitActivity.class);
        if (intent != null) {
            next.setAction(intent.getAction());
            next.putExtras(intent);
        }
        next.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(next);
    }

    /**
     * Falls back to "emulator" when the settings provider has no Android ID, so initializeKeyStore
     * never receives null.
     */
    private String getUniqueId() {
        String result = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (result == null) {
            //Workaround for emulator
            result = "emulator";
        }
        return result;
    }

    private class KeystoreInitializerTask extends AsyncTask<KeyStoreManager, Void, Void> {

        private final String id;

        public KeystoreInitializerTask(String id) {
            this.id = id;
        }

        @Override
        protected Void doInBackground(KeyStoreManager... params) {
            // execute is called with exactly one manager, and any other count fails the task.
            if (params.length != 1) {
                throw new IllegalStateException("Only one key store manager expected");
            }
            params[0].initializeKeyStore(id);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so this write is ordered with reads in
            // onNewIntent.
            keystoreAvailable = true;
            stepNext();
        }
    }

}
