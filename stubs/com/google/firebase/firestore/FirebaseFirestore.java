// Stand-in for Cloud Firestore's FirebaseFirestore (not served here): an in-memory document database.
// Writes apply at once; task results and snapshot listener events are posted to the main looper. It keeps no
// offline cache: while the network is disabled, reads fail as Firestore's do with nothing cached.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    /** Document path ("users/u1/bucketlist/s1") to its stored fields. */
    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch<?>> watches = new ArrayList<>();
    private boolean online = true;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** All collections with this id, at any depth. */
    public Query collectionGroup(String collectionId) {
        return new Query(this, null, collectionId);
    }

    /** Empties the database and drops every snapshot listener. */
    public Task<Void> clearPersistence() {
        // Firestore clears only the local cache, and fails while the instance is in use.
        docs.clear();
        for (Watch<?> w : watches) w.active = false;
        watches.clear();
        return done(null);
    }

    public Task<Void> disableNetwork() {
        // Writes still apply and their tasks still complete; Firestore holds write tasks until the
        // network is back.
        online = false;
        return done(null);
    }

    public Task<Void> enableNetwork() {
        online = true;
        return done(null);
    }

    /** A read's result, or while offline its failure. */
    <T> Task<T> read(T result) {
        if (online) return done(result);
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setException(new FirebaseFirestoreException("Failed to get document because the client is offline.")));
        return source.getTask();
    }

    <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Stores (or with null removes) a document and tells the listeners whose view changed. */
    void write(String path, Map<String, Object> data) {
        if (data == null) docs.remove(path);
        else docs.put(path, data);
        for (Watch<?> w : new ArrayList<>(watches)) w.check(false);
    }

    <T> ListenerRegistration watch(Supplier<T> snapshot, EventListener<T> listener) {
        Watch<T> w = new Watch<>(snapshot, listener);
        watches.add(w);
        w.check(true);
        return w;
    }

    private static Object key(Object snapshot) {
        if (snapshot instanceof DocumentSnapshot) {
            DocumentSnapshot d = (DocumentSnapshot) snapshot;
            return Arrays.asList(d.path, d.data);
        }
        List<Object> keys = new ArrayList<>();
        for (DocumentSnapshot d : ((QuerySnapshot) snapshot).getDocuments()) keys.add(key(d));
        return keys;
    }

    private final class Watch<T> implements ListenerRegistration {
        final Supplier<T> snapshot;
        final EventListener<T> listener;
        Object last;
        boolean active = true;

        Watch(Supplier<T> snapshot, EventListener<T> listener) {
            this.snapshot = snapshot;
            this.listener = listener;
        }

        void check(boolean always) {
            T s = snapshot.get();
            Object k = key(s);
            if (!always && k.equals(last)) return;
            last = k;
            post(() -> {
                if (active) listener.onEvent(s, null);
            });
        }

        @Override
        public void remove() {
            active = false;
            watches.remove(this);
        }
    }
}
