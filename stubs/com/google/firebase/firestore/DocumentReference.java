// Stand-in for Cloud Firestore's DocumentReference (not served here): a document path in the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return db.read(snapshot());
    }

    public Task<Void> set(Object data) {
        return set(data, null);
    }

    /** Without options the document is replaced; merge() deep-merges; mergeFields(...) copies only those paths. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> fields = (Map<String, Object>) Data.store(data);
        db.write(path, Data.merge(db.docs.get(path), fields, options));
        // This resolves even while the network is disabled, while the Firestore SDK keeps a
        // write's task pending until the server acknowledges it.
        return db.done(null);
    }

    public Task<Void> delete() {
        db.write(path, null);
        return db.done(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.watch(this::snapshot, listener);
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(path, db.docs.get(path));
    }
}
