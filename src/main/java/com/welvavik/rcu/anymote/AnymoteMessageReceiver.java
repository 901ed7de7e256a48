/*
 * Implements every MessageReceiver callback as a single debug log line and keeps no state. A
 * subclass overrides only the callbacks it acts on and can call super to keep the log line. The
 * callbacks are called on the thread that delivers the box's messages, so an override that touches
 * UI or shared data must switch threads itself.
 */
package com.welvavik.rcu.anymote;

import android.content.ComponentName;

import com.google.anymote.Messages;
import com.google.anymote.common.ConnectInfo;
import com.google.anymote.common.MediaDeviceInfo;
import com.google.anymote.common.Token;
import com.google.anymote.device.MessageReceiver;
import com.welvavik.data.APConnInfo;
import com.welvavik.util.Log;

import java.util.List;

/**
 * Logs each message from the box; subclasses override the ones they act on.
 */
public class AnymoteMessageReceiver implements MessageReceiver {

    @Override
    public void onQueryResponseBasicInfo(String friendlyName, String model) {
        Log.d("onQueryResponseBasicInfo: " + friendlyName + ", " + model);
    }

    @Override
    public void onQueryResponseConnectedMediaDevices(String ip, List<String> friendlyNames) {
        Log.d("onQueryResponseConnectedMediaDevices: " + ip + ", " + friendlyNames);
    }

    @Override
    public void onQueryResponseMediaDeviceInfo(MediaDeviceInfo mediaDeviceInfo) {
        Log.d("onQueryResponseMediaDeviceInfo");
    }

    @Override
    public void onFlingResult(Token token, Messages.FlingResult flingResult) {
        Log.d("onFlingResult");
    }

    @Override
    public void onConnect(ConnectInfo connectInfo) {
        Log.d("onConnect");
    }

    @Override
    public void onAck() {
        Log.d("onAck");
    }

    @Override
    public void onData(Token token, String mimeType, byte[] data) {
        // Only the payload length is logged, with 0 for a null array, so binary data never reaches
        // the log.
        Log.d("onData: " + mimeType + ", " + (data == null ? 0 : data.length) + " bytes");
    }

    @Override
    public void onData(Token token, String mimeType, String data) {
        // The text variant logs the whole payload, however long.
        Log.d("onData: " + mimeType + ", " + data);
    }

    @Override
    public void onDataList(Token token, Messages.DataList msg) {
        Log.d("onDataList");
    }

    @Override
    public void onTopActivityChanged(ComponentName activity) {
        Log.d("onTopActivityChanged: " + activity);
    }

    @Override
    public void onSoftInputRequired(int generation, int type, String label) {
        Log.d("onSoftInputRequired: " + generation + ", " + type + ", " + label);
    }

    @Override
    public void onSoftInputUpdate(String inputCommId, int selStart, int selEnd,
            int selStartShifted, int selEndShifted, int generation) {
        // Only the unshifted selection range is logged. The shifted bounds and the generation are
        // left out.
        Log.d("onSoftInputUpdate: " + inputCommId + ", " + selStart + "-" + selEnd);
    }

    @Override
    public void onSoftInputContent(String mime, int selStartShifted, int selEndShifted) {
        // The shifted selection bounds are not logged here.
        Log.d("onSoftInputContent: " + mime);
    }

    @Override
    public void onSoftInputDismiss() {
        Log.d("onSoftInputDismiss");
    }

    @Override
    public void onSensorRegister(int type, int sampleRateMs) {
        // The sample rate is logged as received, in milliseconds.
        Log.d("onSensorRegister: " + type + ", " + sampleRateMs);
    }

    @Override
    public void onSensorUnregister(int type) {
        Log.d("onSensorUnregister: " + type);
    }

    @Override
    public void onWirelessConfigured(APConnInfo info) {
        // info must not be null, as getSsid is called on it directly.
        Log.d("onWirelessConfigured: " + info.getSsid());
    }
}
