// Stands in for the anymote library's messages (com.google.anymote.Messages); own code, only what MessageReceiver names.
package com.google.anymote;

public final class Messages {

    private Messages() {
    }

    public static final class FlingResult {
    }

    public static final class DataList {
    }
}
