/*
 * Forwards every location update to setLocation on PtAndroidJniActivity.m_instance, which must be
 * set before updates arrive.
 */
package de.talbetec.meineapotheke;

import android.location.Location;
import android.location.LocationListener;

public class PtLocationListener implements LocationListener
{
    private static final boolean DEBUG = false;

    @Override
    public void onLocationChanged(Location location)
    {
        PtAndroidJniActivity.m_instance.setLocation(location);
    }
}
