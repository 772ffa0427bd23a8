/*
 * Exercises the map tab of MainActivity against spots, users and positions stored through TestApp,
 * a GoogleMap captured from the MapView, and a device location set through shadows. launch builds
 * the activity, takes the fragment's root view and the map, waits for a given marker count and
 * discards started activities, so each test begins with none pending. Helpers wait for markers,
 * read started intents, click views and measure how far the spot overlay is slid. Each test walks
 * one feature: loading and clustering, the selected-spot overlay, Pro-gated filters and
 * bucketlist, map type and locate, the airspace check, and refresh timing.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.android.gms.tasks.Task;
import com.revenuecat.purchases.PurchasesTestControl;
import com.solnetor.common.CommonKeys;
import com.solnetor.model.firebase.Spot;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * main, root and map are set by launch and used by every helper. root must be read again
     * whenever the fragment's view is replaced.
     */
    private MainActivity main;
    private View root;
    private GoogleMap map;

    @Before
    public void setUp() {
        TestApp.fresh();
        // commit writes the seen-tutorial flag synchronously, so it is in place before launch
        // builds MainActivity.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.sp_has_seen_tutorial), true).commit();
    }

    private static void spot(String id, int state, double lat, double lng, List<String> images, String... categories) {
        // Stores a submittedSpots document as a plain map with the id doubling as title and
        // location as a nested latitude/longitude map. State 300 is what the shorter overload uses
        // for spots that should appear, while the tests store 100 and 317 for ones that must not.
        TestApp.put("submittedSpots", id, Map.of("currentState", state, "title", id, "images", images,
                "categories", List.of(categories), "location", Map.of("latitude", lat, "longitude", lng)));
    }

    private static void spot(String id, double lat, double lng, String... categories) {
        // Shorthand for a state-300 spot with one image URL on the reserved .invalid domain, which
        // cannot resolve.
        spot(id, 300, lat, lng, List.of("https://example.invalid/" + id + ".jpg"), categories);
    }

    private void launch(int markers) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        root = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        ((MapView) root.findViewById(R.id.mapView)).getMapAsync(m -> map = m);
        // The getMapAsync callback sets map; markers() idles before its condition first reads map.
        markers(markers);
        // Drops intents started during startup, so later started() calls see only what the test
        // triggers.
        started();
    }

    /** Lets a tap's work run, then waits for the map to show this many markers. */
    private void markers(int n) {
        TestApp.idle();
        TestApp.idleUntil(() -> map.getMarkers().size() == n);
    }

    private Set<String> spotTitles() {
        // A TreeSet makes Set.equals ignore marker order; equal titles collapse into one, so it
        // cannot be used to count markers.
        Set<String> titles = new TreeSet<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    private Marker marker(String title) {
        // Returns the first marker with exactly that title, or fails with an AssertionError naming
        // it.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError(title);
    }

    /** The last activity the screen started since the previous call, or null. */
    private Intent started() {
        TestApp.idle();
        Intent last = null;
        // Pops every pending started intent and keeps the last, so a second call returns null
        // until something new is started.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    private void assertStarted(Class<?> screen) {
        Intent i = started();
        // A missing intent becomes a null class name, so the failure message names the expected
        // screen instead of raising a NullPointerException.
        assertEquals(screen.getName(), i == null ? null : i.getComponent().getClassName());
    }

    private <T extends View> T view(int id) {
        return root.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        TestApp.idle();
    }

    private float overlayOffset() {
        // Lets 300 ms of main-looper time pass before reading translationY: 0 means shown, and the
        // value read before any tap serves as hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return view(R.id.selectedSpotContainer).getTranslationY();
    }

    private String signIn() {
        String uid = TestApp.signIn("pilot");
        // The user document holds only the uid, with no isProUntil, so the user stays non-Pro
        // until an entitlement is granted.
        TestApp.put("users", uid, Map.of("uid", uid));
        return uid;
    }

    private void deviceAt(double lat, double lng) {
        // Grants fine location and sets a last-known GPS location. The legal test calls this
        // between two checks and clicks again, so the location is read at click time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Only published spots become markers, close ones clustered; refresh reloads; the spinner hides. */
    @Test
    public void publishedSpotsBecomeMarkers() {
        // Five spots 0.001° of latitude apart, about 111 m each, end up as a single marker titled
        // cluster.
        for (int i = 0; i < 5; i++) spot("near" + i, 48 + i * 0.001, 11);
        spot("sydney", -33.8, 151.2);
        // States 100 and 317 must not produce markers, so launch(2) counts only the cluster and
        // sydney.
        spot("pending", 100, 10, 10, List.of("x"));
        spot("deleted", 317, 20, 20, List.of("x"));
        launch(2);
        assertEquals(Set.of("cluster", "sydney"), spotTitles());
        assertEquals(View.GONE, view(R.id.mapsSpotsLoadingSpinner).getVisibility());

        spot("tokyo", 35.7, 139.7);
        // No idle after this click, so the spinner is still visible before the reload runs;
        // markers(3) then idles and waits for tokyo.
        view(R.id.refreshBtn).performClick();
        assertEquals(View.VISIBLE, view(R.id.mapsSpotsLoadingSpinner).getVisibility());
        markers(3);
        assertEquals(Set.of("cluster", "sydney", "tokyo"), spotTitles());
        assertEquals(View.GONE, view(R.id.mapsSpotsLoadingSpinner).getVisibility());
    }

    /** A marker tap shows the spot's overlay; it opens details and navigation; taps hide it; clusters zoom. */
    @Test
    public void tappingAMarkerShowsItsSpot() throws Exception {
        File photo = new File(app.getFilesDir(), "lake.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8×8 PNG gives the overlay a real first image to decode; the spot's second image
            // URL points to a missing file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int i = 0; i < 5; i++) spot("near" + i, 48 + i * 0.001, 11);
        spot("lake", 300, -33.5, 151.25, List.of(photo.toURI().toString(), "file:///missing.png"), "water", "beach");
        launch(2);
        // Offset of the overlay before any tap, used below as the hidden position.
        float hidden = overlayOffset();
        Marker lake = marker("lake");

        assertTrue(map.performMarkerClick(lake));
        assertEquals(0f, overlayOffset(), 0f);
        assertEquals("lake", ((TextView) view(R.id.selectedSpotLabel)).getText().toString());
        ImageView image = view(R.id.selectedSpotImageView);
        // Waits until the image view holds a bitmap that was not built from the loading
        // placeholder, meaning the first image has loaded.
        TestApp.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_loading_image);
        RecyclerView categories = view(R.id.selectedSpotCategoriesRecyclerView);
        // The categories water and beach are shown capitalised, in the order they were stored.
        assertEquals(2, categories.getAdapter().getItemCount());
        assertEquals("Water", ((TextView) categories.getChildAt(0).findViewById(R.id.categoryLabel)).getText());
        assertEquals("Beach", ((TextView) categories.getChildAt(1).findViewById(R.id.categoryLabel)).getText());

        click(R.id.detailsBtn);
        Intent details = started();
        assertEquals(SpotDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the whole spot as a parcelable extra.
        assertEquals("lake", details.<Spot>getParcelableExtra(CommonKeys.Companion.getEXTRA_SPOT()).getTitle());
        click(R.id.navigateContainer);
        Intent navigate = started();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // The navigation Intent is a geo: URI that begins with the spot's stored latitude and
        // longitude.
        assertTrue(navigate.getDataString(), navigate.getDataString().startsWith("geo:-33.5,151.25?"));

        // Tapping the selected marker again hides the overlay, a third tap shows it again, and a
        // tap on the map hides it.
        map.performMarkerClick(lake);
        assertEquals(hidden, overlayOffset(), 0f);
        map.performMarkerClick(lake);
        assertEquals(0f, overlayOffset(), 0f);
        map.performMapClick(new LatLng(0, 0));
        assertEquals(hidden, overlayOffset(), 0f);

        Marker cluster = marker("cluster");
        // A cluster tap zooms to 4 on the cluster's own position and leaves the overlay hidden
        // instead of selecting a spot.
        map.performMarkerClick(cluster);
        assertEquals(4f, map.getCameraPosition().zoom, 0f);
        assertEquals(cluster.getPosition(), map.getCameraPosition().target);
        assertEquals(hidden, overlayOffset(), 0f);
    }

    private void tapCategory(int position) {
        RecyclerView grid = view(R.id.filterSpotCategoriesRecyclerView);
        // The holder is null, and this throws, if the item at that position is not laid out in the
        // grid.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.categoryBackground).performClick();
        TestApp.idle();
    }

    /** Filter categories and their 5-category limit: login, then Pro screen, then up to 5 categories reload the map. */
    @Test
    public void categoryFilterIsProAndKeepsAtMostFive() {
        // Four spots, one with no categories at all; launch(4) shows them all because no filter is
        // active yet.
        spot("city", 10, 10, "city");
        spot("water", -20, 40, "water", "beach");
        spot("forest", 40, -80, "forest");
        spot("none", 60, 100);
        launch(4);
        click(R.id.filterBtn);
        // The Pro label is visible while the user is not Pro.
        assertEquals(View.VISIBLE, view(R.id.filterProLabel).getVisibility());
        // Grid positions: 0 bando, 1 city, 2 forest, 3 grass, 4 landmark, 9 water.
        tapCategory(1);
        // Signed out, a category tap opens the login screen instead of filtering.
        assertStarted(LoginActivity.class);
        String uid = signIn();
        // Signed in but not Pro, a tap opens the Pro screen and leaves all four markers in place.
        tapCategory(1);
        assertStarted(SolnetorProActivity.class);
        assertEquals(4, map.getMarkers().size());

        // The entitlement is granted for this uid, and reopening the filter hides the Pro label.
        PurchasesTestControl.grantEntitlement(app, "pro", uid);
        click(R.id.filterBtn);
        assertEquals(View.INVISIBLE, view(R.id.filterProLabel).getVisibility());
        // city alone leaves one marker; adding water shows city and water, so a spot matches when
        // any of its categories is chosen.
        tapCategory(1);
        markers(1);
        tapCategory(9);
        markers(2);
        assertEquals(Set.of("city", "water"), spotTitles());
        // Choosing bando, grass and landmark brings the chosen count to five without adding any
        // marker.
        for (int p : new int[] {0, 3, 4}) {
            tapCategory(p);
            markers(2);
        }
        // Forest would be a sixth category and is not added: after city is deselected only water
        // remains, with no forest marker.
        tapCategory(2);
        tapCategory(1);
        markers(1);
        assertEquals(Set.of("water"), spotTitles());
        // Once Pro, no filter tap starts any screen.
        assertEquals(null, started());
    }

    /** The bucketlist switch sends to login, then to Pro (switch off); for Pro it shows only bucketlisted spots. */
    @Test
    public void bucketlistSwitchIsPro() {
        spot("kept", 10, 10);
        spot("other", -20, 40);
        launch(2);
        Switch bucketlist = view(R.id.bucketlistSwitch);
        // Signed out, the switch opens login and stays off.
        bucketlist.performClick();
        assertStarted(LoginActivity.class);
        assertFalse(bucketlist.isChecked());
        String uid = signIn();
        // Signed in but not Pro, the switch opens the Pro screen and still stays off.
        bucketlist.performClick();
        assertStarted(SolnetorProActivity.class);
        assertFalse(bucketlist.isChecked());

        // A bucketlist entry for kept, plus an isProUntil one day (86,400,000 ms) ahead, make the
        // user Pro without any entitlement.
        TestApp.put("users/" + uid + "/bucketlist", "kept", Map.of("added", 1));
        TestApp.put("users", uid, Map.of("uid", uid, "isProUntil", new Timestamp(new Date(System.currentTimeMillis() + 86_400_000))));
        // Turned on, only the bucketlisted spot stays; turned off again, both markers return.
        bucketlist.performClick();
        markers(1);
        assertTrue(bucketlist.isChecked());
        assertEquals(Set.of("kept"), spotTitles());
        bucketlist.performClick();
        markers(2);
    }

    /** The map-type button toggles hybrid/normal with its icon; locate moves the camera to the device. */
    @Test
    public void mapTypeTogglesAndLocateRecenters() {
        // The location is set before launch, so my-location is already enabled when the map
        // starts.
        deviceAt(47.37, 8.54);
        launch(0);
        assertTrue(map.isMyLocationEnabled());
        ImageButton type = view(R.id.mapTypeBtn);
        // Each tap flips the map type and swaps the button's icon: ic_map while hybrid, ic_earth
        // while normal.
        click(R.id.mapTypeBtn);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(R.drawable.ic_map, shadowOf(type.getDrawable()).getCreatedFromResId());
        click(R.id.mapTypeBtn);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(R.drawable.ic_earth, shadowOf(type.getDrawable()).getCreatedFromResId());

        // The camera starts at zoom 2. Locate moves it to zoom 10 on the device location, so the
        // test waits on the zoom before checking the target.
        assertEquals(2f, map.getCameraPosition().zoom, 0f);
        click(R.id.locateBtn);
        TestApp.idleUntil(() -> map.getCameraPosition().zoom == 10f);
        assertEquals(new LatLng(47.37, 8.54), map.getCameraPosition().target);
    }

    private List<DocumentSnapshot> positions() {
        // Queries the positions collection afresh on each call; getResult throws if the task has
        // not completed after idle.
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("positions").get();
        TestApp.idle();
        return task.getResult().getDocuments();
    }

    /** The legal card prompts login, then Pro; for Pro it asks the backend by a positions document. */
    @Test
    public void airspaceCheckAsksTheBackend() {
        launch(0);
        TextView text = view(R.id.mapsLegalText);
        // Signed out, the legal card asks for login, and tapping it opens the login screen.
        click(R.id.legalBtn);
        assertEquals(app.getString(R.string.legal_please_login), text.getText().toString());
        click(R.id.mapsLegalContainer);
        assertStarted(LoginActivity.class);
        String uid = signIn();
        // Signed in but not Pro, the card asks for Pro and opens that screen.
        click(R.id.legalBtn);
        assertEquals(app.getString(R.string.legal_get_pro), text.getText().toString());
        click(R.id.mapsLegalContainer);
        assertStarted(SolnetorProActivity.class);

        // Pro without location permission: the card asks to allow location, and no positions
        // document is written.
        PurchasesTestControl.grantEntitlement(app, "pro", uid);
        click(R.id.legalBtn);
        assertEquals(app.getString(R.string.legal_allow_location), text.getText().toString());
        assertTrue(positions().isEmpty());
        // With a location available, the check writes exactly one positions document holding the
        // uid and the coordinates, while the spinner shows.
        deviceAt(52.52, 13.4);
        click(R.id.legalBtn);
        TestApp.idleUntil(() -> positions().size() == 1);
        DocumentSnapshot asked = positions().get(0);
        assertEquals(uid, asked.getData().get("uid"));
        Map<?, ?> at = (Map<?, ?>) asked.getData().get("location");
        assertEquals(List.of(52.52, 13.4), List.of(at.get("latitude"), at.get("longitude")));
        assertEquals(View.VISIBLE, view(R.id.legalSpinner).getVisibility());

        // Merging airmapRestrictionColor "orange" into that document, as the backend's answer,
        // makes the card read "Regulated airspace" with the hint, and the document is then
        // deleted.
        FirebaseFirestore.getInstance().collection("positions").document(asked.getId())
                .set(Map.of("airmapRestrictionColor", "orange"), SetOptions.merge());
        TestApp.idle();
        assertEquals("Regulated airspace", text.getText().toString());
        assertEquals(app.getString(R.string.legal_hint), ((TextView) view(R.id.legalHint)).getText().toString());
        assertTrue(positions().isEmpty());
        // The close button hides the whole legal overlay.
        click(R.id.legalCloseBtn);
        assertEquals(View.GONE, view(R.id.legalOverlay).getVisibility());
    }

    /** Refreshes before the map is ready, twice in a row, or offline: each spot one marker, the spinner hidden. */
    @Test
    public void refreshesEarlyTwiceAndOffline() throws InterruptedException {
        spot("sydney", -33.8, 151.2);
        spot("tokyo", 35.7, 139.7);
        launch(2);
        // Switching to another tab and back replaces the map fragment; executePendingTransactions
        // makes the new view available at once, so root can be read again.
        BottomNavigationView tabs = main.findViewById(R.id.bottomNavigation);
        tabs.setSelectedItemId(R.id.tab_activity);
        TestApp.idle();
        tabs.setSelectedItemId(R.id.tab_spots);
        main.getSupportFragmentManager().executePendingTransactions();
        root = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        // Refresh is pressed before getMapAsync is even called on the new map view; the two spots
        // must still appear once the map is ready.
        view(R.id.refreshBtn).performClick();
        ((MapView) view(R.id.mapView)).getMapAsync(m -> map = m);
        markers(2);
        // Two refreshes back to back must not leave duplicate markers, and the spinner must end
        // hidden.
        view(R.id.refreshBtn).performClick();
        view(R.id.refreshBtn).performClick();
        TestApp.idleUntil(() -> view(R.id.mapsSpotsLoadingSpinner).getVisibility() == View.GONE);
        markers(2);
        // A real 300 ms sleep and another idle let any late load land, yet the count must stay at
        // 2.
        Thread.sleep(300);
        TestApp.idle();
        assertEquals(2, map.getMarkers().size());
        // With the Firestore network disabled, a refresh must still end with the spinner hidden.
        FirebaseFirestore.getInstance().disableNetwork();
        click(R.id.refreshBtn);
        assertEquals(View.GONE, view(R.id.mapsSpotsLoadingSpinner).getVisibility());
    }

    /** Recenter on a tilted map first levels it in place; a refresh drops the selected spot. */
    @Test
    public void recenterLevelsATiltedMapAndRefreshDropsTheSelection() {
        deviceAt(47.37, 8.54);
        spot("lake", -33.5, 151.25);
        launch(1);
        // The camera is at (1, 2), zoom 6, tilt 30, bearing 45.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(1, 2), 6f, 30f, 45f)));
        // The first locate only levels the map: tilt and bearing go to 0 while target and zoom
        // stay.
        click(R.id.locateBtn);
        TestApp.idleUntil(() -> map.getCameraPosition().tilt == 0f);
        assertEquals(0f, map.getCameraPosition().bearing, 0f);
        assertEquals(6f, map.getCameraPosition().zoom, 0f);
        assertEquals(new LatLng(1, 2), map.getCameraPosition().target);
        // A second locate on the level map moves to the device location at zoom 10.
        click(R.id.locateBtn);
        TestApp.idleUntil(() -> map.getCameraPosition().zoom == 10f);
        assertEquals(new LatLng(47.37, 8.54), map.getCameraPosition().target);

        float hidden = overlayOffset();
        markers(1);
        // Selecting the spot shows the overlay; a refresh then returns it to the hidden offset.
        map.performMarkerClick(marker("lake"));
        assertEquals(0f, overlayOffset(), 0f);
        click(R.id.refreshBtn);
        markers(1);
        assertEquals(hidden, overlayOffset(), 0f);
    }
}
