// Stand-in for Google Play services maps (a renderer): maps LatLng to screen points and back
// (Web Mercator, 256 px world at zoom 0) for the camera it was taken at.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double scale;
    private final double centreX;
    private final double centreY;
    private final int halfWidth;
    private final int halfHeight;

    /**
     * This stub applies no bearing or tilt, while a Google Maps projection also accounts for a
     * rotated or tilted camera.
     */
    Projection(LatLng target, float zoom, int width, int height) {
        scale = 256 * Math.pow(2, zoom);
        centreX = worldX(target.longitude);
        centreY = worldY(target.latitude);
        halfWidth = width / 2;
        halfHeight = height / 2;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(halfWidth + (worldX(location.longitude) - centreX) * scale),
                (int) Math.round(halfHeight + (worldY(location.latitude) - centreY) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centreX + (point.x - halfWidth) / scale;
        double y = centreY + (point.y - halfHeight) / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }

    private static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    private static double worldY(double lat) {
        double r = Math.toRadians(lat);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + r / 2)) / (2 * Math.PI);
    }
}
