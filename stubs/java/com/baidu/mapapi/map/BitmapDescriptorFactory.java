/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the SDK is not served by any registry and
 * its native engine can't run here.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** Keeps a copy, so the caller may recycle its bitmap afterwards. */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image.copy(Bitmap.Config.ARGB_8888, false));
    }

    /** Nothing draws markers here, so the resource is not decoded. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null);
    }
}
