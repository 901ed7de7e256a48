// Stand-in for the catalogue servers (ARD Mediathek, Videociety, Shahid): one small JDK-only HTTP
// program that serves the data files in stubs/data and filters, sorts and pages them for real.
// Run: see README.md.
package com.welvavik.stubs.catalogue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class CatalogueServer {

    public static final int PORT = 9580;

    private static HttpServer sServer;

    private CatalogueServer() {
    }

    /** Starts the server on 127.0.0.1:PORT once per process; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        sServer.setExecutor(Executors.newCachedThreadPool());
        ShahidCatalogue.register(sServer);
        sServer.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("catalogue stand-in on http://127.0.0.1:" + PORT);
    }
}
