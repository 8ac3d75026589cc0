/*
 * Map marker for one photo, holding its file path, thumbnail size, position and media record.
 */
package app.photo2;

import android.graphics.Bitmap;

import app.map.MapMarker;
import app.media.BitmapUtils;

import com.garvevel.model.MediaFile;
import com.google.android.gms.maps.model.LatLng;

public class PhotoMarker implements MapMarker {
    public String name;
    public String path;
    public int size;
    public double lat;
    public double lng;
    public MediaFile media;

    public MediaFile getMedia() {
        return media;
    }

    public void setMedia(MediaFile media) {
        this.media = media;
    }


    public PhotoMarker() {}

    public PhotoMarker(String name, String path, int size, double lat, double lng) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    public Bitmap getThumbnail() {
        // Passes 1 as the badge value, so decorateWithBadge draws no badge. The result is size
        // pixels wide plus a 2-pixel border on each side.
        return BitmapUtils.loadThumbnail(path, size, size, 1);
    }

    @Override
    public int hashCode() {
        // Hashing by path agrees with equals, because equal markers share a path.
        return path != null ? path.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)return false;
        if (getClass() != o.getClass()) return false;
        // With a path set, markers are equal when their paths and exact coordinates match. Without
        // a path, Object identity decides.
        if (path != null) {
            final PhotoMarker other = (PhotoMarker) o;
            return path.equals(other.path) && lat == other.lat && lng == other.lng;
        } else {
            return super.equals(o);
        }
    }
}
