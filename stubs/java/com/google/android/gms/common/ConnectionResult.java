/*
 * Stand-in for the Google Play services SDK (com.google.android.gms.common): the served AAR can't
 * run under Robolectric. Only the status code the app compares against.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
