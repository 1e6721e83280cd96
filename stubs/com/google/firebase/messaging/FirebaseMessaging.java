/*
 * Stand-in for Firebase Cloud Messaging's client (a messaging server, not rebuilt here). getToken
 * gives a registration token made for this app and sender on first use and kept in the app's
 * preferences, as the real client keeps its token.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final Context context;
    private final FirebaseApp app;

    public FirebaseMessaging(Context context, FirebaseApp app) {
        this.context = context.getApplicationContext();
        this.app = app;
    }

    public Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
        String key = "token." + app.getName();
        String token = preferences.getString(key, null);
        if (token == null) {
            String sender = app.getOptions() == null ? "" : app.getOptions().getGcmSenderId();
            token = sender + ":" + context.getPackageName() + ":" + UUID.randomUUID();
            preferences.edit().putString(key, token).apply();
        }
        return Tasks.forResult(token);
    }
}
