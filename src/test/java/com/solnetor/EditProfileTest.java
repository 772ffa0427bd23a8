/*
 * Drives the edit-profile screen under Robolectric against a stored user document and checks both
 * what the form shows and what it writes back. setUp signs in and stores a user with a name,
 * username, Instagram and YouTube handle. Each test opens the screen, fills EditTexts through set
 * and submits through save. It then reads results through error, dialogMessage and stored. Every
 * action is followed by TestApp.idle before any assertion reads a view or the stored document. The
 * three tests cover a full save with a picked photo, every validation message with its boundaries,
 * and case-insensitive username clashes.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.opensooq.supernova.gligar.PickerActivity;
import com.solnetor.model.firebase.SolnetorUser;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    /**
     * Id returned by TestApp.signIn in setUp; stored() and the username checks all read the users
     * document under this id.
     */
    private String uid;

    @Before
    public void setUp() {
        TestApp.fresh();
        // Sign-in has to come first, because its uid is both the document id and the uid passed
        // into the SolnetorUser below.
        uid = TestApp.signIn("me");
        // Description, Twitter and bio are left unset here. The validation test later expects
        // getDescription to read back as an empty string, so it relies on the constructor leaving
        // it that way.
        SolnetorUser me = new SolnetorUser(uid, "Pat", "patfly");
        me.setInstagram("pat.fly");
        me.setYoutube("patyt");
        TestApp.put("users", uid, me);
    }

    /**
     * Replaces the whole text of the view with that id; a ClassCastException results if the id
     * names anything but an EditText.
     */
    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String field(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Submits by clicking the container rather than a button, so the save listener has to stay on
     * profileUpdateContainer for these tests to save at all.
     */
    private static void save(Activity a) {
        a.findViewById(R.id.profileUpdateContainer).performClick();
        TestApp.idle();
    }

    /** The error box's message, or null while it is hidden. */
    private static String error(Activity a, int containerId) {
        // The first child of each error container must be its message TextView. A container that
        // is GONE or INVISIBLE yields null, and the tests compare against null to prove a box was
        // cleared again.
        ViewGroup box = a.findViewById(containerId);
        return box.getVisibility() == View.VISIBLE ? ((TextView) box.getChildAt(0)).getText().toString() : null;
    }

    private SolnetorUser stored() {
        // Reads the persisted document back through ProfileTest.doc and maps it to SolnetorUser,
        // so assertions check what was saved rather than what the form shows.
        return ProfileTest.doc("users/" + uid).toObject(SolnetorUser.class);
    }

    private static String dialogMessage() {
        // getLatestAlertDialog returns null while no dialog has ever been built, so the tests call
        // this only after a save that shows one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    private static EditProfileActivity open() {
        // Starts the editor with no intent extras, which is enough when the entry path from the
        // profile tab is not what is under test.
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TestApp.idle();
        return a;
    }

    // Edit profile from the profile tab: filled fields, photo pick and upload, merged save, success dialog.
    @Test
    public void editProfileFromProfileTabSavesUserAndPhoto() throws Exception {
        // Reaches the editor the way a user does: profile tab first, then followBtn. The Intent
        // that button starts, captured by ProfileTest.click, is passed to buildActivity so the
        // editor receives the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.tab_profile);
        TestApp.idle();
        Intent edit = ProfileTest.click(main, R.id.followBtn);
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        TestApp.idle();
        // All three fields are prefilled from the user stored in setUp.
        assertEquals("patfly", field(a, R.id.profileUsernameEditText));
        assertEquals("Pat", field(a, R.id.profileNameEditText));
        assertEquals("pat.fly", field(a, R.id.profileInstaEditText));

        // Tapping the avatar must launch the gligar PickerActivity. The Intent is kept so that the
        // result can be delivered back against it.
        Intent pick = ProfileTest.click(a, R.id.profileImg);
        assertEquals(PickerActivity.class.getName(), pick.getComponent().getClassName());
        // Writes a 3-byte file; its length is checked after the save to show that the stored image
        // holds this file's content.
        File photo = new File(a.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The picker result carries an "images" String array of paths, and the chosen file must be
        // its first entry.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("images", new String[] {photo.getPath()}));
        set(a, R.id.profileNameEditText, "Pat Flyer");
        set(a, R.id.profileTwitterEditText, "@patflies");
        set(a, R.id.profileYouTubeEditText, "patflies");
        save(a);

        // Name, Twitter and YouTube take the new values while the untouched username keeps patfly,
        // so the save merges edited fields into the existing document.
        SolnetorUser saved = stored();
        assertEquals("Pat Flyer", saved.getName());
        assertEquals("@patflies", saved.getTwitter());
        assertEquals("patfly", saved.getUsername());
        assertEquals("patflies", saved.getYoutube());
        // The stored image URL must contain userImgs/<uid>/ and resolve through
        // Uri.parse(...).getPath() to a local file of 3 bytes, the size written above.
        assertTrue(saved.getProfileImg().contains("userImgs/" + uid + "/"));
        assertEquals(3, new File(Uri.parse(saved.getProfileImg()).getPath()).length());
        assertEquals("Your profile was updated.", dialogMessage());
    }

    // Each check of the form shows its box and stops the save: required, banned words from every line of
    // nono_words.txt, Instagram, Twitter, URL and username rules; boundary values pass.
    @Test
    public void profileFormRefusesEachBrokenRule() {
        EditProfileActivity a = open();
        String required = "This field is required";
        String banned = "Please keep it friendly: this text contains words that are not allowed";
        set(a, R.id.profileNameEditText, "");
        // An empty name is refused as required, and the general dialog asks the user to fix the
        // screen.
        save(a);
        assertEquals(required, error(a, R.id.profileNameErrorContainer));
        assertEquals("Please fix the errors on the screen", dialogMessage());

        set(a, R.id.profileNameEditText, "Pat");
        set(a, R.id.profileBioEditText, "what an I D I O T move");
        set(a, R.id.profileBuildEditText, "Dunce cap frame");
        // With the name filled, its box must be hidden again. Both the bio and the build text must
        // be refused with the banned-words message.
        save(a);
        assertEquals(null, error(a, R.id.profileNameErrorContainer));
        assertEquals(banned, error(a, R.id.profileBioErrorContainer));
        assertEquals(banned, error(a, R.id.profileBuildErrorContainer));

        set(a, R.id.profileBioEditText, "Nice");
        set(a, R.id.profileBuildEditText, "5 inch");
        set(a, R.id.profileInstaEditText, "pat fly!");
        set(a, R.id.profileTwitterEditText, "@abcdefghijklmnop");
        set(a, R.id.profileOwnWebsiteEditText, "not a site");
        set(a, R.id.profileUsernameEditText, "pat-fly");
        // Each value breaks one rule: a space and "!" in the Instagram name, 16 letters after @
        // for Twitter, text with no domain for the site, and a hyphen in the username.
        save(a);
        assertEquals(null, error(a, R.id.profileBioErrorContainer));
        assertEquals("Please enter a valid Instagram username", error(a, R.id.profileInstaErrorContainer));
        assertEquals("Please enter a valid Twitter username", error(a, R.id.profileTwitterErrorContainer));
        assertEquals("Please enter a valid website address", error(a, R.id.profileOwnWebsiteErrorContainer));
        assertEquals("Usernames may only contain letters, numbers, dots and underscores",
                error(a, R.id.profileUsernameErrorContainer));
        // Refused saves leave the document as it was: the name is still Pat, and the description
        // is still empty although "Nice" was typed into the bio.
        assertEquals("Pat", stored().getName());
        assertEquals("", stored().getDescription());

        set(a, R.id.profileInstaEditText, "pat.fly_1");
        set(a, R.id.profileTwitterEditText, "@abcdefghijklmno");
        set(a, R.id.profileOwnWebsiteEditText, "https://www.pat-fpv.com/spots?x=1");
        set(a, R.id.profileUsernameEditText, "Pat.Fly_2");
        // Boundary values that pass: dot and underscore for Instagram, 15 letters after @ (one
        // fewer than the refused handle), an https URL with hyphen, path and query, and a
        // mixed-case username with dot, underscore and digit.
        save(a);
        for (int box : new int[] {R.id.profileInstaErrorContainer, R.id.profileTwitterErrorContainer,
                R.id.profileOwnWebsiteErrorContainer, R.id.profileUsernameErrorContainer}) {
            assertEquals(null, error(a, box));
        }
        // The username is stored as typed, with a lowercased copy beside it, so Pat.Fly_2 also
        // becomes pat.fly_2.
        assertEquals("Pat.Fly_2", stored().getUsername());
        assertEquals("pat.fly_2", stored().getUsernameLowercased());
    }

    // A username another spotter holds in any letter case is refused; one's own in another case is kept.
    @Test
    public void takenUsernameIsRefusedWhateverItsCase() {
        // A second user u2 holds the username SkyAce.
        TestApp.put("users", "u2", new SolnetorUser("u2", "Sky Ace", "SkyAce"));
        EditProfileActivity a = open();
        set(a, R.id.profileUsernameEditText, "skyACE");
        // skyACE differs from SkyAce only in letter case and must still clash, so the stored
        // username stays patfly.
        save(a);
        assertEquals("This username is already taken", error(a, R.id.profileUsernameErrorContainer));
        assertEquals("patfly", stored().getUsername());

        set(a, R.id.profileUsernameEditText, "PatFly");
        // PatFly differs from the user's own patfly only in case, so it is not counted as taken
        // and is saved exactly as typed.
        save(a);
        assertEquals(null, error(a, R.id.profileUsernameErrorContainer));
        assertEquals("PatFly", stored().getUsername());
        assertEquals("Your profile was updated.", dialogMessage());
    }
}
