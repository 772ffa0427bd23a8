// Stand-in for Firebase Auth's FirebaseAuth (not served here): signs users in locally. A credential or
// provider always yields the same user; state changes reach every registered listener on the main thread.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseApp instanceApp;
    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;
    private Task<AuthResult> pendingResult;

    /** One instance per default FirebaseApp (a new app, e.g. a new test's, gets a fresh, signed-out one). */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseAuth();
            instanceApp = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Like the SDK, the new listener is told the current state at once (posted to the main thread). */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        onMain(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Always succeeds with a local user; the SDK checks the credential with its backend and can
     * fail.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.getProvider(), credential.idToken);
    }

    /** The provider's own sign-in screen is not shown here: the flow ends with that provider's user. */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        Task<AuthResult> task = signIn(provider.getProviderId(), "");
        pendingResult = task;
        task.addOnCompleteListener(t -> {
            if (pendingResult == t) pendingResult = null;
        });
        return task;
    }

    /** The provider sign-in still in flight, or null when there is none. */
    public Task<AuthResult> getPendingAuthResult() {
        return pendingResult;
    }

    public void signOut() {
        setUser(null);
    }

    private Task<AuthResult> signIn(String providerId, String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        FirebaseUser user = FirebaseUser.fromCredential(providerId, token == null ? "" : token);
        onMain(() -> {
            setUser(user);
            source.setResult(() -> user);
        });
        return source.getTask();
    }

    private void setUser(FirebaseUser user) {
        String oldUid = currentUser == null ? null : currentUser.getUid();
        String newUid = user == null ? null : user.getUid();
        currentUser = user;
        if (oldUid == null ? newUid == null : oldUid.equals(newUid)) return;
        for (AuthStateListener listener : listeners) {
            onMain(() -> {
                if (listeners.contains(listener)) listener.onAuthStateChanged(this);
            });
        }
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
