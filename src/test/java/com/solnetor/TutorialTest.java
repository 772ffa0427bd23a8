/*
 * Drives the first-launch tutorial. MainActivity shows the map and starts
 * TutorialContainerActivity. Its six-page pager steps back on back presses. Its skip button
 * finishes it and stores a flag, so a second MainActivity starts no tutorial. The test builds the
 * tutorial screen itself from the intent that MainActivity started.
 */
package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /**
     * Idles first so that starts posted to the main looper are recorded. It then takes started
     * intents until one targets TutorialContainerActivity, returning null once the queue is empty.
     */
    private static Intent tutorialStartedBy(MainActivity main) {
        TestApp.idle();
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (new ComponentName(main, TutorialContainerActivity.class).equals(i.getComponent())) return i;
        }
        return null;
    }

    /** The first launch shows the map and the 6-page tutorial; back steps back; skip is remembered. */
    @Test
    public void firstLaunchShowsTutorialUntilSkipped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tutorial = tutorialStartedBy(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof MapFragment);

        TutorialContainerActivity screen =
                Robolectric.buildActivity(TutorialContainerActivity.class, tutorial).setup().get();
        ViewPager pager = screen.findViewById(R.id.liquidViewPager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(6, pages.getCount());
        // Index 5 is the last of the six pages, counted from 0.
        pager.setCurrentItem(5);
        TestApp.idle();
        assertEquals("Let's go", ((Button) pages.getItem(5).getView().findViewById(R.id.skipBtn)).getText().toString());
        // Back on page 5 moves the pager to page 4 instead of closing the screen.
        screen.onBackPressed();
        assertEquals(4, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // On page 0, back neither moves the pager nor finishes the screen.
        screen.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(screen.isFinishing());

        // Skip on page 1, not only on the last page, finishes the screen.
        pages.getItem(1).getView().findViewById(R.id.skipBtn).performClick();
        assertTrue(screen.isFinishing());
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = screen.getSharedPreferences(screen.getString(R.string.preference_file_key), 0);
        assertTrue(prefs.getBoolean(screen.getString(R.string.sp_has_seen_tutorial), false));

        // A new MainActivity reads the stored flag, so it starts no tutorial.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, tutorialStartedBy(again));
    }
}
