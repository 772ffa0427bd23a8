// Stand-in for Google Maps' UiSettings (play-services-maps needs Play services): the map's control and gesture
// switches, kept as state.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButton = true;
    private boolean gestures = true;

    UiSettings() {}

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    /** Whether scroll, zoom, tilt and rotate gestures are on (the app uses it as a Kotlin property). */
    public boolean isAllGesturesEnabled() { return gestures; }
    public void setAllGesturesEnabled(boolean enabled) { gestures = enabled; }
}
