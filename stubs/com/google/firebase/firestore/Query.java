// Stand-in for the cloud document store: a query over one in-process collection, narrowed by
// equality filters. get() takes a snapshot at once and hands it over through a completed Task, so
// listeners added with the default executor run on the main looper.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    final String collectionPath;
    private final List<String> fields;
    private final List<JsonElement> values;

    Query(String collectionPath, List<String> fields, List<JsonElement> values) {
        this.collectionPath = collectionPath;
        this.fields = fields;
        this.values = values;
    }

    /** Matches documents whose field holds the same JSON value as {@code value}. */
    public Query whereEqualTo(String field, Object value) {
        List<String> newFields = new ArrayList<>(fields);
        List<JsonElement> newValues = new ArrayList<>(values);
        newFields.add(field);
        newValues.add(new Gson().toJsonTree(value));
        return new Query(collectionPath, newFields, newValues);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (FirebaseFirestore.STORE) {
            Map<String, JsonObject> collection = FirebaseFirestore.STORE.get(collectionPath);
            if (collection != null) {
                for (JsonObject document : collection.values()) {
                    if (matches(document)) {
                        documents.add(new DocumentSnapshot(document.deepCopy()));
                    }
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(Collections.unmodifiableList(documents)));
    }

    private boolean matches(JsonObject document) {
        for (int i = 0; i < fields.size(); i++) {
            JsonElement stored = document.get(fields.get(i));
            if (stored == null || !stored.equals(values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
