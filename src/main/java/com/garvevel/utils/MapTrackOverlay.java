/*
 * Keeps one track line and one marker on a Google map. Unlike MapOverlayHelper, drawTrack adds a
 * line for any number of points, and moveMarker moves one marker in place instead of removing it
 * and adding a new one. Both moves use moveCamera, so the map jumps rather than animates.
 */
package com.garvevel.utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.samoon.c004.cardvr.R;

import java.util.List;

/**
 * The playback track on a Google map: the GPS track as one line and a marker the player moves to
 * the fix of the current second. Positions are GCJ-02 (CoordinateConverter.wgs84ToGcj02), the
 * system of Google's map of China; elsewhere they are the WGS-84 fixes unchanged.
 */
public class MapTrackOverlay {
    private static final int TRACK_COLOR = 0xff2a7fff;
    private static final float TRACK_WIDTH = 8f;
    private static final float TRACK_ZOOM = 16f;

    /** The icon the players hand back to moveMarker. */
    public final BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_track_marker);

    private final GoogleMap map;
    private Polyline track;
    private Marker marker;

    public MapTrackOverlay(GoogleMap map) {
        this.map = map;
    }

    /** Draws the track (replacing an earlier one) and centres the map on its first point. */
    public void drawTrack(List<LatLng> points) {
        if (track != null) {
            // The old line is removed before the new one is added, so only one track is on the
            // map; the field is then reassigned.
            track.remove();
        }
        track = map.addPolyline(new PolylineOptions().addAll(points).color(TRACK_COLOR).width(TRACK_WIDTH));
        // An empty list still adds a line but leaves the camera where it was.
        if (!points.isEmpty()) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), TRACK_ZOOM));
        }
    }

    /** Removes the playback marker; the track stays. */
    public void clearMarker() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    /** Puts the playback marker at position and centres the map on it. */
    public void moveMarker(LatLng position, BitmapDescriptor icon) {
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(position).icon(icon));
        } else {
            marker.setPosition(position);
            // The icon is set again on every call, so an icon different from the first one takes
            // effect.
            marker.setIcon(icon);
        }
        map.moveCamera(CameraUpdateFactory.newLatLng(position));
    }

    /**
     * markerIcon is left as is here; only the line and the marker are removed.
     */
    public void release() {
        clearMarker();
        if (track != null) {
            track.remove();
            track = null;
        }
    }
}
