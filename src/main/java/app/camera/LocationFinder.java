package app.camera;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

/**
*  Returns the last known location if it is recent enough, otherwise subscribes
*  to location updates.
*/
public final class LocationFinder {

    public int maxAgeMillis;
    public LocationManager locationManager;
    public LocationUnsubscriber listener;
    public String provider;

    /**
     * Returns null when no provider is found, when the last fix is older than maxAgeMillis, or on
     * any exception. In the stale case it first subscribes so a later call can succeed.
     */
    public final Location findLocation(final Criteria locationCriteria) {

        try {

            if(this.provider == null) {
                // The best enabled provider is chosen once and then reused, even if it is disabled
                // later.
                this.provider = locationManager.getBestProvider(locationCriteria, true);
            }

            Location currentLocation = null;

            if(this.provider != null) {
                currentLocation = locationManager.getLastKnownLocation(this.provider);
            }

            // Subscribe to location updates to provide a current location
            if(currentLocation == null || currentLocation.getTime() < System.currentTimeMillis() - maxAgeMillis) {

                // No recent enough location known. Subscribe to updates.
                if(this.provider != null) {
                    // Zero minimum time and distance ask for every update.
                    this.locationManager.requestLocationUpdates(this.provider, 0, 0, this.listener);
                }
            } else {
                return currentLocation;
            }

        } catch (final Exception e) {
        }

        return null;
    }
}
