// Stand-in for Google Play services location: receives the fixes a LocationClient forwards.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
