// Stand-in for Google Maps' CameraUpdate (play-services-maps needs Play services): a camera move, applied by
// GoogleMap.moveCamera/animateCamera to the current camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move { CameraPosition apply(CameraPosition current); }

    private final Move move;

    CameraUpdate(Move move) { this.move = move; }

    CameraPosition apply(CameraPosition current) { return move.apply(current); }
}
