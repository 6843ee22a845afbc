/*
 * Registers itself with LocationManager, at construction only, for each of the network and GPS
 * providers that is enabled at that moment.
 */
package asia.idoo.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Starts Android location updates from the enabled providers, so that a first fix arrives when
 * the location client has none yet.
 */
public class GPSTracker implements LocationListener {

	/**
	 * At most one update a minute (60 000 ms), and only after 10 m of movement, per provider.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER,
				LocationManager.GPS_PROVIDER }) {
			// A provider enabled later is never registered, because this check runs once;
			// requestLocationUpdates with a listener needs a Looper on the calling thread.
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
