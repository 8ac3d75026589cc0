/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the SDK is not served by any registry and
 * its native engine can't run here. A plain renderer-less map: it keeps its overlays and its map
 * status (centre, zoom) so code that reads them back works.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private OnMarkerClickListener onMarkerClickListener;
    // the SDK opens on Beijing
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);

    BaiduMap() {
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay(overlays);
        overlays.add(overlay);
        return overlay;
    }

    /** Removes every overlay. */
    public void clear() {
        overlays.clear();
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus next = update.apply(status);
        status = new MapStatus(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    /**
     * A tap at (x, y) px of a map view width x height px: the topmost visible marker whose pin
     * (drawn above its point) is under the finger gets the click. Markers are placed by
     * Web-Mercator maths, the world being 256 * 2^zoom dp wide.
     */
    boolean onTap(float x, float y, int width, int height, float density) {
        double worldPx = 256.0 * density * Math.pow(2, status.zoom);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (!(overlays.get(i) instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) overlays.get(i);
            LatLng position = marker.getPosition();
            if (!marker.isVisible() || position == null) {
                continue;
            }
            double px = width / 2.0 + (unitX(position.longitude) - unitX(status.target.longitude)) * worldPx;
            double py = height / 2.0 + (unitY(position.latitude) - unitY(status.target.latitude)) * worldPx;
            if (Math.abs(x - px) <= 24 * density && y >= py - 48 * density && y <= py + 8 * density) {
                return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
            }
        }
        return false;
    }

    private static double unitX(double longitude) {
        return longitude / 360 + 0.5;
    }

    private static double unitY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
