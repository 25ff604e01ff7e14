// Stand-in for the cloud document store: one in-process collection (a query with no filter).
package com.google.firebase.firestore;

import com.google.gson.JsonElement;

import java.util.ArrayList;

public final class CollectionReference extends Query {

    CollectionReference(String collectionPath) {
        super(collectionPath, new ArrayList<String>(), new ArrayList<JsonElement>());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(collectionPath, documentPath);
    }
}
