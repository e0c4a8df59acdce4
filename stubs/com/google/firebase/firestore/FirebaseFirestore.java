/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served): a small
 * in-memory store. It keeps what is set, by collection and document id, and answers equality
 * queries from it. Results come as Tasks of the real play-services-tasks.
 */
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** collection path -> document id -> fields, in the order they were first set */
    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
