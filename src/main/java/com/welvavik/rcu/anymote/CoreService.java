/*
 * Owns at most one box connection. connect drops any current one, records the device, and opens an
 * AnymoteSender in an AsyncTask. onPostExecute then reports success or failure to the listeners.
 * mDevice marks the attempt in flight, so a result or loss report whose device no longer matches
 * is ignored. Loss reports and wireless messages from the connection are posted to the main-thread
 * handler before they touch state. There is no locking, so connect, disconnect and the listener
 * methods belong on the main thread.
 */
package com.welvavik.rcu.anymote;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.welvavik.data.APConnInfo;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound service holding the key store and the remote-control connection to one box. Listeners hear
 * of the connection on the main thread.
 */
public class CoreService extends Service {

    public interface ConnectionListener {
        void onDeviceConnected(RemoteDevice device, ICommandSender sender);

        void onDeviceConnectionFailed(RemoteDevice device, Exception error);

        void onDeviceDisconnected(RemoteDevice device);

        void onWirelessConfigured(APConnInfo info);
    }

    public class LocalBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * The main looper carries loss and wireless callbacks from the connection's thread to the
     * thread the fields and listeners are used on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Every notification loops over a copy of this list, so a listener may add or remove itself
     * inside its callback without a ConcurrentModificationException.
     */
    private final List<ConnectionListener> mListeners = new ArrayList<ConnectionListener>();
    private KeyStoreManager mKeyStoreManager;
    private RemoteDevice mDevice;
    private AnymoteSender mSender;

    @Override
    public void onCreate() {
        super.onCreate();
        mKeyStoreManager = new KeyStoreManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    public KeyStoreManager getKeyStoreManager() {
        return mKeyStoreManager;
    }

    public void addConnectionListener(ConnectionListener listener) {
        mListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        mListeners.remove(listener);
    }

    public RemoteDevice getDevice() {
        return mDevice;
    }

    /** The live sender, or null while not connected. */
    public ICommandSender getSender() {
        return mSender;
    }

    /** True from connect() until the connection fails, drops or is closed. */
    public boolean isConnectingOrConnected() {
        return mDevice != null;
    }

    public void connect(final RemoteDevice device) {
        // Disconnecting first closes any earlier sender without telling listeners. Only this new
        // attempt produces callbacks.
        disconnect();
        Log.d("connect: " + device);
        mDevice = device;
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    // The loss runnable captures this attempt's device, so onConnectionLost can
                    // tell a loss of this connection from one of a replaced one.
                    return AnymoteSender.connect(device, mKeyStoreManager, mReceiver, new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onConnectionLost(device);
                                }
                            });
                        }
                    });
                } catch (IOException e) {
                    // The exception is returned, not thrown, so onPostExecute tells failure from
                    // success by the result's type.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // The comparison is by identity, not equals, so a new connect to an equal device
                // still replaces this attempt.
                if (mDevice != device) {
                    // disconnect() or another connect() came first
                    if (result instanceof AnymoteSender) {
                        ((AnymoteSender) result).close();
                    }
                    return;
                }
                if (result instanceof AnymoteSender) {
                    mSender = (AnymoteSender) result;
                    for (ConnectionListener listener : new ArrayList<ConnectionListener>(mListeners)) {
                        listener.onDeviceConnected(device, mSender);
                    }
                } else {
                    Log.w("connect failed: " + result);
                    // mDevice is cleared before listeners are told, so isConnectingOrConnected is
                    // already false inside onDeviceConnectionFailed.
                    mDevice = null;
                    for (ConnectionListener listener : new ArrayList<ConnectionListener>(mListeners)) {
                        listener.onDeviceConnectionFailed(device, (Exception) result);
                    }
                }
            }
        }.execute();
    }

    public void disconnect() {
        if (mSender != null) {
            mSender.close();
        }
        mSender = null;
        mDevice = null;
    }

    private void onConnectionLost(RemoteDevice device) {
        // A loss is ignored once its device has been replaced or disconnected, and also while no
        // sender is stored.
        if (mDevice != device || mSender == null) {
            return;
        }
        Log.w("connection lost: " + device);
        mSender = null;
        mDevice = null;
        for (ConnectionListener listener : new ArrayList<ConnectionListener>(mListeners)) {
            listener.onDeviceDisconnected(device);
        }
    }

    /**
     * Called on the connection's reader thread. It logs through super, then moves to the main
     * thread before reading mListeners.
     */
    private final AnymoteMessageReceiver mReceiver = new AnymoteMessageReceiver() {
        @Override
        public void onWirelessConfigured(final APConnInfo info) {
            super.onWirelessConfigured(info);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener listener : new ArrayList<ConnectionListener>(mListeners)) {
                        listener.onWirelessConfigured(info);
                    }
                }
            });
        }
    };
}
