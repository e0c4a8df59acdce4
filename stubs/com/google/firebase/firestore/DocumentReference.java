/* Part of the in-memory Cloud Firestore stand-in (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String path, String id) {
        this.firestore = firestore;
        this.path = path;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Replaces the whole document with these fields. */
    public Task<Void> set(Object data) {
        // Unlike the real set, which also maps a plain object's fields, this cast takes only a
        // Map.
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = new HashMap<>((Map<String, Object>) data);
        synchronized (firestore) {
            firestore.collections.computeIfAbsent(path, p -> new LinkedHashMap<>()).put(id, fields);
        }
        return Tasks.forResult(null);
    }
}
