/*
 * Checks which tab MainActivity starts on and that the chosen tab survives recreation. The first
 * test also expects a back press on the map tab to finish the activity. The second expects the
 * profile tab to be back after recreate, holding LoginFragment in this setup.
 */
package com.solnetor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheMapTab() {
        TestApp.fresh();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper directly so the first fragment transaction has run before
        // findFragmentById reads the container.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        assertTrue(shown instanceof MapFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheChosenTab() {
        TestApp.fresh();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) c.get().findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.tab_profile);
        TestApp.idle();
        // recreate rebuilds the activity, so c.get() afterwards returns the new instance.
        c.recreate();
        TestApp.idle();
        assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof LoginFragment);
    }
}
