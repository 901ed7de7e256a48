/*
 * Looks for boxes on the local network from its own thread. run sends the request as a UDP
 * broadcast, then loops on receive and posts each reply that parses as a BroadcastAdvertisement to
 * the handler's thread. The socket timeout doubles as the resend timer. stop may be called from
 * any thread: it marks the client stopped and closes the socket. Both fields are guarded by this
 * object's monitor.
 */
package com.welvavik.rcu.anymote;

import android.os.Handler;

import com.welvavik.humaxcast.anymote.DeviceFinderActivity;
import com.welvavik.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Broadcasts the discovery request (again after each quiet second) and posts each answer
 * to the handler as BROADCAST_RESPONSE with a BroadcastAdvertisement, until stop().
 */
public final class BroadcastDiscoveryClient implements Runnable {

    public static final int DISCOVERY_PORT = 9550;
    private static final String REQUEST = "discover remote";
    private static final int RESEND_MS = 1000;

    private final InetAddress mBroadcastAddress;
    private final Handler mHandler;
    private DatagramSocket mSocket;
    private boolean mStopped;

    public BroadcastDiscoveryClient(InetAddress broadcastAddress, Handler handler) {
        mBroadcastAddress = broadcastAddress;
        mHandler = handler;
    }

    @Override
    public void run() {
        DatagramSocket socket;
        try {
            // The socket is created under the lock, so stop either sees and closes it, or has
            // already set mStopped and run returns here without opening one.
            synchronized (this) {
                if (mStopped) {
                    return;
                }
                mSocket = socket = new DatagramSocket();
            }
            socket.setBroadcast(true);
            socket.setSoTimeout(RESEND_MS);
            byte[] request = REQUEST.getBytes("UTF-8");
            DatagramPacket requestPacket = new DatagramPacket(request, request.length, mBroadcastAddress,
                    DISCOVERY_PORT);
            socket.send(requestPacket);
            // Each reply is decoded from only reply.getLength() bytes, so reusing this buffer
            // carries nothing over from a longer earlier reply. Bytes past 512 are cut off by
            // receive.
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    socket.send(requestPacket);
                    continue;
                }
                BroadcastAdvertisement advert = BroadcastAdvertisement.parse(
                        new String(buffer, 0, reply.getLength(), "UTF-8"));
                if (advert != null) {
                    mHandler.obtainMessage(DeviceFinderActivity.BROADCAST_RESPONSE, advert).sendToTarget();
                }
            }
        } catch (IOException e) {
            // stop() closes the socket, which ends the wait for answers
            Log.d("Discovery ended: " + e);
        } finally {
            // Calling stop here closes the socket however run ends, including on a runtime
            // exception or when nobody called stop.
            stop();
        }
    }

    public synchronized void stop() {
        mStopped = true;
        if (mSocket != null) {
            mSocket.close();
        }
    }
}
