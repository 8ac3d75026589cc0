/*
 * Holds a map album photo as public fields plus its album entry, and decodes a square thumbnail of
 * the photo on request.
 */
package entity;

import android.graphics.drawable.BitmapDrawable;

import app.media.BitmapUtils;

import com.garvevel.model.MediaFile;

/**
 * A geotagged photo of the Baidu map album: its file, thumbnail size in pixels and position (in
 * the map's coordinates), with the album entry it came from.
 */
public class ImageItem {
    public String name;
    public String path;
    public int size;
    public double lat;
    public double lng;
    /**
     * Null until setMediaFile is called.
     */
    private MediaFile mediaFile;

    public ImageItem(String name, String path, int size, double lat, double lng) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.lat = lat;
        this.lng = lng;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public void setMediaFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    /**
     * Decodes again on every call, a size by size thumbnail of path wrapped in a new drawable, so
     * callers that reuse it should keep the result.
     */
    public BitmapDrawable getDrawable() {
        // Same thumbnail as the Google album's markers: no count badge.
        return new BitmapDrawable(BitmapUtils.loadThumbnail(path, size, size, 1));
    }
}
