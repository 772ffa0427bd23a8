/*
 * Drives SolnetorProActivity through three billing states set with PurchasesTestControl and checks
 * the price label and buy button in each.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.Timestamp;
import com.revenuecat.purchases.PurchasesTestControl;
import com.solnetor.model.firebase.SolnetorUser;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolnetorProTest {
    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /** Unsupported billing says "not available"; supported shows price and button; a granted purchase turns to "already have". */
    @Test
    public void buyProShowsEachBillingState() {
        Application app = RuntimeEnvironment.getApplication();
        String uid = TestApp.signIn("pilot");
        SolnetorUser user = new SolnetorUser(uid, "Pia", "pia");
        // proUntil is one day (86,400,000 ms) in the past, so the user starts without active Pro.
        user.setProUntil(new Timestamp(new Date(System.currentTimeMillis() - 86_400_000L)));
        TestApp.put("users", uid, user);
        SolnetorProActivity pro = Robolectric.buildActivity(SolnetorProActivity.class).setup().get();
        TestApp.idle();
        TextView label = pro.findViewById(R.id.monthlyPriceLabel);
        View buy = pro.findViewById(R.id.getProButtonContainer);
        // Billing starts out unsupported, so the label shows the not-available string and the buy
        // button is hidden.
        assertEquals(pro.getString(R.string.not_available), label.getText().toString());
        assertEquals(View.GONE, buy.getVisibility());

        PurchasesTestControl.setBillingSupported(app, true);
        // The offering's price string is shown followed by " / month", as in "€2.99 / month".
        PurchasesTestControl.setOfferingPackages(app, "€2.99");
        user.setName("Pia B");
        // The user is written again with a changed name, and the checks below run with no idle
        // call in between.
        TestApp.put("users", uid, user);
        assertEquals("€2.99 / month", label.getText().toString());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, pro.findViewById(R.id.proLoadingProgressBar).getVisibility());

        // After an approved purchase the label switches to the already-have string, and the buy
        // button is hidden and disabled.
        PurchasesTestControl.approveNextPurchase(app);
        pro.findViewById(R.id.getProButton).performClick();
        TestApp.idle();
        assertEquals(pro.getString(R.string.already_have_solnetor_pro), label.getText().toString());
        assertEquals(View.GONE, buy.getVisibility());
        assertTrue(!pro.findViewById(R.id.getProButton).isEnabled());
    }
}
