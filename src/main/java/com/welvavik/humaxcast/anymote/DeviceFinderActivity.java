/*
 * Runs a Wi-Fi broadcast search for remote devices and returns the chosen one as the activity
 * result. A small state machine drives the screen. onStart enters SearchState, which starts a
 * BroadcastDiscoveryClient thread aimed at the subnet broadcast address and arms a ten-second
 * timeout. Replies arrive on broadcastHandler, are kept in TrackedDevices and listed through
 * DeviceFinderListAdapter in a dialog. A reply or the timeout then leads to ConnectState, the
 * dialog or HelpState, and HelpState's scan button starts a new search. The active flag guards the
 * delayed messages across onPause and onResume, and onStop returns to IdleState.
 */
package com.welvavik.humaxcast.anymote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.welvavik.humaxcast.util.Debug;
import com.welvavik.humaxcast.widget.ClickableImageView;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.BroadcastAdvertisement;
import com.welvavik.rcu.anymote.BroadcastDiscoveryClient;
import com.welvavik.rcu.anymote.RemoteDevice;
import com.welvavik.util.LUtils;
import com.welvavik.util.Log;
import com.welvavik.util.StateMachine;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public final class DeviceFinderActivity extends ActionBarActivity {
    public static final String EXTRA_REMOTE_DEVICE = "remote_device";
    public static final String EXTRA_RECENTLY_CONNECTED = "recently_connected";
    /**
     * Device passed in by the caller. Its row is bolded when the recent list is empty, and it can
     * be reconnected automatically if it is also in recentlyConnectedDevices.
     */
    private RemoteDevice previousRemoteDevice;
    /**
     * Read from the intent in onCreate. Its first entry decides which row is bolded, and when
     * Debug.isDebugDevices() is true every entry is listed below the separator row.
     */
    private List<RemoteDevice> recentlyConnectedDevices;

    private final DeviceFinderListAdapter dataAdapter = new DeviceFinderListAdapter();
    private View mLogo;
    private View mHelp;
    private View mSearching;
    private ClickableImageView mScanButton;
    private RobotoTextView     mHelpMsg1;
    private RobotoTextView 	   mTapDevice;

    private WifiManager wifiManager;
    
    /**
     * Builds the launch intent; onCreate reads both extras back from it.
     */
    public static Intent createConnectIntent(Context ctx, RemoteDevice remoteDevice, ArrayList<RemoteDevice> recentlyConnected) {
        Intent intent = new Intent(ctx, DeviceFinderActivity.class);
        intent.putExtra(DeviceFinderActivity.EXTRA_REMOTE_DEVICE, remoteDevice);
        intent.putParcelableArrayListExtra(DeviceFinderActivity.EXTRA_RECENTLY_CONNECTED, recentlyConnected);
        return intent;        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.trace();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_finder);

        previousRemoteDevice = getIntent().getParcelableExtra(EXTRA_REMOTE_DEVICE);
        recentlyConnectedDevices = getIntent().getParcelableArrayListExtra(EXTRA_RECENTLY_CONNECTED);
        
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mLogo = findViewById(R.id.logo);
        mHelp = findViewById(R.id.help);
        mSearching = findViewById(R.id.searching);
        mScanButton = (ClickableImageView)findViewById(R.id.btn_scan);

        // Starts idle; the search only begins in onStart, once the broadcast address has been
        // computed.
        mStateMachine.changeStateDirectly(new IdleState());

        // Discovery replies and delayed messages land here on the main thread. They are passed on
        // only while the current state is a SearchState; in any other state the callback returns
        // false and handles nothing.
        broadcastHandler = new Handler(new Handler.Callback(){
            public boolean handleMessage(Message msg) {    
                StateMachine.State state = mStateMachine.getCurrentState();
                if( state instanceof SearchState ) {
                    return ((SearchState)state).handleMessage(msg);
                }
                return false;
            }
        });
        
        LUtils.getInstance(this).setStatusBarColor(this.getResources().getColor(R.color.van_primary_dark));
    }

    @Override
	protected void onStart() {
		super.onStart();
		
		// Computed on every start, before SearchState gives it to the discovery client; on failure
		// the activity is cancelled and finished.
		try {
            broadcastAddress = getBroadcastAddress();
        } catch (IOException e) {
            Log.e("Failed to get broadcast address");
            setResult(RESULT_CANCELED, null);
            finish();
        }
		
		mStateMachine.changeStateDirectly( new SearchState() );
	}
    
    @Override
	protected void onDestroy() {
		Log.trace();
		super.onDestroy();
	}
    
	@Override
	protected void onPause() {
		Log.trace();
	    // While paused, delayed messages are dropped (see the active check in SearchState), and
	    // pending ones are removed here; onResume sends a search's message again.
	    active = false;
	    broadcastHandler.removeMessages(DELAYED_MESSAGE);
	    super.onPause();
	}

	@Override
    protected void onResume() {
		Log.trace();
	    super.onResume();
	    active = true;
	    // A search that onPause cut short gets back what it lost: the found notice if a device
	    // has answered, else the timeout.
	    if (mStateMachine.getCurrentState() instanceof SearchState && !broadcastHandler.hasMessages(DELAYED_MESSAGE)) {
	        // The 100 ms delay matches the found notice in handleMessage, and 10000 ms matches the
	        // search timeout in SearchState.onEnter.
	        boolean found = trackedDevices.size() > 0;
	        DelayedMessage lost = found ? DelayedMessage.HUMAX_PG_DEVICE_FOUND : DelayedMessage.BROADCAST_TIMEOUT;
	        broadcastHandler.sendMessageDelayed(lost.obtainMessage(broadcastHandler), found ? 100 : 10000);
	    }
	}
	
	@Override
	protected void onStop() {		
	    // Leaving SearchState here stops the discovery client and drops pending delayed messages
	    // through its onLeave.
	    mStateMachine.changeStateDirectly( new IdleState() );
	    super.onStop();
	}
	
	private InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        
        // DhcpInfo stores the first octet in the lowest byte of the int, so shifting by k*8 from
        // k=0 yields the octets in address order.
        for (int k = 0; k < 4; k++)
        {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        
        return InetAddress.getByAddress(quads);
    }
	
	/**
	 * Recolors the title text, the title divider and the positive button. It runs from
	 * PopupState's show listener, after the dialog's views have been created, and finds them by
	 * system resource ids.
	 */
	private void customizeDialog(AlertDialog dialog) {
    	int titleId = 0;
    	
    	titleId = getResources().getIdentifier("alertTitle", "id", "android");
    	TextView mTitle = ((TextView) dialog.findViewById(titleId));
    	mTitle.setTextColor(getApplicationContext().getResources().getColor(R.color.van_primary_dark));
    	
    	titleId = Resources.getSystem().getIdentifier("titleDivider", "id", "android");
        View titleDivider = dialog.findViewById(titleId);
        titleDivider.setBackgroundResource(R.color.van_primary_dark);
        
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE); 
        okButton.setTextColor(getApplicationContext().getResources().getColor(R.color.van_primary_dark));
    }
	
	/**
	 * Wi-Fi counts as usable only when it is enabled and the current connection has a nonzero IP
	 * address.
	 */
	private boolean isWifiAvailable() {
		boolean result = false;
		if( wifiManager.isWifiEnabled() ) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				if( wifiInfo.getIpAddress() != 0 ) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the SSID of the joined network, or null when isWifiAvailable is false or there is no
	 * connection info.
	 */
	private String getNetworkName() {
		String data = null;
		if( isWifiAvailable() ) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if( wifiInfo != null ) {
				data = wifiInfo.getSSID();
			}
		}
			
		return data;
	}

    /**
     * The what-value that tags a discovery reply; handleMessage expects a BroadcastAdvertisement
     * in the message's obj.
     */
    public final static int BROADCAST_RESPONSE = 100;
    /**
     * One what-value is shared by both DelayedMessage kinds, so a single removeMessages call
     * cancels whichever timer is pending.
     */
    private final static int DELAYED_MESSAGE = 101;

    private enum DelayedMessage {
        BROADCAST_TIMEOUT, HUMAX_PG_DEVICE_FOUND;

        /**
         * Puts this constant in obj; handleMessage switches on obj to tell the timeout apart from
         * the found notice.
         */
        Message obtainMessage(Handler handler) {
            Message message = handler.obtainMessage(DELAYED_MESSAGE);
            message.obj = this;
            return message;
        }
    }

    /**
     * Lists tracked devices in sorted order. When Debug.isDebugDevices() is true, a separator row
     * at index trackedDevices.size() follows, then every recently connected device.
     */
    private class DeviceFinderListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getTotalSize();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the separator row is disabled. Outside debug mode that index equals getCount,
            // so no row is disabled.
            return position != trackedDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return getRemoteDevice(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, and the item click listener maps it back through
            // getRemoteDevice.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // The separator row is inflated fresh and never reused. It is not a ListEntryView,
            // which is why recycled views are type-checked below.
            if (position == trackedDevices.size()) {
                convertView = getLayoutInflater().inflate(R.layout.device_list_separator_layout, null);
                return convertView;
            }

            ListEntryView entry;
            if (convertView != null && convertView instanceof ListEntryView) {
                entry = (ListEntryView)convertView;
                view = entry;
            }
            else {
                entry = (ListEntryView)getLayoutInflater().inflate(R.layout.device_list_item_layout, null);
                view = entry;
            }

            // The row to bold is the most recent connection when the recent list has any entries,
            // otherwise the device passed in the intent.
            if( recentlyConnectedDevices.size() > 0 )
            	entry.setListEntry(getRemoteDevice(position), recentlyConnectedDevices.get(0));
            else entry.setListEntry(getRemoteDevice(position),previousRemoteDevice);

            return view;
        }

        /**
         * In debug mode, with two tracked and three recent devices, this gives 2 + 3 + 1 = 6 rows;
         * the extra row is the separator.
         */
        private int getTotalSize() {
            if(Debug.isDebugDevices())
                return trackedDevices.size() + recentlyConnectedDevices.size() + 1;
            return trackedDevices.size();
        }

        /**
         * Returns null for the separator and for out-of-range positions. With two tracked devices,
         * positions 0 and 1 are tracked and 2 is the separator; position 3 maps to
         * recentlyConnectedDevices index 3 - 2 - 1 = 0.
         */
        private RemoteDevice getRemoteDevice(int position) {
            RemoteDevice remote = null;
            if (position < trackedDevices.size()) {
                remote = trackedDevices.get(position);
            }
            else if( Debug.isDebugDevices()){
                if(position != trackedDevices.size() && position < getTotalSize()){
                    remote = recentlyConnectedDevices.get(position-trackedDevices.size()-1);
                }
            }
            return remote;
        }
    }

    private abstract class BaseState extends StateMachine.State { }

    /**
     * Has no behaviour of its own. It holds the screen before onStart's search and after onStop,
     * and the handler ignores messages in it.
     */
    private class IdleState extends BaseState {
        protected void onEnter(StateMachine.State prevState) { };
    }

    /**
     * Builds its dialog on entry without showing it; subclasses decide when to show it, and
     * leaving the state dismisses it if it is visible.
     */
    abstract class PopupState extends BaseState {
        AlertDialog mDialog;

        @Override
        protected void onEnter(StateMachine.State prevState) {
            mDialog = createDialog();
            mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            	public void onShow(DialogInterface d) {
        			customizeDialog((AlertDialog) d);
            	}
            });
        }

        @Override
        protected void onLeave(StateMachine.State nextState) {
            // A dialog that was never shown is left alone; mDialog is cleared only after a
            // dismiss.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        protected final AlertDialog getDialog() {
            return mDialog;
        }

        protected abstract AlertDialog createDialog();
    }

    /**
     * Shows the help view and sets the scan button to start a new search. The listener is removed
     * on leave, so clicks do nothing in other states.
     */
    class HelpState extends BaseState implements View.OnClickListener {

        @Override
        protected void onEnter(StateMachine.State prevState) {
            mHelp.setVisibility(View.VISIBLE);
            mScanButton.setOnClickListener(this);
        }

        @Override
        protected void onLeave(StateMachine.State nextState) {
            mHelp.setVisibility(View.GONE);
            mScanButton.setOnClickListener(null);
        }

        @Override
        public void onClick(View v) {
            mStateMachine.changeStateDirectly( new SearchState());
        }
    }

    class SearchState extends PopupState implements Handler.Callback {

        @Override
        protected void onEnter(StateMachine.State prevState) {
            // The dialog is built first, even when Wi-Fi is missing and the state moves straight
            // on to HelpState.
            super.onEnter(prevState);

            if( !isWifiAvailable() )
            {
                mStateMachine.changeStateDirectly( new HelpState());
            }
            else {
                mLogo.setVisibility(View.GONE);
                mHelp.setVisibility(View.GONE);
                mSearching.setVisibility(View.VISIBLE);

                // Each search starts from an empty device list, so devices from an earlier search
                // disappear.
                trackedDevices.clear();

                // The client is given the handler so its replies reach handleMessage. It runs on
                // its own thread until onLeave stops it.
                broadcastClient = new BroadcastDiscoveryClient(broadcastAddress, broadcastHandler);
                broadcastClientThread = new Thread(broadcastClient);
                broadcastClientThread.start();

                // If no device answers within ten seconds, this timeout moves the screen to
                // HelpState.
                Message message = DelayedMessage.BROADCAST_TIMEOUT.obtainMessage(broadcastHandler);
                broadcastHandler.sendMessageDelayed(message, 10000);
            }
        }

        @Override
        protected void onLeave(StateMachine.State nextState) {
            mSearching.setVisibility(View.GONE);
            mLogo.setVisibility(View.GONE);

            if (broadcastClient != null) {
                broadcastClient.stop();
                broadcastClient = null;
            }
            // Cancels a pending timeout or found notice so that it cannot fire in the next state.
            broadcastHandler.removeMessages(DELAYED_MESSAGE);

            super.onLeave(nextState);
        }

        @Override
        protected AlertDialog createDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceFinderActivity.this, AlertDialog.THEME_HOLO_LIGHT);
            LinearLayout listHolder = new LinearLayout(DeviceFinderActivity.this);

            ListView listview = new ListView(builder.getContext());

            listview.setAdapter(dataAdapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> listView, View item, int position, long id){
                    // Looks the device up by id, which getItemId sets to the row position.
                    RemoteDevice remoteDevice = dataAdapter.getRemoteDevice((int)id);
                    Log.d("onItemClick: (" + position + ") " + remoteDevice);
                    mStateMachine.changeStateDirectly(new ConnectState(remoteDevice));
                }
            });

            listHolder.addView(listview);

            AlertDialog alert = builder
                    .setTitle(R.string.STR_SELECT_DEVICE_ID)
                    .setView(listHolder)
                    .create();
            
            // Cancelling the device list shows help rather than searching again.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
			    	Log.trace();
			    	mStateMachine.changeStateDirectly(new HelpState());
				}
			});
            
            return alert;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BROADCAST_RESPONSE: {
                    BroadcastAdvertisement advert = (BroadcastAdvertisement)msg.obj;
                    RemoteDevice remoteDevice = new RemoteDevice(
                            advert.getServiceName(), 
                            advert.getServiceAddress(), 
                            advert.getServicePort()
                          );

                    // add returns false for an address already seen, so a repeated reply does not
                    // refresh the list.
                    if (trackedDevices.add(remoteDevice)) {
                        Log.v("Adding new device: " + remoteDevice);
                        dataAdapter.notifyDataSetChanged();
                    }
                    
                	// Every reply, new or repeated, replaces the pending timer with a 100 ms found
                	// notice. The notice therefore fires only once replies pause for 100 ms, and
                	// the ten-second timeout is cancelled as soon as any device answers.
                	if(trackedDevices.size() >=1) {  //if humaxPG is over 1
                    	broadcastHandler.removeMessages(DELAYED_MESSAGE);
                    	Message message = DelayedMessage.HUMAX_PG_DEVICE_FOUND.obtainMessage(broadcastHandler);
                    	broadcastHandler.sendMessageDelayed(message, 100); 
                	}
                    break;
                }
            }
            
            if (msg.what == DELAYED_MESSAGE) {
                // Delayed messages that arrive while paused are dropped; onResume posts a
                // replacement.
                if (!active) {
                    return false;
                }
                switch ((DelayedMessage)msg.obj) {
                    case BROADCAST_TIMEOUT: {
                    	mStateMachine.changeStateDirectly(new HelpState());						
                    	break;
                    }
                    case HUMAX_PG_DEVICE_FOUND: {
                    	
                    	// Connects automatically only when the caller's device is also in the
                    	// recent list and a tracked device matches it, by address and name or by
                    	// name alone.
                    	RemoteDevice recentlyConnectedDevice = null;
                    	if(previousRemoteDevice != null)
                    	{
                    		Log.d("Previous Remote Device: "+previousRemoteDevice);
                    		if( recentlyConnectedDevices.contains(previousRemoteDevice) )
                        		recentlyConnectedDevice = trackedDevices.findRemoteDevice(previousRemoteDevice);
                    	}
                    	
                		if(recentlyConnectedDevice!=null)
                			mStateMachine.changeStateDirectly(new ConnectState(recentlyConnectedDevice));
                		else
                		{
                			// Otherwise the user picks from the list, which the adapter fills with
                			// every device found so far.
                			getDialog().show();
                			mSearching.setVisibility(View.GONE);
                			mLogo.setVisibility(View.VISIBLE);
                		}
                        break;
                    }
                    default: // Ignoring unexpected case
                    	break;
                }
            }
            return true;
        }
    }

    /**
     * Final state: returns the chosen device to the caller as RESULT_OK and finishes the activity.
     */
    class ConnectState extends BaseState {
        RemoteDevice device;

        public ConnectState(RemoteDevice remoteDevice) {
            device = remoteDevice;
        }

        @Override
        protected void onEnter(StateMachine.State prevState) {
            Log.trace();
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_REMOTE_DEVICE, device);

            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Holds discovered devices with one entry per address. They are kept sorted for display and
     * can be read by index through a lazily built array.
     */
    private static class TrackedDevices implements Iterable<RemoteDevice> {
    	
    	/**
    	 * Cached array copy of devices for index access. It is set to null whenever the set
    	 * changes and rebuilt on the next get.
    	 */
    	private RemoteDevice[] deviceArray;
    	private final SortedSet<RemoteDevice> devices = new TreeSet<RemoteDevice>(COMPARATOR);

    	private static Comparator<RemoteDevice> COMPARATOR = new Comparator<RemoteDevice>() {
			@Override
			public int compare(RemoteDevice remote1, RemoteDevice remote2) {
				int result = remote1.getName().compareToIgnoreCase(remote2.getName());
				if( result == 0 )
					result = remote1.getAddress().getHostAddress().compareTo(remote2.getAddress().getHostAddress());
				
				return result;
			}
    	};
    	
    	/**
    	 * Keyed on address so that duplicates are rejected before the sorted set sees them.
    	 */
    	private final Map<InetAddress, RemoteDevice> devicesByAddress = new HashMap<InetAddress, RemoteDevice>();
    	
        public boolean add(RemoteDevice remoteDevice) {
            InetAddress address = remoteDevice.getAddress();
            // Duplicates are detected by address alone, so a device that answers with a new name
            // but the same address is not added again.
            if (!devicesByAddress.containsKey(address)) {
                devicesByAddress.put(address, remoteDevice);
                devices.add(remoteDevice);
                deviceArray = null;
                return true;
            }
            return false;
        }

        public int size() {
            return devices.size();
        }

        public void clear() {
            devicesByAddress.clear();
            devices.clear();
            deviceArray = null;
        }

        public RemoteDevice get(int i) {
            return getDeviceArray()[i];
        }

		private RemoteDevice[] getDeviceArray() {
			if (deviceArray == null) {
	            deviceArray = devices.toArray(new RemoteDevice[0]);
	        }
	        return deviceArray;
		}
		
		@Override
		public Iterator<RemoteDevice> iterator() {
			return devices.iterator();
		}
    	
		/**
		 * Returns the tracked device at the same address if its name matches exactly. Otherwise it
		 * returns the first device in sorted order with the same name, or null if there is none.
		 */
		public RemoteDevice findRemoteDevice(RemoteDevice remoteDevice) {
			 RemoteDevice  remote = devicesByAddress.get(remoteDevice.getAddress());
			
			 // fall back to the first tracked device with the same name
			 if( remote == null || !remote.getName().equals(remoteDevice.getName()))
			 {
				 remote = null;
				 for (RemoteDevice device : devices) {
					 Log.d("New device: " + device);
					 if(remoteDevice.getName().equals(device.getName())) {
						remote = device;
						break;
					 }
				 }
			 }
				
            return remote;
		}
    }
    
    private boolean active;
    private InetAddress broadcastAddress;
    private BroadcastDiscoveryClient broadcastClient;
    private Thread broadcastClientThread;
    private final TrackedDevices trackedDevices = new TrackedDevices();
    private Handler broadcastHandler;
    private StateMachine mStateMachine = new StateMachine();

    /**
     * One row of the device list, inflated from the item layout; its name and address views are
     * looked up in onFinishInflate.
     */
    public static class ListEntryView extends LinearLayout {
    	
    	private Context myContext = null;
    	private RemoteDevice listEntry = null;
    	private RemoteDevice prevRemote = null;
    	
    	private TextView tvName = null;
    	private TextView tvTargetAddr = null;
    	
    	public ListEntryView(Context context) {
            super(context);
            myContext = context;
        }
    	
        public ListEntryView(Context context, AttributeSet attrs) {
            super(context, attrs);
            myContext = context;
        }

        @Override
        protected void onFinishInflate() {
	        super.onFinishInflate();
		
	        tvName = (TextView) findViewById(R.id.device_list_item_name);
			tvTargetAddr = (TextView) findViewById(R.id.device_list_target_addr);
        }
        
        /**
         * Falls back to placeholder strings when the entry, its name or its address is missing.
         * The name is shown bold when its host address text equals that of prevRemote.
         */
        private void updateContents() {
        	
        	if( tvName != null ) {
        		String name = myContext.getString(R.string.unkown_tgt_name);
        		if (listEntry != null && listEntry.getName() != null)
        			name = listEntry.getName();
        		tvName.setText(name);
        		
        		if( prevRemote!=null && listEntry.getAddress().getHostAddress().compareTo(prevRemote.getAddress().getHostAddress()) == 0)
        			tvName.setTypeface(null, Typeface.BOLD);
        		else
        			tvName.setTypeface(null, Typeface.NORMAL);
        	}
        	
        	if( tvTargetAddr != null ) {
        		String addr = myContext.getString(R.string.unkown_tgt_addr);
        		if (listEntry != null && listEntry.getAddress() != null)
        			addr = listEntry.getAddress().getHostAddress();
        		tvTargetAddr.setText(addr);
        	}
        }

        
        public RemoteDevice getListEntry() {
        	return listEntry;
        }
        
        /**
         * Both values are set before updateContents, which reads them to fill and style the row.
         */
        public void setListEntry(RemoteDevice listEntry,RemoteDevice prevRemote) {
            this.listEntry = listEntry;
            this.prevRemote = prevRemote;
            updateContents();
        }
    }
}
