// Part of the set-top box stand-in: answers the phone's discovery request (stands in for the box's discovery responder).
package com.welvavik.stubs.box;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Answers each discovery request with "name TAB address TAB remote-control port".
 */
final class BoxDiscovery {

    static final int PORT = 9550;
    static final String REQUEST = "discover remote";
    static final String NAME = "Test Box";

    private BoxDiscovery() {
    }

    static void start() throws IOException {
        final DatagramSocket socket = new DatagramSocket(PORT, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[512];
                while (true) {
                    try {
                        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                        socket.receive(request);
                        if (!REQUEST.equals(new String(buffer, 0, request.getLength(), "UTF-8"))) {
                            continue;
                        }
                        byte[] reply = (NAME + "\t" + socket.getLocalAddress().getHostAddress() + "\t"
                                + BoxRemoteControl.PORT).getBytes("UTF-8");
                        socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                        System.out.println("discovery request from " + request.getSocketAddress());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "box-discovery").start();
    }
}
