// Part of the set-top box stand-in: the remote-control connection (stands in for the box's remote-control service).
package com.welvavik.stubs.box;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Accepts the phone's connection, whose opening message must carry a self-signed certificate, prints
 * one line per message received (and queues it for tests), and sends the wireless-configured
 * announcement to every connected phone.
 */
public final class BoxRemoteControl {

    public static final int PORT = 9551;

    /** Every line printed, for tests to read. */
    public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

    private static final List<DataOutputStream> sPhones = new CopyOnWriteArrayList<DataOutputStream>();

    private BoxRemoteControl() {
    }

    static void start() throws IOException {
        final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "box-rc-connection").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "box-rc").start();
    }

    /** Sends the wireless-configured announcement to each connected phone. */
    public static void sendWifi(String ssid, String security, String password) throws IOException {
        for (DataOutputStream out : sPhones) {
            synchronized (out) {
                out.writeUTF("wifi");
                out.writeUTF(ssid);
                out.writeUTF(security);
                out.writeUTF(password);
                out.flush();
            }
        }
    }

    /** Console: "wifi SSID SECURITY PASSWORD" sends the announcement. */
    static void readConsole(InputStream console) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(console, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 4 && words[0].equals("wifi")) {
                sendWifi(words[1], words[2], words[3]);
                System.out.println("sent wifi " + words[1] + " to " + sPhones.size() + " phone(s)");
            } else if (!line.trim().isEmpty()) {
                System.out.println("usage: wifi SSID SECURITY PASSWORD");
            }
        }
    }

    private static void serve(Socket socket) {
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());
            if (!"identity".equals(in.readUTF())) {
                throw new IOException("no identity presented");
            }
            byte[] encoded = new byte[in.readInt()];
            in.readFully(encoded);
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            certificate.verify(certificate.getPublicKey());
            synchronized (out) {
                out.writeUTF("ack");
                out.flush();
            }
            sPhones.add(out);
            received("connected " + certificate.getSubjectX500Principal().getName());
            while (true) {
                String kind = in.readUTF();
                if (kind.equals("key")) {
                    received("key " + in.readUTF() + " " + in.readUTF());
                } else if (kind.equals("data")) {
                    received("data " + in.readUTF() + " " + in.readUTF());
                } else if (kind.equals("move") || kind.equals("scroll")) {
                    received(kind + " " + in.readInt() + " " + in.readInt());
                } else if (kind.equals("fling")) {
                    received("fling " + in.readUTF());
                } else {
                    throw new IOException("unknown message " + kind);
                }
            }
        } catch (Exception e) {
            received("disconnected " + e);
        } finally {
            sPhones.remove(out);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void received(String line) {
        System.out.println(line);
        RECEIVED.add(line);
    }
}
