// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK, which needs
// Google Play services): names the drawable a marker is shown with. Nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
    }
}
