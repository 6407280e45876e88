// Stand-in for Google Maps' MarkerOptions: the position and title of a marker to add to a map,
// kept in public fields like GoogleMap's markers.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    public LatLng position;
    public String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
