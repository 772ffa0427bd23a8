/*
 * Tests the map screen where a new spot's location is chosen by tapping the map, typing
 * coordinates or searching an address, before continuing to the form with that location. Address
 * searches go over https to the places text-search path. setUp starts a local HttpServer on a free
 * port, and routePlacesApi installs a process-wide URL handler that sends those requests to it.
 * Each test can therefore set the status and body and read back the query sent. Markers are read
 * from the GoogleMap that getMapAsync hands back.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.solnetor.common.CommonKeys;
import com.solnetor.model.firebase.SpotLocation;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddSpotMapActivityTest {
    /**
     * System property that carries the current server's port into the stream handler. It is read
     * on every connection because each test starts a new server on a new port.
     */
    private static final String PORT = "places.port";
    private HttpServer server;
    private AddSpotMapActivity activity;
    /**
     * Written on the server's handler thread and read on the test thread, hence AtomicReference
     * and volatile fields.
     */
    private final AtomicReference<String> query = new AtomicReference<>();
    private volatile int status = 200;
    /**
     * Default answer with no results, which the first search in the flow test expects to show the
     * address error.
     */
    private volatile String body = "{\"results\":[]}";

    @Before
    public void setUp() throws IOException {
        TestApp.fresh();
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/api/place/textsearch/json", ex -> {
            query.set(ex.getRequestURI().getRawQuery());
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent in the headers before the body is written.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        routePlacesApi();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends the app's https requests for maps.googleapis.com to the local server, path and query kept. */
    private static synchronized void routePlacesApi() throws IOException {
        // A JVM accepts setURLStreamHandlerFactory only once and throws on a second call, so a
        // system property guards it across test instances and the method is synchronized.
        if (System.getProperty("places.routed") != null) return;
        System.setProperty("places.routed", "yes");
        // Created before the factory is installed, so it keeps the default https handler. A URL
        // built with it as context reuses that handler, sending other hosts out normally.
        URL jdkHttps = new URL("https://maps.googleapis.com/");
        // Returning null for any other protocol leaves its default handler in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!"maps.googleapis.com".equals(u.getHost())) return new URL(jdkHttps, u.toExternalForm()).openConnection();
                // getFile keeps path and query, and the request goes as plain http to the local
                // server.
                return new URL("http://127.0.0.1:" + System.getProperty(PORT) + u.getFile()).openConnection();
            }
        });
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Searches for the address; the progress dialog shows until the answer is handled. */
    private void searchAddress(String address) {
        type(R.id.searchForAddressEditText, address);
        activity.findViewById(R.id.addressSearchBtn).performClick();
        // The latest dialog is the progress dialog, which must be showing at once; idleUntil then
        // runs until it hides.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestApp.idleUntil(() -> !progress.isShowing());
    }

    private static GoogleMap map(AddSpotMapActivity activity) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(map::set);
        TestApp.idle();
        return map.get();
    }

    private static LatLng marker(GoogleMap map) {
        // Exactly one marker is expected: a new choice replaces the old marker instead of adding
        // one.
        assertEquals(1, map.getMarkers().size());
        return map.getMarkers().get(0).getPosition();
    }

    @Test
    public void choosesTheLocationByTapCoordinatesAndAddress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.addBtn).performClick();
        // Signed out, the add button leads to login; once signed in, it opens AddSpotMapActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        TestApp.signIn("pilot");
        main.findViewById(R.id.addBtn).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddSpotMapActivity.class.getName(), add.getComponent().getClassName());

        // Location permission is granted before the activity is built.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(AddSpotMapActivity.class, add).setup().get();
        TestApp.idle();
        GoogleMap map = map(activity);
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.continueContainer).performClick();
        // Continue with no point chosen starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        map.performMapClick(new LatLng(1, 2));
        // A click before idling places no marker; after idling, a click places the one marker.
        assertEquals(0, map.getMarkers().size());
        TestApp.idle();
        map.performMapClick(new LatLng(10, 20));
        assertEquals(new LatLng(10, 20), marker(map));

        // Latitude 91 is outside −90..90, so the error shows and the marker stays. A bare "-"
        // fails too, while −45.5 moves the marker and keeps longitude 20.
        type(R.id.searchForLatEditText, "91");
        type(R.id.searchForLngEditText, "20");
        activity.findViewById(R.id.coordinateSearchBtn).performClick();
        assertEquals(View.VISIBLE, shown(R.id.coordinateErrorContainer));
        assertEquals(new LatLng(10, 20), marker(map));
        type(R.id.searchForLatEditText, "-");
        activity.findViewById(R.id.coordinateSearchBtn).performClick();
        assertEquals(View.VISIBLE, shown(R.id.coordinateErrorContainer));
        type(R.id.searchForLatEditText, "-45.5");
        activity.findViewById(R.id.coordinateSearchBtn).performClick();
        assertEquals(View.GONE, shown(R.id.coordinateErrorContainer));
        assertEquals(new LatLng(-45.5, 20), marker(map));

        searchAddress("Ulica 5, Zagreb");
        // The address is form-encoded: spaces become + and the comma %2C. The empty result list
        // shows the address error.
        assertEquals("key=YOUR_API_KEY&query=Ulica+5%2C+Zagreb", query.get());
        assertEquals(View.VISIBLE, shown(R.id.addressErrorContainer));

        // Two results come back; the marker takes the first one, (45.8, 15.97).
        body = "{\"results\":[{\"geometry\":{\"location\":{\"lat\":45.8,\"lng\":15.97}}},"
                + "{\"geometry\":{\"location\":{\"lat\":1,\"lng\":1}}}]}";
        searchAddress("Ulica 5, Zagreb");
        assertEquals(View.GONE, shown(R.id.addressErrorContainer));
        assertEquals(new LatLng(45.8, 15.97), marker(map));

        activity.findViewById(R.id.continueContainer).performClick();
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEditSpotActivity.class.getName(), form.getComponent().getClassName());
        // The chosen point reaches the form as a SpotLocation parcelable under
        // EXTRA_SPOT_LOCATION.
        assertEquals(new SpotLocation(45.8, 15.97), form.getParcelableExtra(CommonKeys.Companion.getEXTRA_SPOT_LOCATION()));
    }

    @Test
    public void failedAddressSearchDismissesTheProgressDialog() {
        // A 500 answer; searchAddress returning at all shows that the progress dialog was
        // dismissed.
        status = 500;
        activity = Robolectric.buildActivity(AddSpotMapActivity.class).setup().get();
        TestApp.idle();
        searchAddress("nowhere");
        assertEquals("key=YOUR_API_KEY&query=nowhere", query.get());
    }
}
