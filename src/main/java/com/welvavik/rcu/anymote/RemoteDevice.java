/*
 * Immutable value for one box, compared by address, port and name, and passed between components
 * as a Parcelable. writeToParcel and CREATOR must keep the same field order: name, raw address
 * bytes, port.
 */
package com.welvavik.rcu.anymote;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A box found on the network: its name, address and remote-control port.
 */
public final class RemoteDevice implements Parcelable {

    private final String mName;
    private final InetAddress mAddress;
    private final int mPort;

    public RemoteDevice(String name, InetAddress address, int port) {
        mName = name;
        mAddress = address;
        mPort = port;
    }

    public String getName() {
        return mName;
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RemoteDevice)) {
            return false;
        }
        RemoteDevice other = (RemoteDevice) obj;
        // The name check is null-aware, so two devices both without a name can be equal.
        return mAddress.equals(other.mAddress) && mPort == other.mPort
                && (mName == null ? other.mName == null : mName.equals(other.mName));
    }

    @Override
    public int hashCode() {
        // The name is left out of the hash. This stays consistent with equals, because equal
        // devices always share address and port. Devices that differ only by name share a hash.
        return mAddress.hashCode() * 31 + mPort;
    }

    @Override
    public String toString() {
        return "RemoteDevice[" + mName + ", " + mAddress.getHostAddress() + ":" + mPort + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        // Only the raw 4- or 16-byte address is written, so a host name held by the InetAddress is
        // not carried across.
        out.writeByteArray(mAddress.getAddress());
        out.writeInt(mPort);
    }

    public static final Parcelable.Creator<RemoteDevice> CREATOR = new Parcelable.Creator<RemoteDevice>() {
        public RemoteDevice createFromParcel(Parcel in) {
            String name = in.readString();
            try {
                return new RemoteDevice(name, InetAddress.getByAddress(in.createByteArray()), in.readInt());
            } catch (UnknownHostException e) {
                // The checked exception from getByAddress is rethrown unchecked, since
                // createFromParcel cannot declare it.
                throw new IllegalArgumentException(e);
            }
        }

        public RemoteDevice[] newArray(int size) {
            return new RemoteDevice[size];
        }
    };
}
