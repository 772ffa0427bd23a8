/*
 * Checks both sign-in routes under Robolectric: Google from the profile tab of the main screen,
 * and Apple from the login screen. The Google half first signs in to obtain a uid and store its
 * document, then signs out. A later sign-in with the same token must therefore find that existing
 * document instead of writing a new one. The Apple half checks the document made for a first-time
 * user and that the login screen finishes.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solnetor.model.firebase.SolnetorUser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() {
        TestApp.fresh();
    }

    // Google sign-in on the main screen keeps an old user's document and opens the profile tab;
    // Apple sign-in on the login screen gives a new user a document and closes that screen.
    @Test
    public void googleAndAppleSignInReachAuthAndRouteTheUser() throws Exception {
        // Signing in again later with the same token is expected to return this oldUid; signing
        // out lets the main screen start signed out.
        String oldUid = TestApp.signIn("g-token");
        TestApp.put("users", oldUid, new SolnetorUser(oldUid, "Old Name", "oldie"));
        FirebaseAuth.getInstance().signOut();
        TestApp.idle();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.tab_profile);
        TestApp.idle();
        // The Intent started by the Google button is answered with RESULT_OK and an account whose
        // tokenId matches the token used above.
        Intent google = ProfileTest.click(main, R.id.googleLoginBtn);
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
                "{\"tokenId\":\"g-token\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g\"}");
        shadowOf(main).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        TestApp.idle();
        // Same uid, unchanged username, and the stored name shown on a ProfileFragment together
        // show that the old document was reused and not overwritten.
        assertEquals(oldUid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("oldie", ProfileTest.doc("users/" + oldUid).toObject(SolnetorUser.class).getUsername());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof ProfileFragment);
        assertEquals("Old Name", ProfileTest.text(main.findViewById(R.id.frameContainer), R.id.profileNameLabel));

        FirebaseAuth.getInstance().signOut();
        TestApp.idle();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestApp.idle();
        // The Apple button signs in without any activity result being delivered back.
        login.findViewById(R.id.appleLoginBtn).performClick();
        TestApp.idle();
        FirebaseUser apple = FirebaseAuth.getInstance().getCurrentUser();
        SolnetorUser created = ProfileTest.doc("users/" + apple.getUid()).toObject(SolnetorUser.class);
        assertEquals(apple.getUid(), created.getUid());
        assertEquals(apple.getDisplayName(), created.getName());
        // A new username is "user" followed by digits, already lowercase, so the lowercased copy
        // equals it.
        assertTrue(created.getUsername().matches("user\\d+"));
        assertEquals(created.getUsername(), created.getUsernameLowercased());
        // The login screen closes itself once the user is in.
        assertTrue(login.isFinishing());
    }
}
