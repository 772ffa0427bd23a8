/*
 * Tests each action on SpotDetailsActivity, opened by spot id, checking both the Firestore
 * documents written and the icons, labels, dialogs and screens that follow. Seed helpers write a
 * published spot and a user whose proUntil is either unset or one day ahead. doc reads a
 * document's fields back as a map, or null when the document is absent. A signed-out like opens
 * LoginActivity, while bucketlist and delete open SolnetorProActivity for users without Pro.
 */
package com.solnetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.revenuecat.purchases.PurchasesTestControl;
import com.solnetor.common.CommonKeys;
import com.solnetor.model.firebase.SolnetorUser;
import com.solnetor.model.firebase.Spot;
import com.solnetor.model.firebase.SpotLocation;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Like, bucketlist, report and delete on the spot details screen. */
@RunWith(RobolectricTestRunner.class)
public class SpotActionsTest {
    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /**
     * Seeds a spot in state 300 with a single empty image URL and a fixed location; the colour
     * argument goes into the airspace restriction field.
     */
    static void putSpot(String id, String creator, String color) {
        Spot s = new Spot();
        s.setId(id);
        s.setCreator(creator);
        s.setTitle("Cliffs");
        s.setCurrentState(300);
        s.setAirmapRestrictionColor(color);
        s.setImages(Arrays.asList(""));
        s.setLocation(new SpotLocation(47.5, 8.25));
        TestApp.put("submittedSpots", id, s);
    }

    /**
     * Passing true sets proUntil one day (86,400,000 ms) ahead of now; false leaves it unset.
     */
    static String signInUser(String token, boolean proUntil) {
        String uid = TestApp.signIn(token);
        SolnetorUser u = new SolnetorUser(uid, "Pilot " + token, token);
        if (proUntil) u.setProUntil(new Timestamp(new Date(System.currentTimeMillis() + 86400000L)));
        TestApp.put("users", uid, u);
        return uid;
    }

