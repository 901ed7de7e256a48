package com.welvavik.rcu.anymote;

import com.google.anymote.AnymoteClient;
import com.google.anymote.Key;
import com.google.anymote.device.MessageReceiver;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.rcu.protocol.ProtocolConstants;

import java.io.IOException;

/**
 * Sends the app's commands to a box over the remote-control connection.
 */
public final class AnymoteSender implements ICommandSender {

    private final AnymoteClient mClient;

    private AnymoteSender(AnymoteClient client) {
        mClient = client;
    }

    /**
     * Opens the connection presenting the key store's identity; blocks, so it runs off the main
     * thread. The box's messages go to receiver on the connection's reader thread, and onLost runs
     * once when the connection drops (not after close()).
     */
    public static AnymoteSender connect(RemoteDevice device, KeyStoreManager keyStore,
            MessageReceiver receiver, Runnable onLost) throws IOException {
        byte[] identity = keyStore.getServerIdentityCertificate();
        return new AnymoteSender(new AnymoteClient(device.getAddress(), device.getPort(), identity,
                receiver, onLost));
    }

    public void close() {
        mClient.close();
    }

    @Override
    public void key(Key.Code key, Key.Action part) {
        mClient.sendKeyEvent(key, part);
    }

    @Override
    public void keyPress(Key.Code key) {
        key(key, Key.Action.DOWN);
        key(key, Key.Action.UP);
    }

    @Override
    public void string(String text) {
        mClient.sendData(ProtocolConstants.DATA_TYPE_STRING, text);
    }

    @Override
    public void moveRelative(int deltaX, int deltaY) {
        mClient.sendMoveRelative(deltaX, deltaY);
    }

    @Override
    public void scroll(int horizontal, int vertical) {
        mClient.sendScroll(horizontal, vertical);
    }

    @Override
    public void flingUrl(String url) {
        mClient.sendFling(url);
    }
}
