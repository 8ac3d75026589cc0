/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the SDK is not served by any registry and
 * its native engine can't run here. What BaiduMap.addOverlay makes an overlay from.
 */
package com.baidu.mapapi.map;

import java.util.List;

public abstract class OverlayOptions {
    /** The overlay these options describe, living in the map's overlay list owner. */
    abstract Overlay createOverlay(List<Overlay> owner);
}
