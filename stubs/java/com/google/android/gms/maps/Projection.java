/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps): the served AAR can't run under
 * Robolectric. A plain renderer-less map. Web-Mercator maths between the camera, the map view's
 * pixels and latitude/longitude: at zoom z the world is 256 * 2^z dp wide; bearing and tilt stay 0.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldPx;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldPx = worldPx(camera.zoom, density);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = unitX(location.longitude) - unitX(camera.target.longitude);
        // the nearest copy of the world
        dx -= Math.floor(dx + 0.5);
        double dy = unitY(location.latitude) - unitY(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * worldPx), (int) Math.round(height / 2.0 + dy * worldPx));
    }

    public VisibleRegion getVisibleRegion() {
        double cy = unitY(camera.target.latitude);
        double north = latitude(cy - height / 2.0 / worldPx);
        double south = latitude(cy + height / 2.0 / worldPx);
        double west;
        double east;
        if (width >= worldPx) {
            west = -180;
            east = Math.nextDown(180.0);
        } else {
            double cx = unitX(camera.target.longitude);
            west = longitude(cx - width / 2.0 / worldPx);
            east = longitude(cx + width / 2.0 / worldPx);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    static double worldPx(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double unitX(double longitude) {
        return longitude / 360 + 0.5;
    }

    /** Latitude as a fraction of the world's height, 0 at the top (about 85.05 N). */
    static double unitY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double unitX) {
        return (unitX - 0.5) * 360;
    }

    static double latitude(double unitY) {
        double y = Math.max(0, Math.min(1, unitY));
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
