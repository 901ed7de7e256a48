/*
 * Wraps the platform Wi-Fi service for scanning and joining access points. After
 * registerWiFiReceiver, scan-result, Wi-Fi-state and network-state broadcasts arrive in
 * mWiFiStateReceiver, which filters and sorts scan results into the shared mWifiScanResult list
 * and forwards each event to the one listener, so setCustomNetworkWiFiManagerListener has to be
 * called before registering. connectAP and connectHiddenAP turn an SSID, a security label and a
 * key into a WifiConfiguration and pass it to connect, which adds, enables and saves it.
 * getInstance keeps one lazily created instance, though the public constructor can still make
 * others.
 */
package com.welvavik.humaxcast.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomNetworkWiFiManager {
    /**
     * Security labels matched against caller strings: connectAP tests them as substrings,
     * connectHiddenAP compares whole strings, and checkAPCapabilities searches scan capabilities
     * for WPA, WEP and IEEE8021X.
     */
    private static final String WEP = "WEP";
    private static final String EAP = "802.1xEAP";
    private static final String IEEE8021X = "IEEE8021X";
    private static final String WPA = "WPA";
    private static final String WPA2 = "WPA2";
    private static final String WPA_EAP = "WPA-EAP";
    private static final String NONE = "None";
    private static final String WPA_WPA2_PSK = "WPA/WPA2 PSK";

    private Context mContext;
    private static volatile CustomNetworkWiFiManager mInstance = null;
    /**
     * Last value of EXTRA_WIFI_STATE seen by the receiver, or -1 when the broadcast lacks that
     * extra.
     */
    private int mWifiState;

    private WifiManager mWifiManager;
    /**
     * One list object serves every scan: it is cleared and refilled in place, and this same
     * reference is what the listener receives.
     */
    private List<ScanResult> mWifiScanResult;
    /**
     * True between registerWiFiReceiver and unRegisterWiFiReceiver, so unregistering twice or
     * before registering does nothing.
     */
    private boolean mWiFiRegisterEnable = false;

    private CustomNetworkWiFiManagerListener mCustomNetworkWiFiManagerListener;

    public void setCustomNetworkWiFiManagerListener(CustomNetworkWiFiManagerListener listener) {
        mCustomNetworkWiFiManagerListener = listener;
    }

    public interface CustomNetworkWiFiManagerListener {
        void upddateWiFiScanList(List<ScanResult> list);

        void onWifiStateChange(int wifiState);

        void onNetworkStateChange();

        void onSupplicantStateChange(SupplicantState state);
    }

    private IntentFilter mIntentFilter;

    public CustomNetworkWiFiManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiScanResult = new ArrayList<ScanResult>();
    }

    /**
     * Double-checked lazy creation; the volatile field makes the fully built instance visible to
     * other threads. Only the first caller's context is kept, and later contexts are ignored.
     */
    public static CustomNetworkWiFiManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (CustomNetworkWiFiManager.class) {
                if (mInstance == null) {
                    mInstance = new CustomNetworkWiFiManager(context);
                }
            }
        }
        return mInstance;
    }

    private final BroadcastReceiver mWiFiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("shyun_wifi_receiver", "actino : " + action);
            // Scan results replace the shared list, and the listener gets that filtered, sorted
            // list.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> wifiList = mWifiManager.getScanResults();

                setWifiScanResult(wifiList);
                mCustomNetworkWiFiManagerListener.upddateWiFiScanList(mWifiScanResult);
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                mWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                mCustomNetworkWiFiManagerListener.onWifiStateChange(mWifiState);
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // Supplicant state changes are ignored.
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conManager != null) {
                    // Any active network type counts, so onNetworkStateChange fires only when some
                    // connection is CONNECTED, and a disconnect produces no callback.
                    final NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        NetworkInfo.State nState = activeNetwork.getState();
                        if (nState == NetworkInfo.State.CONNECTED) {
                            mCustomNetworkWiFiManagerListener.onNetworkStateChange();
                        }
                    }
                }
            }
        }
    };

    /**
     * The filter holds the scan-result, Wi-Fi-state and network-state broadcasts that the
     * receiver reports to the listener.
     */
    public void registerWiFiReceiver() {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mWiFiStateReceiver, mIntentFilter);
        mWiFiRegisterEnable = true;
    }

    /**
     * The flag is cleared first, so an unregister that throws is not tried again; the exception is
     * only printed.
     */
    public void unRegisterWiFiReceiver() {
        if (mWiFiRegisterEnable) {
            mWiFiRegisterEnable = false;
            try {
                mContext.unregisterReceiver(mWiFiStateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setWifiEnable(boolean enable) {
        mWifiManager.setWifiEnabled(enable);
    }

    /**
     * Passing false requests nothing. Results come later through SCAN_RESULTS_AVAILABLE_ACTION,
     * and reach the listener only while the receiver is registered.
     */
    public void setWifiScan(boolean enable) {
        if (enable) {
            if (!mWifiManager.startScan()) {
                // retry once if the first scan request fails
                mWifiManager.startScan();
            }
        }
    }

    /**
     * Drops entries with an empty SSID, which hidden networks report, then sorts what remains; the
     * list passed in is left untouched.
     */
    private List<ScanResult> setWifiScanResult(List<ScanResult> list) {
        mWifiScanResult.clear();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).SSID.isEmpty()) {
                mWifiScanResult.add(list.get(i));
            }
        }

        sortAPListsbySignalLevel(mWifiScanResult);
        return mWifiScanResult;
    }

    private void sortAPListsbySignalLevel(List<ScanResult> APList) {
        // strongest signal first, then by SSID
        Collections.sort(APList, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult p1, ScanResult p2) {
                // level is the signal in dBm, so -40 sorts before -70; equal levels fall back to
                // SSID order, e.g. "Alpha" before "beta" because uppercase letters sort first.
                if (p1.level < p2.level) return 1;
                if (p1.level > p2.level) return -1;
                return p1.SSID.compareTo(p2.SSID);
            }
        });

    }

    /**
     * Reports whether an access point needs a key: true if the capabilities string contains WPA,
     * WEP or IEEE8021X anywhere, e.g. "[WPA2-PSK-CCMP][ESS]" gives true through WPA and "[ESS]"
     * gives false.
     */
    public boolean checkAPCapabilities(String scanResultCapabilities) {
        if (scanResultCapabilities.contains(WPA) || scanResultCapabilities.contains(WEP)
                || scanResultCapabilities.contains(IEEE8021X)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * addNetwork returns the new network id; enableNetwork with true disables the other saved
     * networks so this one is chosen, reconnect starts the attempt, and saveConfiguration keeps
     * the entry.
     */
    private void connect(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        mWifiManager.enableNetwork(netId, true);
        mWifiManager.reconnect();
        mWifiManager.saveConfiguration();
    }

    public void connectAP(String ssid, String selectedAuth, String password) {

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = convertToQuotedString(ssid);

        // Branch order matters because matching is by substring: "WPA-EAP" also contains WPA, so
        // the EAP test has to come before the PSK test or an enterprise network would be set up as
        // WPA-PSK.
        if (selectedAuth.contains(WEP)) {
            // A hex key of 10, 26 or 58 digits is passed bare and anything else as a quoted ASCII
            // key, e.g. 1A2B3C4D5E stays as is while home1 is wrapped in double quotes.
            config.wepKeys[0] = isHexWepKey(password) ? password : convertToQuotedString(password);
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else if (selectedAuth.contains(WPA_EAP) || selectedAuth.contains(IEEE8021X)) {
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            if (selectedAuth.contains(WPA_EAP)) { // WPA-EAP
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            } else { // IEEE8021X
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            }
            // A non-empty password is stored quoted as preSharedKey; with an empty one the field
            // stays unset.
            if (!TextUtils.isEmpty(password)) {
                config.preSharedKey = convertToQuotedString(password);
            }
        } else if (selectedAuth.contains(WPA) || selectedAuth.contains(WPA2)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // Pairwise ciphers are set only when named in selectedAuth, so with neither TKIP nor
            // CCMP in the label none is set.
            if (selectedAuth.contains("TKIP")) {
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            }
            if (selectedAuth.contains("CCMP")) {
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            }
            config.preSharedKey = convertToQuotedString(password);
        } else {
            // open network
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        connect(config);
    }

    /**
     * Unlike connectAP, capabilities must equal a label exactly; hiddenSSID makes the platform
     * probe for an SSID that the network does not broadcast.
     */
    public void connectHiddenAP(String ssid, String capabilities, String pin) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = convertToQuotedString(ssid);
        config.hiddenSSID = true;

        if (capabilities.equals(NONE)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (capabilities.equals(WEP)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            int pinlength = pin.length();
            if (pinlength == 0) {
                // no key given
            } else if ((pinlength == 10 || pinlength == 26 || pinlength == 58) &&
                    pin.matches("[0-9A-Fa-f]*")) {
                // Only a hex key of 10, 26 or 58 digits goes in bare; any other length or a
                // non-hex character gets the key quoted as ASCII.
                config.wepKeys[0] = pin;
            } else {
                config.wepKeys[0] = "\"" + pin + "\"";
            }
        } else if (capabilities.equals(WPA_WPA2_PSK)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            int pinlength = pin.length();
            if (pinlength == 0) {
                // no key given
            } else if (pin.matches("[0-9A-Fa-f]{64}")) {
                // Exactly 64 hex digits are taken as a raw PSK, while a 63-character or non-hex
                // pin is quoted and used as a passphrase.
                config.preSharedKey = pin;
            } else {
                config.preSharedKey = "\"" + pin + "\"";
            }
        } else if (capabilities.equals(EAP)) {
            // EAP is not handled for hidden networks
            return;
        }
        connect(config);
    }

    /**
     * Null or empty input gives an empty string; a string that already starts and ends with a
     * double quote is returned as is, otherwise quotes are added, so home becomes "home" and
     * "home" stays unchanged. A lone quote character counts as already quoted.
     */
    public String convertToQuotedString(String string) {
        Log.d("CALLPATH", "HuWifi convertToQuotedString");
        if (TextUtils.isEmpty(string)) {
            return "";
        } else {
            int lastPos = string.length() - 1;

            if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
                return string;
            } else {
                return "\"" + string + "\"";
            }
        }
    }

    /**
     * Scans from the end and stops at the first non-hex character; an empty key returns true,
     * which isHexWepKey avoids by checking the length first.
     */
    private boolean isHex(String key) {
        for (int i = key.length() - 1; i >= 0; i--) {
            char c = key.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f')) {
                return false;
            }
        }

        return true;
    }

    private boolean isHexWepKey(String wepKey) {
        final int len = wepKey.length();

        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }

        return isHex(wepKey);
    }
}
