/*
 * Opens a spot's details screen for Pro and non-Pro users and checks the weather and legal cards
 * against a local HTTP server that answers every path with one fixed weather JSON. setUp points
 * the openweathermap.baseUrl system property at that server and wraps the default ProxySelector.
 * As a result, both the weather requests and any openweathermap.org URLs land in the shared asked
 * list. tearDown clears the property and stops the server. Each test then idles the main looper
 * until background results reach the screen.
 */
package com.solnetor;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Weather (from a local weather API) and the legal card on a spot, for Pro users only. */
@RunWith(RobolectricTestRunner.class)
public class SpotWeatherTest {
    private HttpServer server;
    /**
     * A CopyOnWriteArrayList because the server's handler and the proxy selector add to it from
     * other threads while the test thread reads it.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Reply with main "Clouds", icon "04d" and temp 21.6; the Pro test expects the screen to show
     * 22°C for it.
     */
    private static final String WEATHER = "{\"weather\":[{\"main\":\"Clouds\",\"icon\":\"04d\"}],\"main\":{\"temp\":21.6}}";

    @Before
    public void setUp() throws IOException {
        TestApp.fresh();
        // The manifest's Picasso provider, which the host starts with the process.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.solnetor.com.squareup.picasso");
        // Port 0 lets the system pick a free port, which getAddress reports for the base URL
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            byte[] body = WEATHER.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange completes the response; the length given to sendResponseHeaders
            // must match the bytes written.
            ex.close();
        });
        server.start();
        // Sends the app's weather requests to this server; tearDown clears the property again.
        System.setProperty("openweathermap.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The weather icon loads (Glide, Picasso) are noted, then go where TestApp sends outside hosts.
        ProxySelector next = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Records the request only; the proxy is still chosen by the earlier default,
                // which after TestApp.fresh is the one that sends outside hosts to a closed local
                // port.
                if ("openweathermap.org".equals(uri.getHost())) asked.add(uri.toString());
                return next.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
    }

    @After
    public void tearDown() {
        System.clearProperty("openweathermap.baseUrl");
        server.stop(0);
    }

    private static String text(android.app.Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void proSeesWeatherAndRestriction() {
        SpotActionsTest.putSpot("s1", "owner", "orange");
        SpotActionsTest.signInUser("pilot", true);
        SpotDetailsActivity a = SpotActionsTest.open("s1");
        View content = a.findViewById(R.id.weatherContent);
        // The weather reply is handed back from background work, so the test idles until the
        // content view turns visible before reading any text.
        TestApp.idleUntil(() -> content.getVisibility() == View.VISIBLE);
        assertEquals("Clouds", text(a, R.id.weatherText));
        assertEquals("22°C", text(a, R.id.weatherTemperatureText));
        assertEquals(View.GONE, a.findViewById(R.id.weatherSpinner).getVisibility());
        // Passing asked.get(0) as the message makes a failure show the request that actually
        // arrived.
        assertTrue(asked.get(0), asked.get(0).startsWith("/weather?lat=47.5&lon=8.25&units=metric"));
        // The icon from the reply is seen only by the proxy wrapper and arrives later, so the test
        // waits for it rather than checking at once.
        TestApp.idleUntil(() -> asked.contains("https://openweathermap.org/img/w/04d.png"));
        assertEquals("Regulated airspace", text(a, R.id.legalText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.legalHintLabel).getVisibility());
    }

    @Test
    public void nonProSeesTheProPrompt() {
        SpotActionsTest.putSpot("s1", "owner", "orange");
        SpotActionsTest.signInUser("pilot", false);
        SpotDetailsActivity a = SpotActionsTest.open("s1");
        assertEquals(a.getString(R.string.get_solnetor_pro), text(a, R.id.legalText));
        assertEquals(View.GONE, a.findViewById(R.id.weatherContainer).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.legalHintLabel).getVisibility());
        // Icon loads of an earlier test may still land here; no weather request may.
        assertTrue(asked.stream().noneMatch(uri -> uri.startsWith("/weather")));
    }

    @Test
    public void proOpensSpotBeforeItsAirspaceCheck() {
        // Same user and owner as the Pro test, but an empty third argument; the screen still shows
        // the spot's name while the legal hint stays hidden.
        SpotActionsTest.putSpot("s1", "owner", "");
        SpotActionsTest.signInUser("pilot", true);
        SpotDetailsActivity a = SpotActionsTest.open("s1");
        assertEquals("Cliffs", text(a, R.id.spotNameLabel));
        assertEquals(View.GONE, a.findViewById(R.id.legalHintLabel).getVisibility());
    }
}
