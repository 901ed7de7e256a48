/*
 * Base for screens that talk to a box. When CoreService becomes available, it registers a
 * connection listener and then takes one of three paths: adopt a live connection, reconnect to the
 * stored box, or open DeviceFinderActivity. On connect, it obtains a HumaxCast, reusing the static
 * one if the box is the same. dispatchConnected then publishes the cast and calls the onConnected
 * hook and the listener. Known boxes persist in the private "pref" preferences as
 * newline-separated lines of name, host address and port, separated by tabs, with the most recent
 * first. On disconnect, the sender and cast are cleared after the onDisconnected hook runs.
 */
package com.welvavik.humaxcast.anymote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;

import com.welvavik.data.APConnInfo;
import com.welvavik.humaxcast.HumaxCast;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.CoreService;
import com.welvavik.rcu.anymote.CoreServiceActivity;
import com.welvavik.rcu.anymote.RemoteDevice;
import com.welvavik.rcu.protocol.DummySender;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.LUtils;
import com.welvavik.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Base of every screen that talks to the box: connects to the most recently connected box (or lets
 * the user pick one in DeviceFinderActivity), prepares its cast API and reports the connection.
 */
public abstract class AnymoteBaseActivity extends CoreServiceActivity {

    public interface OnConnectivityChangeListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Results with any other request code go to the superclass in onActivityResult.
     */
    private static final int REQUEST_DEVICE = 0x7f01;
    private static final int REQUEST_WIFI = 0x7f02;
    /**
     * PREF_DEVICE holds one formatted box; PREF_RECENT_DEVICES holds every remembered box, one per
     * line.
     */
    private static final String PREF_DEVICE = "device";
    private static final String PREF_RECENT_DEVICES = "recent_devices";

