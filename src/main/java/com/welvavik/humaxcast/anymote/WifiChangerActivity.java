/*
 * Shows a message naming a target network, then asks CustomNetworkWiFiManager to join that access
 * point using the SSID, security and password carried in the launching intent. The activity is the
 * manager's listener, and the first network state change it is told about ends it with RESULT_OK.
 * Callers should build the intent with createWifiChangerIntent so the expected extra is present.
 */
package com.welvavik.humaxcast.anymote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvavik.data.APConnInfo;
import com.welvavik.humaxcast.util.CustomNetworkWiFiManager;
import com.welvavik.mobile.playmote.phone.R;

import java.util.List;

public final class WifiChangerActivity extends Activity implements
        CustomNetworkWiFiManager.CustomNetworkWiFiManagerListener {
    private static final String EXTRA_AP_CONN_INFO = "ap_conn_info";
    private CustomNetworkWiFiManager mWifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_changer_layout);

        Intent intent = getIntent();
        // Without this extra, getParcelableExtra returns null and the getSsid call below throws.
        APConnInfo lastConnectInfo = (APConnInfo) intent.getParcelableExtra(EXTRA_AP_CONN_INFO);
        TextView msgTxt = (TextView) findViewById(R.id.connect_message);
        // Keeps the layout's own text and appends the SSID after one space.
        String msg = msgTxt.getText().toString() + " " + lastConnectInfo.getSsid();
        msgTxt.setText(msg);

        mWifiManager = new CustomNetworkWiFiManager(this);
        mWifiManager.setCustomNetworkWiFiManagerListener(this);
        mWifiManager.registerWiFiReceiver();
        // Connection runs only after the listener and receiver are in place.
        mWifiManager.connectAP(lastConnectInfo.getSsid(), lastConnectInfo.getSecurity(),
                lastConnectInfo.getPasswd());
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerWiFiReceiver in onCreate.
        mWifiManager.unRegisterWiFiReceiver();
        super.onDestroy();
    }

    public static Intent createWifiChangerIntent(Context ctx, APConnInfo info) {
        final Intent intent = new Intent(ctx, WifiChangerActivity.class);
        intent.putExtra(EXTRA_AP_CONN_INFO, info);
        return intent;
    }

    public void onClick(View view) {

    }

    @Override
    public void upddateWiFiScanList(List<ScanResult> scanList) {
    }

    @Override
    public void onWifiStateChange(int state) {
    }

    @Override
    public void onNetworkStateChange() {
        // The result carries no extras; the caller learns only that a network state change was
        // reported.
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onSupplicantStateChange(SupplicantState state) {
    }

}
