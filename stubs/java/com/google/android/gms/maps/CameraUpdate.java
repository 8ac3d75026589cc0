/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps): the served AAR can't run under
 * Robolectric. A plain renderer-less map. A camera move, applied by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        /** The camera after the move, for a map view of width x height pixels. */
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
