/*
 * Turns one discovery reply into an immutable name, address and port.
 */
package com.welvavik.rcu.anymote;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One box's answer to the discovery request: "name TAB address TAB remote-control port".
 */
public final class BroadcastAdvertisement {

    private final String mServiceName;
    private final InetAddress mServiceAddress;
    private final int mServicePort;

    BroadcastAdvertisement(String serviceName, InetAddress serviceAddress, int servicePort) {
        mServiceName = serviceName;
        mServiceAddress = serviceAddress;
        mServicePort = servicePort;
    }

    /**
     * Returns null for a reply that is not an advertisement.
     */
    static BroadcastAdvertisement parse(String reply) {
        String[] fields = reply.split("\t");
        if (fields.length != 3) {
            return null;
        }
        try {
            // A field that is not an address or a number gives null rather than an exception.
            // getByName also accepts a host name, which it must resolve.
            return new BroadcastAdvertisement(fields[0], InetAddress.getByName(fields[1]),
                    Integer.parseInt(fields[2]));
        } catch (UnknownHostException | NumberFormatException e) {
            return null;
        }
    }

    public String getServiceName() {
        return mServiceName;
    }

    public InetAddress getServiceAddress() {
        return mServiceAddress;
    }

    public int getServicePort() {
        return mServicePort;
    }
}
