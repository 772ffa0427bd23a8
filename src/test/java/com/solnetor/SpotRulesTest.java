/*
 * Checks that a Spot and a LegalPosition, written one after the other into a single Parcel, read
 * back equal and that each reader takes only its own bytes.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import com.google.firebase.Timestamp;
import com.solnetor.model.firebase.LegalPosition;
import com.solnetor.model.firebase.Spot;
import com.solnetor.model.firebase.SpotLocation;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpotRulesTest {
    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /**
     * Arrays.asList gives a fixed-size List, so the items are copied into a mutable ArrayList.
     */
    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Spot and LegalPosition come back from a Parcel with every field, consuming exactly what they wrote. */
    @Test
    public void parcelsRoundTrip() {
        SpotLocation where = new SpotLocation(45.81, -15.97);
        Spot spot = new Spot("orange", list("airport"), list("city", "water"), 11L, new Timestamp(1000, 2),
                "c1", 400, "desc", "s1", list("i1", "i2"), 22L, new Timestamp(3000, 4), "Android", where,
                "notes", "title", list("https://youtu.be/a"));
        LegalPosition position = new LegalPosition(where, "u1", "red", list("park", "airport"));
        Parcel parcel = Parcel.obtain();
        spot.writeToParcel(parcel, 0);
        position.writeToParcel(parcel, 0);
        // A trailing sentinel: reading 77 back after both objects shows neither reader took more
        // or fewer bytes than its writer wrote.
        parcel.writeInt(77);
        // Rewinds so that reads start at the Spot and follow the order of the writes.
        parcel.setDataPosition(0);
        assertEquals(spot, Spot.CREATOR.createFromParcel(parcel));
        assertEquals(position, LegalPosition.CREATOR.createFromParcel(parcel));
        assertEquals(77, parcel.readInt());
        parcel.recycle();
    }
}
