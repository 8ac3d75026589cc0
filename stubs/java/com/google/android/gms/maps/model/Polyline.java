/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps.model): the served AAR can't run
 * under Robolectric. A plain renderer-less map. A line lives in its map's polyline list until
 * remove() or GoogleMap.clear().
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> owner;
    private List<LatLng> points;
    private int color;
    private boolean visible = true;

    /** Made by GoogleMap.addPolyline, which passes its own polyline list as owner. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        // The options' width is dropped, where the real Polyline keeps it and reports it back.
        this.color = options.getColor();
    }

    public void remove() {
        owner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
