/*
 * STAND-IN for Google Play services on the device: a Robolectric shadow (set in
 * robolectric.properties) of the availability check. The host chooses a device with Play services
 * (SUCCESS) or without (SERVICE_MISSING).
 */
package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {
    public static int availability = ConnectionResult.SUCCESS;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return availability;
    }
}
