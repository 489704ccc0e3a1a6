// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps SDK, which needs Google
// Play services): what a marker is made of, set step by step.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Where the info window sits on the icon; only drawing uses it, and nothing is drawn here. */
    public MarkerOptions infoWindowAnchor(float u, float v) {
        return this;
    }
}