    protected LUtils mLUtils;
    private SharedPreferences mPreferences;
    private final ICommandSender mDummySender = new DummySender();
    /**
     * Null when not connected. dispatchConnected also compares against it to spot results from an
     * outdated connection.
     */
    private ICommandSender mSender;
    /** The cast API of the connected box, kept across screens, and that box. */
    private static HumaxCast sHumaxCast;
    /**
     * These are static so they survive across screens. The device records which box sHumaxCast
     * belongs to, so a reconnect to that box skips HumaxCast.create.
     */
    private static RemoteDevice sHumaxCastDevice;
    /** The cast this screen was handed, kept until it hears the loss of the box itself. */
    private HumaxCast mHumaxCast = sHumaxCast;
    private OnConnectivityChangeListener mConnectivityListener;
    /**
     * Lets listener callbacks start the device finder or the Wi-Fi screen only while this screen
     * is in the foreground.
     */
    private boolean mResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens make their short cast-API calls (streaming start, stop, ping) on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())
                .permitNetwork().build());
        mLUtils = LUtils.getInstance(this);
        // Every subclass opens the same "pref" file, so the stored boxes are shared by all
        // screens.
        mPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so callbacks arriving during the pause already see the
        // screen as backgrounded.
        mResumed = false;
        super.onPause();
    }

    public LUtils getLUtils() {
        return mLUtils;
    }

    /** The live sender while connected, otherwise one that drops every command. */
    public ICommandSender getCommands() {
        return mSender != null ? mSender : mDummySender;
    }

    public HumaxCast getHumaxCast() {
        return mHumaxCast;
    }

    public void setOnConnectivityChangeListener(OnConnectivityChangeListener listener) {
        mConnectivityListener = listener;
    }

    /** The box last connected, or null when there is none or it was forgotten by changeDevice(). */
    public RemoteDevice getRecentlyConnectedDevice() {
        // parseDevice returns null for a missing value, so no extra check is needed here.
        return parseDevice(mPreferences.getString(PREF_DEVICE, null));
    }

    /** Disconnects and forgets the current box, so that the next connect opens the device finder. */
    protected void changeDevice() {
        // The service can be null if it isn't bound yet; the local and stored state are cleared
        // anyway.
        if (getCoreService() != null) {
            getCoreService().disconnect();
        }
        mSender = null;
        // Clearing the static cast too stops other screens from reusing the forgotten box's cast.
        mHumaxCast = sHumaxCast = null;
        sHumaxCastDevice = null;
        mPreferences.edit().remove(PREF_DEVICE).commit();
    }

    @Override
    protected void onServiceAvailable(CoreService coreService) {
        // The listener is registered before the state is checked, so a connection finishing right
        // after this point is still heard.
        coreService.addConnectionListener(mConnectionListener);
        // An existing sender means the service is already connected, and the connect event is
        // replayed for this screen. If it is still connecting, the listener waits. If idle, it
        // reconnects to the stored box or asks the user for one.
        if (coreService.getSender() != null) {
            mConnectionListener.onDeviceConnected(coreService.getDevice(), coreService.getSender());
        } else if (!coreService.isConnectingOrConnected()) {
            RemoteDevice device = getRecentlyConnectedDevice();
            if (device != null) {
                coreService.connect(device);
            } else {
                findDevice(null);
            }
        }
    }

    @Override
    protected void onServiceDisconnecting(CoreService coreService) {
        // Stops callbacks from reaching this screen once the service goes away.
        coreService.removeConnectionListener(mConnectionListener);
    }

    private void findDevice(RemoteDevice previous) {
        startActivityForResult(DeviceFinderActivity.createConnectIntent(this, previous, getRecentDevices()),
                REQUEST_DEVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEVICE) {
            // A cancelled device choice, or no service, ends the screen, since it has no box to
            // work with.
            if (resultCode == RESULT_OK && getCoreService() != null) {
                RemoteDevice device = data.getParcelableExtra(DeviceFinderActivity.EXTRA_REMOTE_DEVICE);
                getCoreService().connect(device);
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_WIFI) {
            // After the Wi-Fi screen returns OK, reconnects to the stored box; any other result
            // leaves things as they are.
            RemoteDevice device = getRecentlyConnectedDevice();
            if (resultCode == RESULT_OK && device != null && getCoreService() != null) {
                getCoreService().connect(device);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hook for subclasses, called from dispatchConnected; api is null when the cast API could not
     * be created.
     */
    protected void onConnected(ICommandSender sender, HumaxCast api) {
        Log.trace();
    }

    protected void onDisconnected() {
        Log.trace();
    }

    protected void onKeyboardOpened() {
    }

    protected void onKeyboardClosed() {
    }

    /** Tells the user that the box did not answer in time. */
    protected void timeoutAlerDialog() {
        // Skips the dialog when the screen is already finishing, so no dialog is shown for a
        // window that is going away.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.connection_timeout)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private final CoreService.ConnectionListener mConnectionListener = new CoreService.ConnectionListener() {
        @Override
        public void onDeviceConnected(final RemoteDevice device, final ICommandSender sender) {
            // The sender is set before the asynchronous cast creation, so dispatchConnected can
            // tell whether the connection is still current.
            mSender = sender;
            rememberDevice(device);
            // For the same box as the cached cast, reuses it with no request.
            if (device.equals(sHumaxCastDevice)) {
                dispatchConnected(device, sender, sHumaxCast);
                return;
            }
            HumaxCast.create(device, new HumaxCast.Response<HumaxCast>() {
                @Override
                public void onSuccess(HumaxCast cast) {
                    dispatchConnected(device, sender, cast);
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed cast still completes the connection with a null cast, because key
                    // commands work without it.
                    Log.w("No cast API: " + t);
                    dispatchConnected(device, sender, null);
                }
            });
        }

        @Override
        public void onDeviceConnectionFailed(RemoteDevice device, Exception error) {
            // Reopens the finder with the failed box, but only for a screen in the foreground.
            if (mResumed) {
                findDevice(device);
            }
        }

        @Override
        public void onDeviceDisconnected(RemoteDevice device) {
            mSender = null;
            // The screen still sees its own cast here, even when a screen that heard first has cleared
            // the shared one, so it can ask the box to stop what it started.
            onDisconnected();
            // Cleared only after the hook, so onDisconnected can still use this screen's cast.
            mHumaxCast = sHumaxCast = null;
            sHumaxCastDevice = null;
            if (mConnectivityListener != null) {
                mConnectivityListener.onDisconnected();
            }
        }

        @Override
        public void onWirelessConfigured(APConnInfo info) {
            // Opens the Wi-Fi screen only when in the foreground; its result is handled under
            // REQUEST_WIFI.
            if (mResumed) {
                startActivityForResult(WifiChangerActivity.createWifiChangerIntent(AnymoteBaseActivity.this, info),
                        REQUEST_WIFI);
            }
        }
    };

    private void dispatchConnected(RemoteDevice device, ICommandSender sender, HumaxCast cast) {
        // Drops a late cast result. For example: connect with sender S, then a disconnect sets
        // mSender to null before create answers; null differs from S, so nothing is published.
        if (isFinishing() || mSender != sender) {
            return;
        }
        // The instance and static casts are set together so later screens start with this cast.
        mHumaxCast = sHumaxCast = cast;
        sHumaxCastDevice = device;
        onConnected(sender, cast);
        if (mConnectivityListener != null) {
            mConnectivityListener.onConnected();
        }
    }

    private void rememberDevice(RemoteDevice device) {
        // Moves the box to the front without duplicates, relying on RemoteDevice.equals. For
        // example, [B, A] with A connecting becomes [B], then [A, B].
        ArrayList<RemoteDevice> recent = getRecentDevices();
        recent.remove(device);
        recent.add(0, device);
        // Every line ends with '\n'; String.split drops the trailing empty piece when reading
        // back.
        StringBuilder text = new StringBuilder();
        for (RemoteDevice each : recent) {
            text.append(formatDevice(each)).append('\n');
        }
        mPreferences.edit()
                .putString(PREF_DEVICE, formatDevice(device))
                .putString(PREF_RECENT_DEVICES, text.toString())
                .commit();
    }

    private ArrayList<RemoteDevice> getRecentDevices() {
        ArrayList<RemoteDevice> devices = new ArrayList<RemoteDevice>();
        // An empty preference splits to one empty line, which parseDevice rejects, giving an empty
        // list.
        for (String line : mPreferences.getString(PREF_RECENT_DEVICES, "").split("\n")) {
            RemoteDevice device = parseDevice(line);
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }

    private static String formatDevice(RemoteDevice device) {
        // Stores the numeric host address, so parsing it back needs no name lookup.
        return device.getName() + "\t" + device.getAddress().getHostAddress() + "\t" + device.getPort();
    }

    private static RemoteDevice parseDevice(String text) {
        // Null text gives zero parts and returns null; any count other than three is rejected the
        // same way.
        String[] parts = text == null ? new String[0] : text.split("\t");
        if (parts.length != 3) {
            return null;
        }
        try {
            // A bad port number or address is logged and read as no device, rather than thrown.
            return new RemoteDevice(parts[0], InetAddress.getByName(parts[1]), Integer.parseInt(parts[2]));
        } catch (Exception e) {
            Log.w("Bad stored device: " + text);
            return null;
        }
    }
}
