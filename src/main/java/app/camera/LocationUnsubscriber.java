/*
 * Listener passed to location updates by a LocationFinder. New fixes are ignored here, and updates
 * are cancelled through the finder's manager when the provider is disabled or reports out of
 * service. It removes finder.listener, so it stops its own updates only when it is that listener.
 */
package app.camera;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

public final class LocationUnsubscriber implements LocationListener {
    public final LocationFinder finder;

    public LocationUnsubscriber(final LocationFinder finder) {
        this.finder = finder;
    }

    @Override
    public final void onLocationChanged(final Location location) {}

    @Override
    public final void onProviderDisabled(final String provider) {
        finder.locationManager.removeUpdates(finder.listener);
    }

    @Override
    public final void onProviderEnabled(final String provider) {}

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {
        if(status == LocationProvider.OUT_OF_SERVICE) {
            finder.locationManager.removeUpdates(finder.listener);
        }
    }
}
