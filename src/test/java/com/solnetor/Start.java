package com.solnetor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity under Robolectric, the app's host here, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Drops Firebase apps left by earlier tests in this process, so the provider below sets up
        // a new default app.
        FirebaseApp.clearInstancesForTest();
        // The host installs the manifest's providers at process start; Robolectric leaves that to its caller.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.solnetor.firebaseinitprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during setup, such as map callbacks, before the
        // screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        BottomNavigationView tabs = activity.findViewById(R.id.bottomNavigation);
        // Which tab is selected does not show in the printed text, so each tab is listed with its
        // checked state.
        for (int i = 0; i < tabs.getMenu().size(); i++) {
            System.out.println("tab: " + tabs.getMenu().getItem(i).getTitle()
                    + (tabs.getMenu().getItem(i).isChecked() ? " (selected)" : ""));
        }
    }

    /**
     * Depth-first, children in index order; prints the non-empty text of each view that is shown
     * and has a visible area.
     */
    private static void print(View view) {
        // Views hidden, or moved off the screen like the map's closed overlays, show nothing.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
