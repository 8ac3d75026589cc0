/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the SDK is not served by any registry and
 * its native engine can't run here. A change of map status, applied by BaiduMap.setMapStatus.
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    private final MapStatus target;
    private final boolean keepZoom;

    MapStatusUpdate(MapStatus target, boolean keepZoom) {
        this.target = target;
        this.keepZoom = keepZoom;
    }

    MapStatus apply(MapStatus current) {
        return keepZoom ? new MapStatus(target.target, current.zoom) : target;
    }
}
