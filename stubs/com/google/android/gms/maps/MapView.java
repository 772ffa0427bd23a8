// Stand-in for Google Maps' MapView (play-services-maps needs Play services): a plain FrameLayout that owns one
// GoogleMap and hands it to getMapAsync callbacks on the main looper once onCreate has run.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;
    private boolean created;

    public MapView(Context context) { super(context); }
    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }
    public MapView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (created) deliver();
    }

    private void deliver() {
        if (map == null) map = new GoogleMap(this);
        final List<OnMapReadyCallback> now = new ArrayList<>(waiting);
        waiting.clear();
        handler.post(() -> { for (OnMapReadyCallback c : now) c.onMapReady(map); });
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        if (!waiting.isEmpty()) deliver();
    }
    /**
     * These lifecycle calls do nothing in this stub, whereas the Maps SDK's MapView forwards them
     * to its map.
     */
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onDestroy() {
        created = false;
        waiting.clear();
        handler.removeCallbacksAndMessages(null);
    }
}
