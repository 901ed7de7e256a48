// Stand-in for the set-top box: one JDK-only program that answers the app's discovery broadcast,
// accepts the remote-control connection and prints what it receives, serves the cast API on port
// 9553 and streams PCM audio to the phone while asked to. Run: see README.md.
package com.welvavik.stubs.box;

public final class BoxServer {

    private static boolean sStarted;

    private BoxServer() {
    }

    /** Starts every part of the box once per process; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (sStarted) {
            return;
        }
        sStarted = true;
        BoxDiscovery.start();
        BoxRemoteControl.start();
        BoxCastApi.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("box stand-in running");
        BoxRemoteControl.readConsole(System.in);
    }
}