    static SpotDetailsActivity open(String spotId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SpotDetailsActivity.class)
                .putExtra(CommonKeys.Companion.getEXTRA_SPOT_ID(), spotId);
        // setup runs the activity through create, start and resume, and idle then lets its loads
        // finish before the caller checks views.
        SpotDetailsActivity a = Robolectric.buildActivity(SpotDetailsActivity.class, i).setup().get();
        TestApp.idle();
        return a;
    }

    static Map<String, Object> doc(String collection, String id) {
        AtomicReference<Map<String, Object>> out = new AtomicReference<>();
        FirebaseFirestore.getInstance().collection(collection).document(id).get()
                .addOnSuccessListener(d -> out.set(d.getData()));
        TestApp.idle();
        return out.get();
    }

    private static String started(SpotDetailsActivity a) {
        // Returns null when nothing was started; reading takes the intent off the shadow's record
        // of started activities.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static int icon(ImageButton b) {
        // Reports the drawable resource the button's image was created from, so tests can tell
        // filled icons from outline ones.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    private static void tap(int which) {
        // Acts on the most recently created dialog, which must still be showing.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(which).performClick();
        TestApp.idle();
    }

    /**
     * A signed-out like opens LoginActivity. Once signed in, like and unlike each write or delete
     * both the like and its notification, and update the label and the icon.
     */
    @Test
    public void likeAndUnlike() {
        putSpot("s1", "owner", "green");
        SpotDetailsActivity a = open("s1");
        a.findViewById(R.id.likeBtn).performClick();
        assertEquals(LoginActivity.class.getName(), started(a));

        String uid = signInUser("liker", false);
        TestApp.idle();
        TextView label = a.findViewById(R.id.likeCountLabel);
        assertEquals(View.GONE, label.getVisibility());
        a.findViewById(R.id.likeBtn).performClick();
        TestApp.idle();
        Map<String, Object> like = doc("submittedSpots/s1/likes", uid);
        // The like's spotter field holds the spot's creator, not the liker. The notification id
        // joins liker, spot and LIKE, and Firestore returns the numeric type as a Long.
        assertEquals(true, like.get("liked"));
        assertEquals("owner", like.get("spotter"));
        Map<String, Object> note = doc("pushNotifications", uid + "_s1_LIKE");
        assertEquals("owner", note.get("to"));
        assertEquals("s1", note.get("metadataId"));
        assertEquals(2L, note.get("type"));
        // With one like the label uses the singular form; with none it is hidden.
        assertEquals("1 pilot likes this spot", label.getText().toString());
        assertEquals(R.drawable.ic_heart, icon(a.findViewById(R.id.likeBtn)));

        a.findViewById(R.id.likeBtn).performClick();
        TestApp.idle();
        assertNull(doc("submittedSpots/s1/likes", uid));
        assertNull(doc("pushNotifications", uid + "_s1_LIKE"));
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(R.drawable.ic_heart_outline, icon(a.findViewById(R.id.likeBtn)));
    }

    /**
     * Liking one's own spot raises the count from 1 to 2 with the plural label, and writes no LIKE
     * notification.
     */
    @Test
    public void likingOwnSpotCountsWithoutNotifying() {
        String uid = signInUser("maker", false);
        putSpot("s1", uid, "green");
        TestApp.put("submittedSpots/s1/likes", "fan", java.util.Collections.singletonMap("liked", true));
        SpotDetailsActivity a = open("s1");
        TextView label = a.findViewById(R.id.likeCountLabel);
        assertEquals("1 pilot likes this spot", label.getText().toString());
        a.findViewById(R.id.likeBtn).performClick();
        TestApp.idle();
        assertEquals("2 pilots like this spot", label.getText().toString());
        assertNull(doc("pushNotifications", uid + "_s1_LIKE"));
    }

    /**
     * Without Pro, a bucketlist tap opens SolnetorProActivity and writes nothing. After an
     * entitlement is granted, a newly opened screen toggles the bucketlist document and the icon.
     */
    @Test
    public void bucketlistNeedsProAndToggles() {
        putSpot("s1", "owner", "green");
        String uid = signInUser("fan", false);
        SpotDetailsActivity a = open("s1");
        a.findViewById(R.id.favBtn).performClick();
        assertEquals(SolnetorProActivity.class.getName(), started(a));
        assertNull(doc("users/" + uid + "/bucketlist", "s1"));

        PurchasesTestControl.grantEntitlement(a, "pro", uid);
        a = open("s1");
        a.findViewById(R.id.favBtn).performClick();
        TestApp.idle();
        assertEquals(true, doc("users/" + uid + "/bucketlist", "s1").get("isBucketlisted"));
        assertEquals(R.drawable.ic_bucketlist_filled, icon(a.findViewById(R.id.favBtn)));
        // Once the user has Pro, the tap starts no screen.
        assertNull(started(a));
        a.findViewById(R.id.favBtn).performClick();
        TestApp.idle();
        assertNull(doc("users/" + uid + "/bucketlist", "s1"));
        assertEquals(R.drawable.ic_bucketlist_outline, icon(a.findViewById(R.id.favBtn)));
    }

    /**
     * The report button is hidden while signed out. Confirming writes a report keyed by the
     * reporter's uid but keeps the screen open; the negative button of the dialog shown next
     * finishes it.
     */
    @Test
    public void reportClosesTheScreen() {
        putSpot("s1", "owner", "green");
        SpotDetailsActivity a = open("s1");
        assertEquals(View.GONE, a.findViewById(R.id.reportBtn).getVisibility());
        String uid = signInUser("reporter", false);
        TestApp.idle();
        a.findViewById(R.id.reportBtn).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> report = doc("submittedSpots/s1/reports", uid);
        assertEquals(uid, report.get("userId"));
        assertEquals("s1", report.get("spotId"));
        assertEquals(true, report.get("isReported"));
        assertFalse(a.isFinishing());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    /**
     * Without Pro, the delete button opens SolnetorProActivity and the spot stays in state 300.
     * With Pro, confirming sets state 317 and keeps the rest of the document, such as the title;
     * the negative button of the next dialog finishes the screen.
     */
    @Test
    public void deleteOwnSpotNeedsPro() {
        String uid = signInUser("maker", false);
        putSpot("s1", uid, "green");
        SpotDetailsActivity a = open("s1");
        assertEquals(View.VISIBLE, a.findViewById(R.id.addEditSpotProLabel).getVisibility());
        a.findViewById(R.id.deleteBtn).performClick();
        assertEquals(SolnetorProActivity.class.getName(), started(a));
        assertEquals(300L, doc("submittedSpots", "s1").get("currentState"));

        // Signs in again with the same token, this time with proUntil one day ahead.
        signInUser("maker", true);
        a = open("s1");
        assertEquals(View.GONE, a.findViewById(R.id.addEditSpotProLabel).getVisibility());
        a.findViewById(R.id.deleteBtn).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> stored = doc("submittedSpots", "s1");
        assertEquals(317L, stored.get("currentState"));
        assertEquals("Cliffs", stored.get("title"));
        assertFalse(a.isFinishing());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }
}
