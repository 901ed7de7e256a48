/*
 * Hosts the settings screen. It sets up a toolbar whose back icon closes the activity and adds a
 * SettingsFragment on first creation. When that fragment reports a device setting change, it calls
 * changeDevice, starts the activity built by InitActivity.createIntent and finishes itself.
 */
package com.welvavik.humaxcast;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.Log;

public class SettingsActivity extends HumaxCastActivity
        implements SettingsFragment.OnSettingChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.trace();
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = getActionBarToolbar();

        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fragment is added only when there is no saved state, because after recreation the
        // fragment manager restores the existing fragment and adding it again would stack a second
        // copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, SettingsFragment.newInstance())
                    .commit();
        }
        getLUtils().setStatusBarColor(getResources().getColor(R.color.van_indigo));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.trace();
    }

    @Override
    protected void onConnected(ICommandSender sender, HumaxCast api) {
        Log.trace();
    }

    @Override
    protected int getSelfNavDrawerItemId() {
        return NAVDRAWER_ITEM_SETTINGS.getId();
    }

    @Override
    public void onSettingChanged(String key, String value) {
        // The key is matched without regard to case, and any other key is ignored. The value is
        // never read.
        if(key.equalsIgnoreCase(SettingsFragment.KEY_DEVICE)) {
            changeDevice();
            startActivity(InitActivity.createIntent(this));
            finish();
        }
    }
}
