// Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Maps SDK, which needs Google
// Play services): the part of the world the map's view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /**
     * Only the bounds are kept; the Maps SDK class also has the four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
