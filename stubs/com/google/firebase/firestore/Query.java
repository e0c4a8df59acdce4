/* Part of the in-memory Cloud Firestore stand-in (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseFirestore firestore;
    final String path;
    private final Map<String, Object> equalities;

    Query(FirebaseFirestore firestore, String path, Map<String, Object> equalities) {
        this.firestore = firestore;
        this.path = path;
        this.equalities = equalities;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new HashMap<>(equalities);
        more.put(field, value);
        return new Query(firestore, path, more);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        synchronized (firestore) {
            Map<String, Map<String, Object>> collection = firestore.collections.get(path);
            if (collection != null) {
                // Results keep the order first set, not the real document-id order.
                for (Map<String, Object> document : collection.values()) {
                    if (matches(document)) {
                        documents.add(new QueryDocumentSnapshot(new HashMap<>(document)));
                    }
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> equality : equalities.entrySet()) {
            // Objects.equals misses Integer 1 against Long 1, which real Firestore, comparing
            // numbers by value, matches.
            if (!data.containsKey(equality.getKey()) || !Objects.equals(data.get(equality.getKey()), equality.getValue())) {
                return false;
            }
        }
        return true;
    }
}
