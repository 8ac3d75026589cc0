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

    private final List<Overlay> overlays = new ArrayList<>();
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

    public MapStatus getMapStatus() {
        return status;
    }
}
