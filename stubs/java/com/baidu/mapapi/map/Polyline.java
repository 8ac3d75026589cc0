/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the SDK is not served by any registry and
 * its native engine can't run here.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Overlay {
    private List<LatLng> points;
    private int color;

    Polyline(List<Overlay> owner, List<LatLng> points, int color) {
        super(owner);
        this.points = new ArrayList<>(points);
        this.color = color;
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
}
