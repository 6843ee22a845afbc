// Stand-in for Google Play services maps (a renderer): keeps what it is told (markers, circles,
// camera, UI settings, listeners, info window adapter). The perform* methods stand for a user's
// touch on the map; getMyLocation is the device's newest last known fix while my-location is on.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private OnMarkerClickListener onMarkerClick;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnMapLongClickListener onMapLongClick;
    private OnMyLocationButtonClickListener onMyLocationButtonClick;

    GoogleMap(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        float z = Float.isNaN(update.zoom) ? zoom + update.zoomBy : update.zoom;
        zoom = Math.max(2f, Math.min(21f, z));
    }

    /**
     * Jumps straight to the new camera, unlike the real map, which animates the change over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public LatLng getCameraTarget() {
        return target;
    }

    public float getCameraZoom() {
        return zoom;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        infoWindow = null;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        // Reads the newest last known fix of LocationManager's enabled providers; the real map
        // returns the location its own my-location layer shows.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Called by Marker.showInfoWindow: the adapter's window, else its contents. */
    public void showInfoWindow(Marker marker) {
        View v = null;
        if (infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoWindow(marker);
            if (v == null) {
                v = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // With no adapter, or null from both adapter methods, no window is recorded, whereas the
        // real map falls back to its default frame and contents.
        infoWindow = v;
    }

    /** The view the open info window shows, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClick = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClick = listener;
    }

    /** A tap on a marker: unless the listener consumes it, the camera centres on it and its window opens. */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker)) {
            target = marker.getPosition();
            marker.showInfoWindow();
        }
    }

    /** A tap on the open info window of the marker. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClick != null) {
            onInfoWindowClick.onInfoWindowClick(marker);
        }
    }

    /** A long press on the map at the point. */
    public void performLongClick(LatLng point) {
        if (onMapLongClick != null) {
            onMapLongClick.onMapLongClick(point);
        }
    }
}
