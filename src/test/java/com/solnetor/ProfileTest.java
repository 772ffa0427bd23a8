/*
 * Robolectric tests drive the profile screen in two ways: as MainActivity's profile tab and as a
 * standalone ProfileActivity opened for a user id. Each test writes users, spots, likes and
 * followers through TestApp, builds the screen and calls TestApp.idle so pending work runs. It
 * then reads labels, grid cells and the intents that clicks start. The static helpers are shared:
 * spot builds seed data, doc reads a document back by its slash path, and click isolates the
 * intent that a single click starts. Grid position 0 holds the spot count and like total, and
 * spots begin at position 1.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solnetor.common.CommonKeys;
import com.solnetor.model.firebase.PushNotification;
import com.solnetor.model.firebase.SolnetorUser;
import com.solnetor.model.firebase.Spot;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    public void setUp() {
        // Called before each test, ahead of any sign-in or seeding.
        TestApp.fresh();
    }

    /**
     * Builds a seed spot whose creation timestamp is the given seconds with zero nanoseconds and
     * whose single image URL embeds the same number, so seconds 3000 gives .../3000.jpg. The state
     * decides which grids list the spot and how it is labelled.
     */
    static Spot spot(String creator, int state, long seconds, String title) {
        Spot s = new Spot();
        s.setCreator(creator);
        s.setCurrentState(state);
        s.setCreationDateTimestamp(new Timestamp(seconds, 0));
        s.setTitle(title);
        s.setImages(Collections.singletonList("https://img.example/" + seconds + ".jpg"));
        return s;
    }

    static DocumentSnapshot doc(String path) {
        DocumentSnapshot[] out = new DocumentSnapshot[1];
        int cut = path.lastIndexOf('/');
        // The path is split at its last slash, so users/u2/followers/abc reads document abc of
        // collection users/u2/followers. The one-element array lets the lambda hand the snapshot
        // out.
        FirebaseFirestore.getInstance().collection(path.substring(0, cut)).document(path.substring(cut + 1)).get().addOnSuccessListener(d -> out[0] = d);
        TestApp.idle();
        // The slot is only filled once the success listener has run, so the idle call must come
        // first; if the read never succeeds this returns null.
        return out[0];
    }

    static String text(View root, int id) {
        // Throws ClassCastException when the view is not a TextView, and NullPointerException when
        // root holds no view with that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View cell(Activity a, int position) {
        RecyclerView grid = a.findViewById(R.id.spotsContainer);
        // findViewHolderForAdapterPosition returns null for positions the grid has not laid out,
        // so callers only ask for visible cells.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the view and returns the screen it started. */
    static Intent click(Activity a, int id) {
        // Clearing first means the returned intent comes from this click alone; null comes back
        // when the click started nothing.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(id).performClick();
        TestApp.idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The selected user id travels in EXTRA_SELECTED_USER, which lets the tests open any spotter's
     * profile, including an id with no stored user.
     */
    static Intent profile(String uid) {
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(CommonKeys.Companion.getEXTRA_SELECTED_USER(), uid);
    }

    // Own profile tab, its spots grid grouped by state and newest first, and its buttons.
    @Test
    public void ownProfileTabShowsUserSpotsAndControls() {
        // The user has an Instagram handle but no Twitter handle, which the icon checks below rely
        // on.
        String uid = TestApp.signIn("me");
        SolnetorUser me = new SolnetorUser(uid, "Pat Pilot", "patfly");
        me.setCountry("Norway");
        me.setDescription("FPV all day");
        me.setInstagram("pat.fly");
        me.setBuild("5 inch quad");
        TestApp.put("users", uid, me);
        // Of these five spots, only s0, s1 and s2 should reach the grid: s3 is in state 317 and s4
        // belongs to another creator. Pending spots (state 100) come before the published one,
        // newest first, giving New pending (2000), Old pending (1000), then Cliff.
        TestApp.put("submittedSpots", "s0", spot(uid, 300, 3000, "Cliff"));
        TestApp.put("submittedSpots", "s1", spot(uid, 100, 1000, "Old pending"));
        TestApp.put("submittedSpots", "s2", spot(uid, 100, 2000, "New pending"));
        TestApp.put("submittedSpots", "s3", spot(uid, 317, 4000, "Gone"));
        TestApp.put("submittedSpots", "s4", spot("other", 300, 5000, "Not mine"));
        // Likes are counted by their spotter field, not by the spot they sit under. The like on s4
        // therefore counts too, and the total is 2.
        TestApp.put("submittedSpots/s0/likes", "a", Collections.singletonMap("spotter", uid));
        TestApp.put("submittedSpots/s4/likes", "b", Collections.singletonMap("spotter", uid));
        // One follower document gives the label "1 followers".
        TestApp.put("users/" + uid + "/followers", "fan", Collections.singletonMap("followed", true));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        ((BottomNavigationView) a.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.tab_profile);
        TestApp.idle();
        View root = a.findViewById(R.id.frameContainer);
        assertEquals("Pat Pilot", text(root, R.id.profileNameLabel));
        assertEquals("@patfly", text(root, R.id.usernameLabel));
        assertEquals("Norway", text(root, R.id.locationLabel));
        assertEquals("FPV all day", text(root, R.id.bioLabel));
        assertEquals("1 followers", text(root, R.id.followerCountText));
        // No Twitter handle was set, so its icon is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.twitterIcon).getVisibility());
        // The handle pat.fly is appended to the instagram.com base to form the opened link.
        assertEquals("https://www.instagram.com/pat.fly", click(a, R.id.instaIcon).getDataString());

        // Cell 0 summarises three spots and two likes.
        assertEquals("3", text(cell(a, 0), R.id.spotCountNumber));
        assertEquals("2 likes", text(cell(a, 0), R.id.spotCountLikeCount));
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) titles[i] = text(cell(a, i + 1), R.id.spotOverviewSpotTitleLabel);
        assertEquals(Arrays.asList("New pending", "Old pending", "Cliff"), Arrays.asList(titles));
        // State 100 is labelled as waiting for review, and state 300 as published.
        assertEquals("Submitted (Waiting for review)", text(cell(a, 1), R.id.spotOverviewReviewLabel));
        assertEquals("Published", text(cell(a, 3), R.id.spotOverviewReviewLabel));

        // Tapping the build row adds a BuildFragment sheet titled with the user's name plus "'s
        // build". The sheet is dismissed so that later clicks reach the activity.
        a.findViewById(R.id.myBuildContainer).performClick();
        TestApp.idle();
        BuildFragment sheet = (BuildFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BuildFragment).findFirst().get();
        assertEquals("Pat Pilot's build", text(sheet.requireView(), R.id.buildLabel));
        assertEquals("5 inch quad", text(sheet.requireView(), R.id.buildDescriptionLabel));
        sheet.dismiss();
        TestApp.idle();

        // The share button starts a chooser whose wrapped intent carries a profile link ending in
        // /@ followed by the username.
        Intent share = click(a, R.id.profileShareBtn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/@patfly"));
        assertEquals(AboutActivity.class.getName(), click(a, R.id.settingsBtn).getComponent().getClassName());
        // The Pro button shows for this user, who has no proUntil set.
        assertEquals(View.VISIBLE, a.findViewById(R.id.solnetorProButton).getVisibility());
        assertEquals(SolnetorProActivity.class.getName(),
                click(a, R.id.solnetorProButton).getComponent().getClassName());
        // On one's own profile the follow button reads "Edit profile" and opens the editor instead
        // of following.
        assertEquals("Edit profile", text(root, R.id.followText));
        assertEquals(EditProfileActivity.class.getName(), click(a, R.id.followBtn).getComponent().getClassName());

        // Signing out clears the Firebase user and puts LoginFragment into the frame container.
        click(a, R.id.signOutBtn);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof LoginFragment);
    }

    // Another spotter's profile shows published spots only; follow, unfollow, signed-out login, back.
    @Test
    public void otherSpotterProfileShowsPublishedSpotsAndFollows() {
        // The viewer looks at u2, who has one published spot and one pending spot.
        String uid = TestApp.signIn("viewer");
        TestApp.put("users", uid, new SolnetorUser(uid, "Viewer", "viewer"));
        TestApp.put("users", "u2", new SolnetorUser("u2", "Sky Ace", "skyace"));
        TestApp.put("submittedSpots", "p1", spot("u2", 300, 1000, "Beach"));
        TestApp.put("submittedSpots", "p2", spot("u2", 100, 2000, "Pending"));
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, profile("u2")).setup();
        ProfileActivity a = c.get();
        TestApp.idle();
        assertEquals("@skyace", text(a.getWindow().getDecorView(), R.id.usernameLabel));
        // Sign-out and settings are hidden when the profile is not the viewer's own.
        assertEquals(View.GONE, a.findViewById(R.id.signOutBtn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.settingsBtn).getVisibility());
        // The two items are the summary cell plus Beach, since the pending spot is left out for
        // other viewers; the published spot's review row is hidden as well.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.spotsContainer)).getAdapter().getItemCount());
        assertEquals("Beach", text(cell(a, 1), R.id.spotOverviewSpotTitleLabel));
        assertEquals(View.GONE, cell(a, 1).findViewById(R.id.reviewContainer).getVisibility());
        TestApp.assertListenersFollowStart(c, 3);

        // The first click writes users/u2/followers/{viewer} and a FOLLOW notification whose id
        // joins viewer, target and FOLLOW. It then updates the label and the follower count.
        click(a, R.id.followBtn);
        assertTrue(doc("users/u2/followers/" + uid).exists());
        PushNotification note = doc("pushNotifications/" + uid + "_u2_FOLLOW").toObject(PushNotification.class);
        assertEquals(PushNotification.Companion.getFOLLOW(), note.getType());
        assertEquals("u2", note.getTo());
        assertEquals("Followed", text(a.getWindow().getDecorView(), R.id.followText));
        assertEquals("1 followers", text(a.getWindow().getDecorView(), R.id.followerCountText));

        // A second click deletes both documents and resets the label to Follow.
        click(a, R.id.followBtn);
        assertFalse(doc("users/u2/followers/" + uid).exists());
        assertFalse(doc("pushNotifications/" + uid + "_u2_FOLLOW").exists());
        assertEquals("Follow", text(a.getWindow().getDecorView(), R.id.followText));

        // Once signed out, the follow button opens LoginActivity instead of writing anything.
        FirebaseAuth.getInstance().signOut();
        TestApp.idle();
        assertEquals(LoginActivity.class.getName(), click(a, R.id.followBtn).getComponent().getClassName());
        // The back button finishes the activity.
        click(a, R.id.profileBackBtn);
        assertTrue(a.isFinishing());
    }

    // A recreated profile keeps its spotter, back stack and build sheet; a missing spotter, a spot query
    // that fails or ends after the tab was left leaves the app up; a website link no app opens is ignored.
    @Test
    public void profileSurvivesRecreationFailedLoadsAndBadLinks() {
        // u2 has a build, which the sheet check uses, and a website, which the link check at the
        // end uses.
        SolnetorUser u2 = new SolnetorUser("u2", "Sky Ace", "skyace");
        u2.setBuild("7 inch");
        u2.setWeb("skyace.example");
        TestApp.put("users", "u2", u2);
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, profile("u2")).setup();
        TestApp.idle();
        c.get().findViewById(R.id.myBuildContainer).performClick();
        TestApp.idle();
        // The activity is recreated while the build sheet is open; afterwards the user, one back
        // stack entry and the sheet's build text must all still be there.
        c.recreate();
        TestApp.idle();
        ProfileActivity a = c.get();
        assertEquals("@skyace", text(a.getWindow().getDecorView(), R.id.usernameLabel));
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        BuildFragment sheet = (BuildFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BuildFragment).findFirst().get();
        assertEquals("7 inch", text(sheet.requireView(), R.id.buildDescriptionLabel));

        // ghost has no stored user document. Instead of idling, at most fifty queued main-looper
        // tasks run one at a time, and the queue must then be empty, so this load must neither
        // throw nor keep posting work.
        Robolectric.buildActivity(ProfileActivity.class, profile("ghost")).create().start().resume();
        for (int i = 0; i < 50; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        String uid = TestApp.signIn("me");
        TestApp.put("users", uid, new SolnetorUser(uid, "Pat", "pat"));
        // The profile tab is selected and then the spots tab, with only fragment transactions
        // executed in between, so the profile's loads are still running after it is gone; idle
        // then lets them finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottomNavigation);
        tabs.setSelectedItemId(R.id.tab_profile);
        main.getSupportFragmentManager().executePendingTransactions();
        tabs.setSelectedItemId(R.id.tab_spots);
        main.getSupportFragmentManager().executePendingTransactions();
        TestApp.idle();
        // With Firestore's network disabled, reopening the profile tab must still show the
        // username.
        FirebaseFirestore.getInstance().disableNetwork();
        tabs.setSelectedItemId(R.id.tab_profile);
        TestApp.idle();
        assertEquals("@pat", text(main.findViewById(R.id.frameContainer), R.id.usernameLabel));

        // checkActivities(true) makes Robolectric throw when no activity resolves a started
        // intent, so this click passes only if the recreated profile handles that failure for the
        // website link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, R.id.websiteIcon);
    }
}
