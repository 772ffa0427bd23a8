/*
 * Checks the messaging token flow through MainActivity. Signing in triggers a token request that
 * ends in a logged warning under Robolectric, and signing out from the profile tab removes the
 * messagingTokens document for that user. exists reads that document back after an idle call.
 */
package com.solnetor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solnetor.model.firebase.SolnetorUser;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /** Sign-in asks the real messaging client (it fails here and is logged); sign-out deletes messagingTokens/{uid}. */
    @Test
    public void tokenAskedOnSignInAndDeletedOnSignOut() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        // Clearing the log first means only warnings logged after this sign-in can end the wait.
        ShadowLog.clear();
        String uid = TestApp.signIn("pilot");
        // Waits until the Mainy tag logs a WARN with exactly this message and an attached
        // throwable.
        TestApp.idleUntil(() -> ShadowLog.getLogsForTag("Mainy").stream().anyMatch(l -> l.type == Log.WARN
                && l.msg.equals("Fetching FCM registration token failed") && l.throwable != null));

        TestApp.put("users", uid, new SolnetorUser(uid, "Pia", "pia"));
        // The token document is seeded directly, so its absence later shows that the sign-out path
        // deleted it.
        TestApp.put("messagingTokens", uid, Map.of("token", "t-1"));
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.tab_profile);
        TestApp.idle();
        assertTrue(exists(uid));
        main.findViewById(R.id.signOutBtn).performClick();
        TestApp.idle();
        assertFalse(exists(uid));
    }

    private static boolean exists(String uid) {
        Task<DocumentSnapshot> doc = FirebaseFirestore.getInstance().collection("messagingTokens").document(uid).get();
        TestApp.idle();
        // getResult throws if the task has not completed, so the idle call above is required.
        return doc.getResult().exists();
    }
}
