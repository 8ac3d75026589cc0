/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps): the served AAR can't run under
 * Robolectric. A plain renderer-less map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    /** Centres the bounds and zooms so they fill the map view less padding (pixels) on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                double spanX = ((bounds.northeast.longitude - bounds.southwest.longitude) % 360 + 360) % 360 / 360;
                double southY = Projection.unitY(bounds.southwest.latitude);
                double northY = Projection.unitY(bounds.northeast.latitude);
                double spanY = southY - northY;
                double fit = Math.min(Math.max(1, width - 2 * padding) / Math.max(spanX, 1e-9),
                        Math.max(1, height - 2 * padding) / Math.max(spanY, 1e-9));
                float zoom = (float) (Math.log(fit / Projection.worldPx(0, density)) / Math.log(2));
                LatLng center = new LatLng(Projection.latitude((southY + northY) / 2), bounds.getCenter().longitude);
                return new CameraPosition(center, zoom, current.tilt, current.bearing);
            }
        });
    }
}
