/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the SDK is not served by any registry and
 * its native engine can't run here. An overlay lives in its map's overlay list until remove() or
 * BaiduMap.clear().
 */
package com.baidu.mapapi.map;

import java.util.List;

public abstract class Overlay {
    private final List<Overlay> owner;
    private boolean visible = true;

    Overlay(List<Overlay> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
