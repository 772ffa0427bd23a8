/*
 * Tests SpotDetailsActivity loaded either by spot id from Firestore or from a Spot passed in the
 * intent. The cases are another spotter's published spot, reads made with the network disabled,
 * and the viewer's own spot in state 400. spot builds one full fixture with id s1, two categories,
 * two images, one video and a location; tap clicks a view, idles and returns the next started
 * intent.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.makeramen.roundedimageview.RoundedImageView;
import com.solnetor.common.CommonKeys;
import com.solnetor.model.firebase.SolnetorUser;
import com.solnetor.model.firebase.Spot;
import com.solnetor.model.firebase.SpotLocation;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpotDetailsActivityTest {
    @Before
    public void setUp() {
        TestApp.fresh();
    }

    private static Spot spot(String creator, int state) {
        Spot s = new Spot();
        s.setId("s1");
        s.setCreator(creator);
        s.setCurrentState(state);
        s.setTitle("Quarry");
        s.setDescription("Wide open");
        // The notes text is only expected on screen for the creator's own spot in state 400.
        s.setNotes("Photos are blurry");
        s.setCategories(new ArrayList<>(Arrays.asList("water", "city")));
        s.setImages(new ArrayList<>(Arrays.asList("https://img.example/1.jpg", "https://img.example/2.jpg")));
        s.setVideos(new ArrayList<>(Arrays.asList("https://youtu.be/abc")));
        s.setLocation(new SpotLocation(45.5, 16.25));
        return s;
    }

    /**
     * Writes a user made with the no-argument constructor, setting only uid, name and visible.
     */
    private static void putUser(String uid, String name, boolean visible) {
        SolnetorUser u = new SolnetorUser();
        u.setUid(uid);
        u.setName(name);
        u.setVisible(visible);
        TestApp.put("users", uid, u);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Intent tap(Activity a, View view) {
        view.performClick();
        TestApp.idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void showsAnotherSpottersSpotLoadedById() {
        // The viewer is not the creator c1, so this screen shows another spotter's spot.
        TestApp.signIn("viewer");
        putUser("c1", "Ana", true);
        TestApp.put("submittedSpots", "s1", spot("c1", 300));
        Intent start = new Intent().putExtra(CommonKeys.Companion.getEXTRA_SPOT_ID(), "s1");
        ActivityController<SpotDetailsActivity> c = Robolectric.buildActivity(SpotDetailsActivity.class, start).setup();
        SpotDetailsActivity activity = c.get();
        TestApp.idle();
        View v = activity.getWindow().getDecorView();
        assertEquals("Quarry", text(v, R.id.spotNameLabel));
        assertEquals("Wide open", text(v, R.id.spotDescriptionLabel));
        RecyclerView categories = activity.findViewById(R.id.categoriesRecyclerView);
        assertEquals(2, categories.getChildCount());
        // Categories stored as water, city are shown capitalised and sorted, so City comes before
        // Water.
        assertEquals("City", text(categories.getChildAt(0), R.id.categoryLabel));
        assertEquals("Water", text(categories.getChildAt(1), R.id.categoryLabel));
        RecyclerView images = activity.findViewById(R.id.imagesRecyclerView);
        // The first image starts with a border, and tapping the second moves the border onto it.
        assertTrue(((RoundedImageView) images.getChildAt(0).findViewById(R.id.image)).getBorderWidth() > 0);
        images.getChildAt(1).findViewById(R.id.imageContainer).performClick();
        TestApp.idle();
        assertEquals(0f, ((RoundedImageView) images.getChildAt(0).findViewById(R.id.image)).getBorderWidth(), 0);
        assertTrue(((RoundedImageView) images.getChildAt(1).findViewById(R.id.image)).getBorderWidth() > 0);

        assertEquals(View.VISIBLE, v.findViewById(R.id.spotterContainer).getVisibility());
        assertEquals("Ana", text(v, R.id.spotterNameLabel));
        // The spotter row opens ProfileActivity with the creator's uid in EXTRA_SELECTED_USER.
        Intent profile = tap(activity, activity.findViewById(R.id.spotterContainer));
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("c1", profile.getStringExtra(CommonKeys.Companion.getEXTRA_SELECTED_USER()));

        // The video row opens the stored video URL, and share wraps a link built from the spot id
        // in a chooser.
        Intent video = tap(activity, activity.findViewById(R.id.spotVideoContainer));
        assertEquals("https://youtu.be/abc", video.getDataString());
        Intent share = tap(activity, activity.findViewById(R.id.shareBtn));
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.droneplaces.example/spots/s1", shared.getStringExtra(Intent.EXTRA_TEXT));
        Intent navigate = tap(activity, activity.findViewById(R.id.navBtn));
        // Latitude 45.5 and longitude 16.25 appear both as the point and in the query, followed by
        // Label+ and the title in parentheses.
        assertEquals("geo:45.5,16.25?q=45.5,16.25(Label+Quarry)", navigate.getDataString());

        // For another spotter's published spot, edit and notes are hidden.
        assertEquals(View.GONE, v.findViewById(R.id.editBtn).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.notesContainer).getVisibility());
        TestApp.assertListenersFollowStart(c, 3);
    }

    @Test
    public void unreadableSpotOrCreatorLeavesTheScreenUp() {
        // With the network disabled, an id that cannot be read must still hide the loading bar.
        FirebaseFirestore.getInstance().disableNetwork();
        View byId = SpotActionsTest.open("s1").getWindow().getDecorView();
        assertEquals(View.GONE, byId.findViewById(R.id.spotDetailLoadingBar).getVisibility());
        // EXTRA_SPOT carries the Spot itself, so its title shows even though the network is
        // disabled.
        Intent start = new Intent().putExtra(CommonKeys.Companion.getEXTRA_SPOT(), spot("c1", 300));
        View v = Robolectric.buildActivity(SpotDetailsActivity.class, start).setup().get().getWindow().getDecorView();
        TestApp.idle();
        assertEquals("Quarry", text(v, R.id.spotNameLabel));
    }

    @Test
    public void ownDeclinedSpotShowsReasonAndEdit() {
        String uid = TestApp.signIn("pilot");
        putUser(uid, "Me", false);
        // For the viewer's own spot in state 400, the notes appear as decline reasoning, the
        // spotter row is hidden, and edit opens AddEditSpotActivity with the same spot.
        Spot own = spot(uid, 400);
        Intent start = new Intent().putExtra(CommonKeys.Companion.getEXTRA_SPOT(), own);
        SpotDetailsActivity activity = Robolectric.buildActivity(SpotDetailsActivity.class, start).setup().get();
        TestApp.idle();
        View v = activity.getWindow().getDecorView();
        assertEquals("Quarry", text(v, R.id.spotNameLabel));
        assertEquals(View.GONE, v.findViewById(R.id.spotterContainer).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.notesContainer).getVisibility());
        assertEquals("Photos are blurry", text(v, R.id.declineReasoningLabel));
        Intent edit = tap(activity, activity.findViewById(R.id.editBtn));
        assertEquals(AddEditSpotActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("s1", ((Spot) edit.getParcelableExtra(CommonKeys.Companion.getEXTRA_SPOT())).getId());
    }
}
