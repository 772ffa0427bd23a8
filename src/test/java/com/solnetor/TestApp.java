package com.solnetor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared test steps: a fresh app process, the main looper, sign-in. */
final class TestApp {
    private TestApp() {}

    /** Starts Firebase from the manifest's provider, as the host does at process start, on an empty database. */
    static void fresh() {
        // Image loads of outside hosts go to a closed local port: no test reaches past this machine.
        if (!(ProxySelector.getDefault() instanceof LocalOnly)) ProxySelector.setDefault(new LocalOnly());
        // Forgets the previous test's Firebase app so the provider below initializes a new one.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.solnetor.firebaseinitprovider");
        FirebaseFirestore.getInstance().clearPersistence();
        FirebaseFirestore.getInstance().enableNetwork();
    }

    /** Snapshot listeners registered now in the Firestore stand-in. */
    static int listeners() {
        // Reads the private watches list by reflection; a missing field fails the test instead of
        // giving a wrong count.
        try {
            java.lang.reflect.Field f = FirebaseFirestore.class.getDeclaredField("watches");
            f.setAccessible(true);
            return ((List<?>) f.get(FirebaseFirestore.getInstance())).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final class LocalOnly extends ProxySelector {
        @Override
        public List<Proxy> select(URI uri) {
            if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())) return List.of(Proxy.NO_PROXY);
            return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
        }

        /**
         * Nothing to do on a failed connect: the failure already reaches whoever made the request.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {}
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that background threads hand back. */
    static void idleUntil(BooleanSupplier condition) {
        // At most 250 rounds with a 20 ms sleep each, about 5 seconds, before giving up.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle and check, so work posted during the final sleep still runs and a
        // condition met then still passes.
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** The screen's snapshot listeners: n while started, none once stopped, n again after a restart. */
    static void assertListenersFollowStart(ActivityController<?> c, int n) {
        assertEquals(n, listeners());
        // Pause comes before stop, and restart before start and resume, as in a real activity
        // lifecycle.
        c.pause().stop();
        assertEquals(0, listeners());
        c.restart().start().resume();
        // Runs work posted during the restart before the listeners are counted.
        idle();
        assertEquals(n, listeners());
    }

    /** Signs in through Google's credential and returns the uid. */
    static String signIn(String idToken) {
        // Sign-in completes through work on the main looper; idle before reading the user.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
        idle();
        // If sign-in has not completed, getCurrentUser() is null and this throws.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Writes a document through the Firestore stand-in and lets the write land. */
    static void put(String collection, String id, Object data) {
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
        idle();
    }
}
