/*
 * Covers the notification feed, both as MainActivity's activity tab and as ActivityFeedActivity.
 * note() seeds pushNotifications documents, and the tests read the rendered rows of the
 * RecyclerView to check which notifications show and in what order. They also check that taps open
 * spot details, pull-to-refresh and the empty state, paging past the first page, a load with the
 * network disabled, and leaving the tab before the load finishes. settle() advances the paused
 * main looper so queued and delayed work runs before each assertion.
 */
package com.solnetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solnetor.model.firebase.PushNotification;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The activity feed, in MainActivity's activity tab and in ActivityFeedActivity. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /**
     * age is subtracted from the current time, so a larger age means an older notification. The
     * spot id is "spot-" plus the notification id, and `to` is the recipient uid.
     */
    private static void note(String id, String to, int type, long age, String text, boolean inFeed) {
        PushNotification n = new PushNotification(id, "someone", to, "t", "x", text, type,
                new Timestamp(new Date(System.currentTimeMillis() - age)), "spot-" + id, true, inFeed);
        TestApp.put("pushNotifications", id, n);
    }

    private static void settle() {
        // idleFor runs every task posted up to two seconds ahead on the paused looper, not just
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Reads the laid-out child at index i, not an adapter position, so only rows currently on
     * screen can be read.
     */
    private static String row(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.notificationDescriptionlabel)).getText().toString();
    }

    /** What a completed pull-down gesture delivers: the layout's refresh listener. */
    private static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // The listener sits in a private field with no public trigger, so it is fetched by
        // reflection. Calling onRefresh directly skips the gesture and the spinner animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    private static MainActivity openTab() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        // The empty loop drains every intent queued during setup, so later getNextStartedActivity
        // calls see only intents from taps.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        ((BottomNavigationView) a.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.tab_activity);
        settle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof ActivityFeedFragment);
        return a;
    }

    @Test
    public void feedTabListsRefreshesAndOpensSpots() throws Exception {
        String uid = SpotActionsTest.signInUser("me", false);
        note("like", uid, PushNotification.Companion.getLIKE(), 2 * DAY, "liked Cliffs", true);
        note("follow", uid, PushNotification.Companion.getFOLLOW(), DAY, "Ann follows you", true);
        note("pub", uid, PushNotification.Companion.getPUBLISHED(), 3 * DAY, "Cliffs is live", true);
        // "hidden" has inFeed false and "other" goes to another uid; neither is expected, which
        // leaves three rows.
        note("hidden", uid, PushNotification.Companion.getLIKE(), DAY, "hidden", false);
        note("other", "someone-else", PushNotification.Companion.getLIKE(), DAY, "not mine", true);
        MainActivity a = openTab();
        RecyclerView rv = a.findViewById(R.id.activityRecyclerView);
        assertEquals(3, rv.getChildCount());
        // Rows run newest first: follow (1 day old), like (2 days), published (3 days).
        assertEquals("Ann follows you", row(rv, 0));
        assertEquals("liked Cliffs", row(rv, 1));
        assertEquals("Cliffs is live", row(rv, 2));
        assertEquals("New follower", ((TextView) rv.getChildAt(0).findViewById(R.id.notificationTitleLabel)).getText());

        // The follow row starts nothing, while the like row opens SpotDetailsActivity carrying the
        // notification's spot id.
        rv.getChildAt(0).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        rv.getChildAt(1).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(SpotDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("spot-like", detail.getStringExtra("com.solnetor.spotId"));

        // Age 0 makes this the newest, so after the pull it must be row 0. The count is read from
        // the adapter because the number of laid-out children can stay below it.
        note("new", uid, PushNotification.Companion.getLIKE(), 0, "liked Dunes", true);
        SwipeRefreshLayout refresh = a.findViewById(R.id.activityRefreshContainer);
        pull(refresh);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("liked Dunes", row(rv, 0));
        assertFalse(refresh.isRefreshing());

        // With every matching document deleted, the next pull must switch to the empty state and
        // hide the list.
        for (String id : new String[] {"like", "follow", "pub", "new"}) {
            FirebaseFirestore.getInstance().collection("pushNotifications").document(id).delete();
        }
        pull(refresh);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyStateContainer).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
    }

    @Test
    public void feedScreenShowsTheLoadOnceOnEachStart() {
        String uid = SpotActionsTest.signInUser("me", false);
        note("a", uid, PushNotification.Companion.getLIKE(), DAY, "liked Cliffs", true);
        note("b", uid, PushNotification.Companion.getPUBLISHED(), 2 * DAY, "Cliffs is live", true);
        ActivityController<ActivityFeedActivity> c = Robolectric.buildActivity(ActivityFeedActivity.class).setup();
        settle();
        RecyclerView rv = c.get().findViewById(R.id.activityRecyclerView);
        assertEquals(2, rv.getChildCount());
        assertEquals("liked Cliffs", row(rv, 0));
        // The helper gets the controller and a count of 1; afterwards the list must still hold the
        // two rows and not duplicates.
        TestApp.assertListenersFollowStart(c, 1);
        settle();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, rv.getChildCount());
    }

    @Test
    public void failedFeedLoadLeavesBothScreensUp() {
        SpotActionsTest.signInUser("me", false);
        // Both screens load with the network off; the tab built afterwards must not be left with
        // its refresh spinner running.
        FirebaseFirestore.getInstance().disableNetwork();
        Robolectric.buildActivity(ActivityFeedActivity.class).setup();
        settle();
        assertFalse(((SwipeRefreshLayout) openTab().findViewById(R.id.activityRefreshContainer)).isRefreshing());
    }

    @Test
    public void feedPagesInWhenScrolledNearTheEnd() {
        String uid = SpotActionsTest.signInUser("me", false);
        // Ages run from 1 to 130 minutes, so n0 is the newest and n129 the oldest, last in the
        // list.
        for (int i = 0; i < 130; i++) {
            note("n" + i, uid, PushNotification.Companion.getLIKE(), (i + 1) * 60000L, "like " + i, true);
        }
        MainActivity a = openTab();
        RecyclerView rv = a.findViewById(R.id.activityRecyclerView);
        // Only 100 of the 130 load at first. Scrolling to index 99, the last loaded row, brings in
        // the other 30, and the oldest ends up last.
        assertEquals(100, rv.getAdapter().getItemCount());
        rv.scrollToPosition(99);
        settle();
        assertEquals(130, rv.getAdapter().getItemCount());
        rv.scrollToPosition(129);
        settle();
        assertEquals("like 129", row(rv, rv.getChildCount() - 1));
    }

    @Test
    public void leavingTheTabBeforeTheFeedLoads() {
        SpotActionsTest.signInUser("me", false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        BottomNavigationView tabs = a.findViewById(R.id.bottomNavigation);
        tabs.setSelectedItemId(R.id.tab_activity);
        // Executing pending transactions attaches the feed fragment right away, so its load is
        // still outstanding when the tab switches. The map fragment must still end up shown.
        a.getSupportFragmentManager().executePendingTransactions();
        tabs.setSelectedItemId(R.id.tab_spots);
        settle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof MapFragment);
    }
}
