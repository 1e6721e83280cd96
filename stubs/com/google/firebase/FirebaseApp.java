/*
 * Stand-in for Firebase's app registry (the messaging service is not rebuilt here). Apps are kept
 * by name; there is no default app unless one was made under DEFAULT_APP_NAME, so getInstance()
 * throws IllegalStateException as Firebase does without one.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final String name;
    private final FirebaseOptions options;
    private final FirebaseMessaging messaging;

    private FirebaseApp(Context context, FirebaseOptions options, String name) {
        this.name = name;
        this.options = options;
        this.messaging = new FirebaseMessaging(context, this);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(context, options, name);
        apps.put(name, app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        FirebaseApp app = apps.get(DEFAULT_APP_NAME);
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return app;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type) {
        return type == FirebaseMessaging.class ? (T) messaging : null;
    }
}
