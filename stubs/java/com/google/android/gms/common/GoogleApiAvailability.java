/*
 * Stand-in for the Google Play services SDK (com.google.android.gms.common): the served AAR can't
 * run under Robolectric. The stand-in map in com.google.android.gms.maps needs no Play services,
 * so the check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * The context is ignored; the real call inspects the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
