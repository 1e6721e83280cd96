/*
 * Stand-in for Play services' GoogleApiAvailability (a device service). Play services count as
 * present unless a run says otherwise through the system property "gms.available=false".
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return Boolean.parseBoolean(System.getProperty("gms.available", "true"))
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
