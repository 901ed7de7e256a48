/*
 * Shows a startup screen until the base activity reports a connection, then opens the next screen
 * and closes itself. When onConnected receives no HumaxCast api, a standalone RemoteActivity
 * opens. Otherwise getDefaultActivity picks the screen from the api's content providers.
 */
package com.welvavik.humaxcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvavik.humaxcast.anymote.AnymoteBaseActivity;
import com.welvavik.humaxcast.model.h1de.ArdMediathekActivity;
import com.welvavik.humaxcast.model.videociety.VideoCietyActivity;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.Log;

import java.util.List;

public class InitActivity extends AnymoteBaseActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, InitActivity.class);
        // CLEAR_TASK with NEW_TASK clears any existing task, so this activity becomes the root of
        // a fresh one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        Log.trace();

        getLUtils().setStatusBarColor(getResources().getColor(R.color.van_primary_dark));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.trace();
    }

    @Override
    protected void onConnected(ICommandSender sender, HumaxCast api) {
        super.onConnected(sender, api);
        Intent intent = null;
        Log.trace();
        // A null api leads to the remote control with KEY_STANDALONE set to true.
        if ( api == null) {
            Log.d("Start REMOTE activity");
            intent = new Intent(this, RemoteActivity.class);
            intent.putExtra(RemoteActivity.KEY_STANDALONE, true);
        } else {
            Log.d("Start HUMAX CAST activity: " + api.getContentProviders().toString());
            intent = new Intent(this, getDefaultActivity(api));
        }
        if (intent != null)
            startActivity(intent);

        // Finishing removes the startup screen, so Back from the next screen does not return to
        // it.
        finish();
    }

    private Class<? extends Activity> getDefaultActivity(HumaxCast api) {
        List<HumaxCast.ContentProvider> cpList = api.getContentProviders();
        Class<? extends Activity> activityClass;
        // With no content providers, the plain remote is the fallback.
        if (cpList.isEmpty()) {
            activityClass = RemoteActivity.class;
        } else {
            // Only the first provider decides: for a list [ARD_MEDIATHEK, VIDEOCIETY],
            // ArdMediathekActivity opens. Any other provider falls back to RemoteActivity.
            switch (cpList.get(0)) {
                case VIDEOCIETY:
                    activityClass = VideoCietyActivity.class;
                    break;
                case ARD_MEDIATHEK:
                     activityClass = ArdMediathekActivity.class;
                    break;
                default:
                    activityClass= RemoteActivity.class;
                    break;
            }
        }
        return activityClass;
    }
}
