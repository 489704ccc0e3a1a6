// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps SDK, which needs Google Play
// services): keeps the map's control switches.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    /**
     * The switches are only kept: no control is shown or hidden, unlike the Maps SDK.
     */
    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
