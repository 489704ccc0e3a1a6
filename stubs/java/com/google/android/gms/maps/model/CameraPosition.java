// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Maps SDK, which needs
// Google Play services): where the map's camera looks and how far it is zoomed in.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /**
     * A null target is kept here, where the Maps SDK rejects it.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
