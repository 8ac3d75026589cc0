/*
 * Requires of a marker only its position, the one thing clustering reads.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Something shown on the Google map at one position, such as a geotagged photo.
 */
public interface MapMarker {
    LatLng getPosition();
}
