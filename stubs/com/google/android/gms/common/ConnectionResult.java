package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result. The stand-in client never fails to
 * connect, so nothing makes one.
 */
public class ConnectionResult {
}
