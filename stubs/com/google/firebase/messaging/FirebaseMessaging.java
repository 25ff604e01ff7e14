// Stand-in for the push messaging service: logs topic changes and answers with completed Tasks.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        // A new object on every call, unlike Firebase's shared default instance.
        return new FirebaseMessaging();
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i(TAG, "subscribeToTopic " + topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Log.i(TAG, "unsubscribeFromTopic " + topic);
        return Tasks.forResult(null);
    }
}
