// Stand-in for the cloud document store: one document of an in-process collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class DocumentReference {
    private final String collectionPath;
    private final String id;

    DocumentReference(String collectionPath, String id) {
        this.collectionPath = collectionPath;
        this.id = id;
    }

    /** Replaces the document with the object's Gson JSON tree. */
    public Task<Void> set(Object data) {
        JsonObject document = new Gson().toJsonTree(data).getAsJsonObject();
        synchronized (FirebaseFirestore.STORE) {
            Map<String, JsonObject> collection = FirebaseFirestore.STORE.get(collectionPath);
            if (collection == null) {
                collection = new HashMap<>();
                FirebaseFirestore.STORE.put(collectionPath, collection);
            }
            collection.put(id, document);
        }
        return Tasks.forResult(null);
    }
}
