// Stand-in for Cloud Firestore's CollectionReference (not served here): a collection path in the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.Random;

public class CollectionReference extends Query {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();
    private final FirebaseFirestore db;
    private final String path;

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, null);
        this.db = db;
        this.path = path;
    }

    /** A reference with a new random 20-character id; nothing is written. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return document(id.toString());
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) throw new NullPointerException("Provided document path must not be null.");
        // No segment check; Firestore throws when the joined path does not name a document.
        return new DocumentReference(db, path + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference doc = document();
        doc.set(data);
        return db.done(doc);
    }
}
