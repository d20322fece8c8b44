// Stand-in for Firebase Cloud Messaging (README: its server can't be had here): the push token
// is made once for this install and kept in the app's preferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized Task<String> getToken() {
        SharedPreferences p = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        if (token == null) {
            // A random UUID, unlike FCM, whose tokens come from its server and can change.
            token = UUID.randomUUID().toString();
            p.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
