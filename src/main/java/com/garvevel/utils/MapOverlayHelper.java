/*
 * Owns at most one track line and one marker on a given map, keeping references to both so each
 * can be replaced or removed later. drawTrack moves the map with a fixed zoom, while addMarker
 * keeps the current zoom. release removes both and recycles the shared icon, so it must be the
 * last call.
 */
package com.garvevel.utils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.samoon.c004.cardvr.R;

import java.util.List;

/**
 * The playback track on a Baidu map: the GPS track as one line and a marker the player moves to
 * the fix of the current second. Positions are BD-09 (GprmcParser.convertToBaidu).
 */
public class MapOverlayHelper {
    private static final int TRACK_COLOR = 0xff2a7fff;
    private static final int TRACK_WIDTH = 8;
    private static final float TRACK_ZOOM = 17f;

    /** The icon the players hand back to addMarker. */
    public final BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_track_marker);

    private final BaiduMap map;
    private Polyline track;
    private Marker marker;

    public MapOverlayHelper(MapView mapView) {
        this.map = mapView.getMap();
    }

    /** Draws the track (replacing an earlier one) and centres the map on start. */
    public void drawTrack(List<LatLng> points, LatLng start) {
        // The old line is removed first, so a redraw never leaves two tracks, even when the new
        // track is too short to draw.
        if (track != null) {
            track.remove();
            track = null;
        }
        // the map SDK draws a line only through two points or more
        if (points.size() >= 2) {
            track = (Polyline) map.addOverlay(new PolylineOptions().points(points).color(TRACK_COLOR).width(TRACK_WIDTH));
        }
        // The map is centred even when no line was drawn, for example for a one-point track.
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(start, TRACK_ZOOM));
    }

    public void setTrackVisible(boolean visible) {
        if (track != null) {
            track.setVisible(visible);
        }
    }

    /** Removes the playback marker; the track stays. */
    public void clearOverlays() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    /** Puts the playback marker at position (replacing the earlier one) and centres the map on it. */
    public void addMarker(LatLng position, BitmapDescriptor icon) {
        // Removing the old marker first keeps a single marker on the map while the player keeps
        // moving it.
        clearOverlays();
        marker = (Marker) map.addOverlay(new MarkerOptions().position(position).icon(icon));
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(position));
    }

    public void release() {
        clearOverlays();
        if (track != null) {
            track.remove();
            track = null;
        }
        // After this, markerIcon must not be passed to addMarker again.
        markerIcon.recycle();
    }
}
