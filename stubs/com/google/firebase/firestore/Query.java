// Stand-in for Cloud Firestore's Query (not served here): filters, orders and limits documents of the
// in-memory database. A document lacking a filtered or ordered field never matches, as in Firestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.*;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private final FirebaseFirestore db;
    private final String collection; // parent path, or null for a collection group
    private final String group;
    private List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private List<String> orderFields = new ArrayList<>();
    private List<Boolean> descending = new ArrayList<>();
    private String inequalityField;
    private long limit = -1;

    Query(FirebaseFirestore db, String collection, String group) {
        this.db = db;
        this.collection = collection;
        this.group = group;
    }

    public Query whereEqualTo(String field, Object value) {
        Object v = Data.store(value);
        return where(field, false, x -> Data.compare(x, v) == 0);
    }

    public Query whereNotEqualTo(String field, Object value) {
        Object v = Data.store(value);
        return where(field, true, x -> x != null && Data.compare(x, v) != 0);
    }

    public Query whereGreaterThan(String field, Object value) {
        Object v = Data.store(value);
        return where(field, true, x -> Data.rank(x) == Data.rank(v) && Data.compare(x, v) > 0);
    }

    /**
     * Any list size is accepted here, and an empty list simply matches nothing. Firestore instead
     * rejects an empty list for array-contains-any and caps how many values it may take.
     */
    public Query whereArrayContainsAny(String field, List<?> values) {
        List<?> wanted = (List<?>) Data.store(values);
        return where(field, false, x -> x instanceof List && ((List<?>) x).stream()
                .anyMatch(e -> wanted.stream().anyMatch(w -> Data.compare(e, w) == 0)));
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.descending.add(direction == Direction.DESCENDING);
        return q;
    }

    /**
     * Any value is stored here: zero yields an empty result and a negative value means no limit.
     * Firestore's limit throws IllegalArgumentException unless the limit is positive.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return db.read(run());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.watch(this::run, listener);
    }

    private Query where(String field, boolean inequality, Predicate<Object> test) {
        Query q = copy();
        q.filters.add(d -> {
            Object x = Data.get(d, field);
            return x != Data.MISSING && test.test(x);
        });
        if (inequality) q.inequalityField = field;
        return q;
    }

    private Query copy() {
        Query q = new Query(db, collection, group);
        q.filters = new ArrayList<>(filters);
        q.orderFields = new ArrayList<>(orderFields);
        q.descending = new ArrayList<>(descending);
        q.inequalityField = inequalityField;
        q.limit = limit;
        return q;
    }

    private QuerySnapshot run() {
        // Without an explicit order, an inequality query is ordered by its field.
        Query q = orderFields.isEmpty() && inequalityField != null ? orderBy(inequalityField) : this;
        List<DocumentSnapshot> hits = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : db.docs.entrySet()) {
            String parent = doc.getKey().substring(0, doc.getKey().lastIndexOf('/'));
            if (collection != null ? !parent.equals(collection)
                    : !parent.substring(parent.lastIndexOf('/') + 1).equals(group)) continue;
            if (filters.stream().allMatch(f -> f.test(doc.getValue()))
                    && q.orderFields.stream().allMatch(f -> Data.get(doc.getValue(), f) != Data.MISSING))
                hits.add(new DocumentSnapshot(doc.getKey(), doc.getValue()));
        }
        int n = q.orderFields.size();
        hits.sort((a, b) -> {
            for (int i = 0; i < n; i++) {
                int c = Data.compare(Data.get(a.data, q.orderFields.get(i)), Data.get(b.data, q.orderFields.get(i)));
                if (c != 0) return q.descending.get(i) ? -c : c;
            }
            int c = a.path.compareTo(b.path); // ties: by document path, in the last order's direction
            return n > 0 && q.descending.get(n - 1) ? -c : c;
        });
        if (limit >= 0 && hits.size() > limit) hits = new ArrayList<>(hits.subList(0, (int) limit));
        return new QuerySnapshot(hits);
    }
}
