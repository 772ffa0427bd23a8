// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps needs Play services): told when a MapView's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
