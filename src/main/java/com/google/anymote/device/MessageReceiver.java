/*
 * Callback contract with no logic of its own: an implementer supplies one method per kind of
 * incoming event, covering query replies, fling and data results, connection and acknowledgment,
 * soft-input and sensor requests, and wireless setup.
 */
package com.google.anymote.device;

import android.content.ComponentName;

import com.google.anymote.Messages;
import com.google.anymote.common.ConnectInfo;
import com.google.anymote.common.MediaDeviceInfo;
import com.google.anymote.common.Token;
import com.welvavik.data.APConnInfo;

import java.util.List;

/**
 * Handles events from the Message stream.
 */
public interface MessageReceiver {

  public void onQueryResponseBasicInfo(String friendlyName, String model);

  public void onQueryResponseConnectedMediaDevices(String ip, List<String> friendlyNames);

  public void onQueryResponseMediaDeviceInfo(MediaDeviceInfo mediaDeviceInfo);

  public void onFlingResult(Token token, Messages.FlingResult flingResult);
  public void onConnect(ConnectInfo connectInfo);
  public void onAck();
  /**
   * The two onData overloads differ only in payload type, so an implementer must handle both raw
   * bytes and text arriving under a token and MIME type.
   */
  public void onData(Token token, String mimeType, byte[] data);
  public void onData(Token token, String mimeType, String data);
  public void onDataList(Token token, Messages.DataList msg);

  public void onTopActivityChanged(ComponentName activity);
  public void onSoftInputRequired(int generation, int type, String label);
  /**
   * All positions and the generation arrive as plain ints; this contract checks no ranges or
   * ordering between them.
   */
  public void onSoftInputUpdate(String inputCommId,
                                int selStart, int selEnd,
                                int selStartShifted, int selEndShifted,
                                int generation);
  public void onSoftInputContent(String mime, int selStartShifted, int selEndShifted);
  public void onSoftInputDismiss();

  public void onSensorRegister(int type, int sampleRateMs);
  public void onSensorUnregister(int type);

  public void onWirelessConfigured(APConnInfo info);
}
