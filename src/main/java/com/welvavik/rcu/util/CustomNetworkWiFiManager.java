/*
 * Wraps Android's WifiManager to scan for access points, track Wi-Fi and network state, and join
 * networks. A single broadcast receiver turns system Wi-Fi broadcasts into calls on one registered
 * listener, so setCustomNetworkWiFiManagerListener must come before registerWiFiReceiver. Scan
 * results are filtered and sorted into a list held by the instance and then passed to the
 * listener. connectAP and connectHiddenAP build a WifiConfiguration from a security string and a
 * password, then hand it to connect, which adds, enables and saves it. One instance is usually
 * shared through getInstance.
 */
package com.welvavik.rcu.util;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomNetworkWiFiManager 
{
	// networking
	private Context mContext;
	private WifiManager mWifiManager;
	private IntentFilter mIntentFilter;
	private CustomNetworkWiFiManagerListener mCustomNetworkWiFiManagerListener;
	private List<ScanResult> mWifiScanResult;
	/**
	 * Last Wi-Fi state read from a broadcast; -1 if the intent carried no state extra.
	 */
	private int mWifiState;
	/**
	 * Guards unRegisterWiFiReceiver so it only unregisters after registerWiFiReceiver has run.
	 */
	private boolean mWiFiRegisterEnable=false;

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile CustomNetworkWiFiManager mInstance = null;
	private final BroadcastReceiver mWiFiStateReceiver = new BroadcastReceiver() {
    	 @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             android.util.Log.i("devuser_wifi_receiver","actino : "+action);
             if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) 
             {
            	 // The same list object is passed to the listener and is cleared and refilled on
            	 // the next scan.
            	 setWifiScanResult(mWifiManager.getScanResults());
            	 mCustomNetworkWiFiManagerListener.upddateWiFiScanList(mWifiScanResult);
             } 
             else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) 
             {
            	 mWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1); 
            	 mCustomNetworkWiFiManagerListener.onWifiStateChange(mWifiState);
             } 
             else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
             {
            	 // supplicant state changes are ignored
             }
             else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
             {	
            	 // Connectivity is read from the active network, not from the broadcast's extras,
            	 // and the listener hears only of the CONNECTED state.
            	 ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		            if(conManager != null)
		            {
			            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
			            if( networkInfo != null )
			            {
				            if(networkInfo.getState() == NetworkInfo.State.CONNECTED ) 
				           	 mCustomNetworkWiFiManagerListener.onNetworkStateChange();
			            }
		            }
             }
         }
    };
    
	public void setCustomNetworkWiFiManagerListener(CustomNetworkWiFiManagerListener listener)
	{
		mCustomNetworkWiFiManagerListener = listener;
	}
	public CustomNetworkWiFiManager(Context context)
	{
		mContext = context;
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mWifiScanResult = new ArrayList<ScanResult>();
	}
    /**
     * Only the first call's context is kept; the context passed on later calls is ignored. The
     * constructor stays public, so separate instances can still be built.
     */
    public static CustomNetworkWiFiManager getInstance(Context context) 
    {
    	if (mInstance == null) 
    	{
    		synchronized (CustomNetworkWiFiManager.class) 
    		{
    			if (mInstance == null) 
    			{
    				mInstance = new CustomNetworkWiFiManager(context);
    			}
    		}
    	}
    	return mInstance;
    }
    /**
     * Scan-result, wifi-state and network-state broadcasts are registered. The listener must be
     * set first, or the receiver throws NullPointerException. A second call registers the
     * receiver again.
     */
    public void registerWiFiReceiver()
    {
    	 mIntentFilter = new IntentFilter();
    	 mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    	 mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    	 mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
         mContext.registerReceiver(mWiFiStateReceiver, mIntentFilter);
         mWiFiRegisterEnable=true;
    }
    public void unRegisterWiFiReceiver()
    {
    	if(mWiFiRegisterEnable)
    	{
    		// The flag is cleared before unregistering, so it stays false even if
    		// unregisterReceiver throws.
    		mWiFiRegisterEnable=false;
    		try
    		{
    			mContext.unregisterReceiver(mWiFiStateReceiver);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
	public void setWifiEnable(boolean enable)
	{
		mWifiManager.setWifiEnabled(enable);
	}
	public void setWifiScan(boolean enable)
	{
		if(enable)
		{
			// When the first scan request returns false, one more request is made and its result
			// is not checked.
			if(!mWifiManager.startScan())
				mWifiManager.startScan();
		}
	}
    /**
	 * Method to set mWifiScanResult
	 * 
	 * @param scanResult
	 */
	private List<ScanResult> setWifiScanResult(List<ScanResult> scanResult) {
		// Keeps only entries with a non-empty SSID. For example, three results where one has SSID
		// "" leave two entries.
		mWifiScanResult.clear();
		for(int i = 0; i < scanResult.size(); i++)
		{
			if(scanResult.get(i).SSID.isEmpty() == false)
			{
				mWifiScanResult.add(scanResult.get(i));
			}
		}
		//sort AP lists	-> strongest signal first, same signal strength : by SSID
		sortAPListsbySignalLevel(mWifiScanResult);
		return mWifiScanResult;
	}
    private void sortAPListsbySignalLevel(List<ScanResult> APList)
	{
		// Stronger signal first: a level of -40 dBm sorts before -70 dBm. Equal levels are ordered
		// by SSID string comparison.
		Collections.sort(APList, new Comparator<ScanResult>() 
		{
	         public int compare(ScanResult p1, ScanResult p2) 
			 {
	        	 if(p1.level < p2.level)
	        	 {
	        		 return 1;
	        	 }
	        	 else if(p1.level > p2.level)
	        	 {
	        		 return -1;
	        	 }
	        	 else
	        	 {
	        		 return p1.SSID.compareTo(p2.SSID);
	        	 }
	         }
		});
	}
    /**
     * Returns true if the capabilities string contains "WPA", "WEP" or "IEEE8021X". For example,
     * "[WPA2-PSK-CCMP][ESS]" gives true and "[ESS]" gives false.
     */
    public boolean checkAPCapabilities(String capabilities)
    {
    	if(capabilities.contains("WPA") ||capabilities.contains(WEP) || capabilities.contains(IEEE8021X))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    /**
	 * Method to connect Wi-Fi
	 * 
	 * @param wifiConfig
	 */
	private void connect(WifiConfiguration wifiConfig) {

		/* Add the configuration to the network list. */
		int netId = mWifiManager.addNetwork(wifiConfig);

		// Passing true as the second argument disables the other configured networks so that this
		// one is tried.
		mWifiManager.enableNetwork(netId, true);
		mWifiManager.reconnect();
		mWifiManager.saveConfiguration();
	}
	/**
	 * These tokens are matched by substring in connectAP and checkAPCapabilities, but by exact
	 * equality in connectHiddenAP.
	 */
	private static final String WEP = "WEP";

	private static final String NONE = "None";

	private static final String IEEE8021X = "IEEE8021X";

	private static final String EAP = "802.1xEAP";

	private static final String WPA_EAP = "WPA-EAP";

	private static final String WPA2 = "WPA2";

	private static final String WPA = "WPA";

	private static final String WPA_WPA2_PSK = "WPA/WPA2 PSK";
	/**
	 * The checks run in order: WEP, then EAP/802.1X, then WPA, otherwise open. The EAP check must
	 * come before the WPA check because "WPA-EAP" also contains "WPA". For example,
	 * "[WPA2-PSK-CCMP]" selects WPA_PSK with the CCMP pairwise cipher.
	 */
	public void connectAP(String SSID, String type, String Password) {

		WifiConfiguration config = new WifiConfiguration();

		config.SSID = convertToQuotedString(SSID);
		if (type.contains(WEP)) 
		{
			// A WEP key of 10, 26 or 58 hex digits is stored raw; any other key is stored quoted
			// as an ASCII passphrase.
			config.wepKeys[0] = isHexWepKey(Password) ? Password : convertToQuotedString(Password);
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		} 
		else if (type.contains(WPA_EAP) || type.contains(IEEE8021X)) 
		{
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

			if (type.contains(WPA_EAP)) 
			{
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			} 
			else 
			{
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			}

			if (TextUtils.isEmpty(Password) == false) 
			{
				config.preSharedKey = convertToQuotedString(Password);
			}
		}
		else if(type.contains(WPA) || type.contains(WPA2))
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			if (type.contains("TKIP")) 
			{
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			}
			if (type.contains("CCMP")) 
			{
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			}
			config.preSharedKey = convertToQuotedString(Password);
		}
		else
		{
			// 기타 OPEN PROFILE
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		connect(config);
	}
	/**
	 * security must exactly equal "None", "WEP", "WPA/WPA2 PSK" or "802.1xEAP". With "802.1xEAP"
	 * the method returns without connecting. Any other value connects with only the SSID and
	 * hiddenSSID set.
	 */
	public void connectHiddenAP(String SSID,String security, String Password)
	{
		WifiConfiguration config = new WifiConfiguration();	
		config.SSID = convertToQuotedString(SSID);

		config.hiddenSSID=true;
		if(security.equals(NONE))
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		else if(security.equals(WEP))
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			int length = Password.length();
			// With an empty WEP password, wepKeys[0] is left unset.
			if (length != 0)
			{
				// WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
				if ((length == 10 || length == 26 || length == 58) && Password.matches("[0-9A-Fa-f]*")) 
				{
					config.wepKeys[0] = Password;
				} 
				else 
				{
					config.wepKeys[0] = '"' + Password + '"';
				}
			}
		}
		else if(security.equals(WPA_WPA2_PSK))
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			int length = Password.length();
			// WPA-PSK
			if (length != 0) 
			{
				// A 64-digit hex value is used as a raw PSK; any other non-empty password is
				// quoted as a passphrase.
				if (Password.matches("[0-9A-Fa-f]{64}")) 
				{
					config.preSharedKey = Password;
				} 
				else 
				{
					config.preSharedKey = '"' + Password + '"';
				}
			}
		}
		else if(security.equals(EAP))
		{
			return;
		}
		
		connect(config);
	}
	/**
	 * Null or empty input returns "". A value that already starts and ends with '"' is returned
	 * unchanged. Otherwise it is wrapped in quotes, so home becomes "home".
	 */
	public String convertToQuotedString(String string) 
	{
		android.util.Log.d("CALLPATH","HuWifi convertToQuotedString");
		if(TextUtils.isEmpty(string))
		{
			return "";
		}
		else
		{
			 int lastPos = string.length() - 1;
			 if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) 
			 {
				return string;
			 }
			 return "\"" + string + "\"";
		}
	}
	private  boolean isHex(String key) 
	{
		for (int i = key.length() - 1; i >= 0; i--) 
		{
			final char c = key.charAt(i);
			if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
					&& c <= 'f')) 
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * "0123456789" has 10 hex digits and passes; "012345678g" has the right length but fails the
	 * hex check.
	 */
	private boolean isHexWepKey(String wepKey) {
		final int len = wepKey.length();
		if (len != 10 && len != 26 && len != 58) 
		{
			return false;
		}
		return isHex(wepKey);
	}
	/**
	 * Callbacks are invoked from the receiver's onReceive. A listener set to null makes any
	 * received broadcast throw.
	 */
	public interface CustomNetworkWiFiManagerListener
	{
		public void upddateWiFiScanList(List<ScanResult> result );
		public void onWifiStateChange(int state);
		public void onSupplicantStateChange(SupplicantState mSupplicantState );
		public void onNetworkStateChange();
	}
}
