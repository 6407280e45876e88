// Stand-in for Google Maps' GoogleMap. Draws nothing: it keeps the markers added and the last
// camera position, in public fields for tests to read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    /** Every marker added, oldest first. */
    public final List<MarkerOptions> markers = new ArrayList<>();
    /** Where the camera was last moved to; null until moveCamera is called. */
    public LatLng cameraTarget;
    public float cameraZoom;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }
}
