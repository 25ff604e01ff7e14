// Stand-in for the cloud document store: a small working replacement kept in process. Each
// collection maps document ids to Gson JSON trees; tries and tests put data in through the same
// API the app uses. Results come as play-services-tasks Tasks whose listeners run on the main
// looper.
package com.google.firebase.firestore;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseFirestore {
    /** Collection name -> (document id -> document). Guarded by itself. */
    static final Map<String, Map<String, JsonObject>> STORE = new HashMap<>();

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
