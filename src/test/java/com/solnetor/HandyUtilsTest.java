/*
 * Checks helpers on the HandyUtils companion and the File size extension: count abbreviation,
 * latitude and longitude range checks, Pro status callbacks, and a file's size in megabytes. The
 * Pro test configures Purchases and grants entitlements through PurchasesTestControl. It collects
 * callback values into one-slot arrays and reads them only after TestApp.idle.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.google.firebase.Timestamp;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesTestControl;
import com.solnetor.model.firebase.SolnetorUser;
import com.solnetor.utils.ExtensionsKt;
import com.solnetor.utils.HandyUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandyUtilsTest {
    /**
     * Alias for the Kotlin companion object, so that calls read briefly from Java.
     */
    private static final HandyUtils.Companion U = HandyUtils.Companion;

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /** Counts: below 1000 as is, UP to one decimal on the printed digits, whole above 100k. */
    @Test
    public void formatCountAbbreviatesThousands() {
        assertEquals("999", U.formatCount(999));
        // Worked values: 1100 prints 1.1k; 12345 is 12.345k and prints 12.4k, so the decimal
        // rounds up. 99,999 rounds up to 100k; 100,450 is above 100k, drops the decimal and rounds
        // up to 101k.
        assertEquals("1k", U.formatCount(1000));
        assertEquals("1.1k", U.formatCount(1100));
        assertEquals("12.4k", U.formatCount(12345));
        assertEquals("100k", U.formatCount(99_999));
        assertEquals("101k", U.formatCount(100_450));
    }

    /** Inclusive bounds, NaN refused, latitude and longitude not swapped. */
    @Test
    public void coordinateBounds() {
        assertTrue(U.validateLatitude(90) && U.validateLatitude(-90));
        assertFalse(U.validateLatitude(90.0001) || U.validateLatitude(-90.5) || U.validateLatitude(Double.NaN));
        assertTrue(U.validateLongitude(180) && U.validateLongitude(-180));
        assertFalse(U.validateLongitude(180.01) || U.validateLongitude(-181) || U.validateLongitude(Double.NaN));
        // Latitude comes first: (10, 170) passes, while (170, 10) fails because 170 lies outside
        // latitude's ±90.
        assertTrue(U.validateCoordinates(10, 170));
        assertFalse(U.validateCoordinates(170, 10) || U.validateCoordinates(0, Double.NaN));
    }

    /** Pro: active "pro" entitlement or isProUntil in the future; other entitlements and null users are not Pro. */
    @Test
    public void proFromEntitlementOrFreePeriod() {
        Application app = RuntimeEnvironment.getApplication();
        Purchases.configure(app, "key");
        // past ended one minute ago (−60,000 ms); future ends in one day (86,400,000 ms).
        SolnetorUser past = user(-60_000), future = user(86_400_000);
        assertFalse(pro(past));
        assertTrue(pro(future));
        // An entitlement with another identifier leaves the expired user non-Pro; only the one
        // named "pro" makes that user Pro.
        PurchasesTestControl.grantEntitlement(app, "my_entitlement_identifier");
        assertFalse(pro(past));
        PurchasesTestControl.grantEntitlement(app, "pro");
        assertTrue(pro(past));
        // Both slots start null, so a callback that never runs fails the assertEquals. A null user
        // reports true, and a Pro user reports false.
        Boolean[] noPro = {null, null};
        U.isUserNoProOrNull(null, b -> { noPro[0] = b; return Unit.INSTANCE; });
        U.isUserNoProOrNull(past, b -> { noPro[1] = b; return Unit.INSTANCE; });
        TestApp.idle();
        assertEquals(true, noPro[0]);
        assertEquals(false, noPro[1]);
    }

    /** File.sizeInMb, which the photo pickers' 20 MB limit rests on (missing file 0). */
    @Test
    public void fileSizeInMb() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg");
        // 1,572,864 bytes is 1.5 × 1,048,576, so a megabyte here is 2^20 bytes; delta 0 demands an
        // exact 1.5.
        Files.write(f.toPath(), new byte[1_572_864]);
        assertEquals(1.5, ExtensionsKt.getSizeInMb(f), 0);
        assertEquals(0.0, ExtensionsKt.getSizeInMb(new File(f.getParent(), "none.jpg")), 0);
    }

    /**
     * Builds a user whose isProUntil lies untilFromNow milliseconds from the current clock;
     * negative values put it in the past.
     */
    private static SolnetorUser user(long untilFromNow) {
        SolnetorUser u = new SolnetorUser("u1", "Pia", "pia");
        u.setProUntil(new Timestamp(new Date(System.currentTimeMillis() + untilFromNow)));
        return u;
    }

    private static boolean pro(SolnetorUser user) {
        // Unboxing result[0] on return throws NullPointerException if the callback has not run by
        // the time idle returns, which fails the test.
        Boolean[] result = {null};
        U.isUserPro(user, b -> { result[0] = b; return Unit.INSTANCE; });
        TestApp.idle();
        return result[0];
    }
}
