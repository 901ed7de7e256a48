package com.welvavik.humaxcast;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class PrivacyListeningService extends Service {

    /**
     * Tag used for logging.
     */
    private static final String TAG = "PrivacyListeningService";
    /**
     * Port number to receive audio samples.
     */
    private static final int port = 50005;
    /**
     * Audio format.
     */
    private static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Audio channel type.
     */
    private static final int CHANNEL = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Recording rate in samples per second.
     */
    private static final int RECORDING_RATE = 16000;
    /**
     * Pause in milliseconds before a failed socket is bound again.
     */
    private static final long RETRY_DELAY = 1000;
    /**
     * Buffer size: twice the platform dependent minimum.
     */
    private static int BUFFER_SIZE = 2 *
            AudioTrack.getMinBufferSize(RECORDING_RATE, CHANNEL, FORMAT);

    /**
     * Flag that indicates whether audio is being received.
     */
    private static volatile boolean currentlyReceivingAudio = false;

    private volatile StreamRunnable streamRunnable = new StreamRunnable();
    private Thread streamThread = new Thread(streamRunnable);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        stopAudioPlay();
        super.onDestroy();
    }


    /**
     * Each call runs a new runnable, with its own socket, in a new thread. An earlier stream's
     * socket is closed, and its thread ends because its runnable is no longer the current one.
     */
    public void startAudioPlay(){
        Log.d(TAG, "startAudioPlay "
                + "streamThread = " + streamThread.getState());
        currentlyReceivingAudio = true;
        StreamRunnable previous = streamRunnable;
        streamRunnable = new StreamRunnable();
        previous.closeSocket();
        streamThread = new Thread(streamRunnable);
        streamThread.start();
    }

    /**
     * Closing the socket makes the blocked receive() throw, so the stream thread sees the cleared
     * flag and stops.
     */
    public void stopAudioPlay(){
        Log.d(TAG, "stopAudioPlay");
        currentlyReceivingAudio = false;
        streamRunnable.closeSocket();
    }

    public boolean isPlayingAudio(){
        return currentlyReceivingAudio;
    }

    class StreamRunnable implements Runnable{

        volatile DatagramSocket serverSocket;

        public StreamRunnable(){

        }

        public void closeSocket(){
            if (serverSocket != null){
                serverSocket.close();
            }
        }

        @Override
        public void run(){
            // Set the thread's priority.
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            Log.d(TAG, "Starting the AudioServer...");
            Log.d(TAG, "Creating the datagram socket on port "
                    + port + "...");

            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    RECORDING_RATE,
                    CHANNEL,
                    FORMAT,
                    BUFFER_SIZE,
                    AudioTrack.MODE_STREAM);

            audioTrack.setPlaybackRate(RECORDING_RATE);
            audioTrack.play();


            // After an IOException, a new socket is created and bound, after a pause, for as long
            // as receiving is still wanted from this runnable.
            while(currentlyReceivingAudio && streamRunnable == this){
                try {
                    // Byte array that receives the audio samples.
                    byte[] receiveData = new byte[BUFFER_SIZE];
                    // The socket is created unbound so that address reuse can be set before bind,
                    // which lets the port be bound again after an earlier socket closes.
                    serverSocket = new DatagramSocket(null);
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(port));

                    // Creates a datagram packet for receiving the audio packet.
                    final DatagramPacket receivePacket = new DatagramPacket(
                            receiveData, receiveData.length);

                    Log.d(TAG, "Ready to receive audio data");

                    // Continuous loop to listen and process the audio samples.
                    while(currentlyReceivingAudio && streamRunnable == this) {
                        Log.d(TAG, "Receiving audio data");
                        serverSocket.receive(receivePacket);
                        // Only the received length is written, as raw 16-bit mono PCM at 16000 Hz.
                        audioTrack.write(receivePacket.getData(),
                                0, receivePacket.getLength());
                    }
                    Log.d(TAG, "Close Socket");
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    closeSocket();
                    if (currentlyReceivingAudio && streamRunnable == this) {
                        try { Thread.sleep(RETRY_DELAY); } catch (InterruptedException ignored) { }
                    }
                }
            }
            Log.d(TAG, "Stop audioTrack");
            // The track is stopped and released only once receiving has ended.
            audioTrack.stop();
            audioTrack.release();
        }
    }


    public final class LocalBinder extends Binder {
        public PrivacyListeningService getService() {
            return PrivacyListeningService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it recreates it and calls this method again with a null
        // intent.
        return START_STICKY;
    }

}
