// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK, which needs Google Play
// services): a marker placed on a GoogleMap. Its owner (the map) removes it and shows its info
// window.
package com.google.android.gms.maps.model;

public final class Marker {

    /** What the map that placed a marker does for it. */
    public interface Owner {
        void remove(Marker marker);
        void showInfoWindow(Marker marker);
    }

    /**
     * Position, title and icon are fixed here; a Maps SDK marker can change them with setPosition,
     * setTitle and setIcon.
     */
    private final Owner owner;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    public Marker(Owner owner, MarkerOptions options) {
        if (options.position == null) throw new IllegalArgumentException("no position in MarkerOptions");
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", icon=" + icon + "}";
    }
}
