/*
 * Drives the about screen under Robolectric, reached the way a user reaches it. A signed-in user
 * with a free Pro period is stored, MainActivity switches to the profile tab and taps settings,
 * and the intent captured there starts AboutActivity. The test then checks the free-Pro label,
 * grants the "pro" entitlement and checks the cancel dialog, follows each link and the licences
 * entry, reads the version label and logs out. Each test starts from TestApp.fresh.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.revenuecat.purchases.PurchasesTestControl;
import com.solnetor.model.firebase.SolnetorUser;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /** The about screen from the profile's settings: free Pro end date, cancel dialog for the "pro" entitlement, links, licences, version, logout. */
    @Test
    public void aboutScreenFromSettings() throws Exception {
        String uid = TestApp.signIn("pilot");
        SolnetorUser user = new SolnetorUser(uid, "Pia", "pia");
        // 30 days is 30 × 86,400,000 = 2,592,000,000 ms, more than Integer.MAX_VALUE
        // (2,147,483,647), so both factors are long literals to keep the product from overflowing.
        Date until = new Date(System.currentTimeMillis() + 30L * 86_400_000L);
        user.setProUntil(new Timestamp(until));
        // The user document is written before any screen is built.
        TestApp.put("users", uid, user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.tab_profile);
        TestApp.idle();
        main.findViewById(R.id.settingsBtn).performClick();
        // The settings tap may be preceded by other started activities; started() skips those and
        // returns the AboutActivity intent.
        Intent toAbout = started(shadowOf(main), AboutActivity.class.getName());

        // Reusing the captured intent gives AboutActivity whatever extras the settings tap put on
        // it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        TestApp.idle();
        TextView free = about.findViewById(R.id.freeSubLabel);
        View cancel = about.findViewById(R.id.cancelSubscriptionLabel);
        // SimpleDateFormat with only a pattern uses the JVM's default locale, so the expected
        // month text matches however the screen formats it in that same locale.
        assertEquals("Your free Solnetor Pro runs until " + new SimpleDateFormat("dd MMM yyyy").format(until),
                free.getText().toString());
        assertEquals(View.VISIBLE, free.getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());

        // After the grant the user document is written again, and the next assertions expect the
        // two labels to have swapped without an idle step in between.
        PurchasesTestControl.grantEntitlement(RuntimeEnvironment.getApplication(), "pro", uid);
        user.setName("Pia B");
        TestApp.put("users", uid, user);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.GONE, free.getVisibility());
        cancel.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(about.getString(R.string.cancel_sub_dialog_text), shadowOf(dialog).getMessage().toString());

        // One shadow serves every check below: each getNextStartedActivity pops the oldest queued
        // intent, so each click must be read right after it or the intents would pair with the
        // wrong assertions.
        ShadowActivity shadow = shadowOf(about);
        about.findViewById(R.id.aboutTwitterIcon).performClick();
        Intent link = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.twitter.com/placescout", link.getDataString());
        about.findViewById(R.id.ppContainer).performClick();
        assertEquals("https://www.placescout.example/legal/privacy-policy", shadow.getNextStartedActivity().getDataString());
        about.findViewById(R.id.opensourceContainer).performClick();
        assertEquals(OssLicensesMenuActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The expected label is built from the installed package's versionName, so it follows the
        // build's version.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("placescout v" + version, about.<TextView>findViewById(R.id.versionLabel).getText().toString());

        about.findViewById(R.id.logoutBtn).performClick();
        TestApp.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent back = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Masking with CLEAR_TOP lets the intent carry other flags as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Drains intents in start order until one names className, consuming every intent it passes;
     * intents with no component are skipped. It throws an AssertionError naming the class if the
     * queue runs out first.
     */
    private static Intent started(ShadowActivity shadow, String className) {
        for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
            if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError(className + " not started");
    }
}
