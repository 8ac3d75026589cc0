/*
 * Describes a group of markers through where it is drawn, which members it holds, and how many
 * there are.
 */
package clustering;

import app.map.MapMarker;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * Markers shown on the map as one: where the group is drawn, and its members.
 */
public interface MarkerCluster<T extends MapMarker> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
