/*
 * Holds a Wi-Fi access point's SSID, security type and password, and carries them across Android
 * Parcels as one three-element string array, so the Parcel constructor and writeToParcel must use
 * the same order.
 */
package com.welvavik.data;

import android.os.Parcel;
import android.os.Parcelable;

public class APConnInfo implements Parcelable {

    /**
     * Parcelable contract hook that rebuilds instances through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public APConnInfo createFromParcel(Parcel source) {
            return new APConnInfo(source);
        }

        @Override
        public APConnInfo[] newArray(int size) {
            return new APConnInfo[size];
        }
    };
    private String ssid;
    private String security;
    private String passwd;

    public APConnInfo(String ssid, String sec, String pw) {
        this.ssid = ssid;
        this.security = sec;
        this.passwd = pw;
    }

    public APConnInfo(Parcel in) {
        // readStringArray fills this existing array, so its length must match the three strings
        // writeToParcel writes.
        String[] data = new String[3];

        in.readStringArray(data);
        // the order needs to be the same as in writeToParcel() method
        this.ssid = data[0];
        this.security = data[1];
        this.passwd = data[2];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {this.ssid,
                this.security,
                this.passwd});
    }

    public String getSsid() { return ssid; }
    public String getSecurity() { return security; }
    public String getPasswd() { return passwd; }
}
