/*
 * Converts between latitude/longitude and Mercator coordinates on a square world worldSize units
 * wide, where y shrinks toward the north.
 */
package app.geo;

import com.google.android.gms.maps.model.LatLng;

public class MercatorProjection {

    final double worldSize;

    public MercatorProjection(double worldSize) {
        this.worldSize = worldSize;
    }

    public Point toPoint(LatLng geoPoint) {
        double siny;
        double x = (geoPoint.longitude / 360 + 0.5);
        siny = Math.sin(Math.toRadians(geoPoint.latitude));
        // Latitude 0 gives y = 0.5, so the equator at longitude 0 maps to the world centre.
        double y = (0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + .5);
        return new Point(x*worldSize, y*worldSize);
    }

    public LatLng toLatLng(Point p) {
        double x = p.x / worldSize;
        double y = p.y / worldSize;
        double lon = (x - 0.5) * 360;
        double lat = 90 - Math.toDegrees(2 * Math.atan(Math.exp(-(0.5 - y) * 2 * Math.PI)));
        return new LatLng(lat, lon);
    }
}
