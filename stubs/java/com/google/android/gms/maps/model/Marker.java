/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps.model): the served AAR can't run
 * under Robolectric. A plain renderer-less map. A marker lives in its map's marker list until
 * remove() or GoogleMap.clear().
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private boolean visible;

    /** Made by GoogleMap.addMarker, which passes its own marker list as owner. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        // A null position is kept here, where the real addMarker rejects a marker without one.
        this.position = options.getPosition();
        this.icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker();
        this.title = options.getTitle();
        this.visible = options.isVisible();
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        this.position = latlng;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
