// Stands in for the anymote library's ConnectInfo (com.google.anymote.common); own code, only what MessageReceiver names.
package com.google.anymote.common;

public final class ConnectInfo {
}
