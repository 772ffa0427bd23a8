// Stand-in for Cloud Firestore's DocumentSnapshot (not served here): one document's data at one moment.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    final String path;
    final Map<String, Object> data; // stored map, never mutated; null when the document is absent

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Data.store(data);
    }

    public <T> T toObject(Class<T> type) {
        return data == null ? null : Data.toObject(data, type);
    }
}
