// Stands in for the anymote library's client (com.google.anymote); own code, written from the app's sender.
package com.google.anymote;

import com.google.anymote.device.MessageReceiver;
import com.welvavik.data.APConnInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One connection to a box. The opening message carries the phone's certificate; every message is
 * a frame of DataOutputStream fields starting with its kind. Sends are queued to a writer thread,
 * incoming messages go to the receiver on a reader thread, and onLost runs once when the connection
 * drops unless close() ended it.
 */
public final class AnymoteClient {

    private final Socket mSocket;
    private final OutputStream mOut;
    private final MessageReceiver mReceiver;
    private final Runnable mOnLost;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    private volatile boolean mClosed;

    public AnymoteClient(InetAddress address, int port, byte[] certificate, MessageReceiver receiver,
            Runnable onLost) throws IOException {
        mSocket = new Socket(address, port);
        mOut = mSocket.getOutputStream();
        mReceiver = receiver;
        mOnLost = onLost;
        DataOutputStream frame = new DataOutputStream(mOut);
        frame.writeUTF("identity");
        frame.writeInt(certificate.length);
        frame.write(certificate);
        frame.flush();
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "anymote-reader").start();
    }

    public void sendKeyEvent(Key.Code code, Key.Action action) {
        send(frame("key").utf(code.name()).utf(action.name()));
    }

    public void sendData(String type, String data) {
        send(frame("data").utf(type).utf(data));
    }

    public void sendMoveRelative(int deltaX, int deltaY) {
        send(frame("move").integer(deltaX).integer(deltaY));
    }

    public void sendScroll(int horizontal, int vertical) {
        send(frame("scroll").integer(horizontal).integer(vertical));
    }

    public void sendFling(String uri) {
        send(frame("fling").utf(uri));
    }

    public void close() {
        mClosed = true;
        mWriter.shutdown();
        try {
            mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
            while (true) {
                String kind = in.readUTF();
                if ("ack".equals(kind)) {
                    mReceiver.onAck();
                } else if ("wifi".equals(kind)) {
                    mReceiver.onWirelessConfigured(new APConnInfo(in.readUTF(), in.readUTF(), in.readUTF()));
                } else {
                    throw new IOException("Unknown message: " + kind);
                }
            }
        } catch (IOException e) {
            mWriter.shutdown();
            if (!mClosed) {
                mClosed = true;
                try {
                    mSocket.close();
                } catch (IOException ignored) {
                    // already closed
                }
                mOnLost.run();
            }
        }
    }

    private void send(final Frame frame) {
        try {
            mWriter.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        frame.writeTo(mOut);
                    } catch (IOException e) {
                        // The reader sees the broken socket and reports the loss.
                        try {
                            mSocket.shutdownInput();
                        } catch (IOException ignored) {
                            // already closed
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // closed or lost: nothing is sent
        }
    }

    private static Frame frame(String kind) {
        return new Frame().utf(kind);
    }

    private static final class Frame {
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
        private final DataOutputStream mData = new DataOutputStream(mBytes);

        Frame utf(String value) {
            try {
                mData.writeUTF(value);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        Frame integer(int value) {
            try {
                mData.writeInt(value);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        void writeTo(OutputStream out) throws IOException {
            mBytes.writeTo(out);
            out.flush();
        }
    }
}
