// Stand-in for Play services' FusedLocationProviderClient (play-services-location needs Play services): answers
// from the platform LocationManager's last known fix (GPS, then network), on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) { this.context = context.getApplicationContext(); }

    /** The device's last known location, or null when there is none or the permission is missing. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(lastKnown()));
        return source.getTask();
    }

    private Location lastKnown() {
        Location gps = lastKnown(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : lastKnown(LocationManager.NETWORK_PROVIDER);
    }

    private Location lastKnown(String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return manager == null ? null : manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
