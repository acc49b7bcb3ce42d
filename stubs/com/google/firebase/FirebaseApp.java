/*
 * Stand-in for Firebase's FirebaseApp, whose SDK no registry here serves. It holds the default app
 * of this process; the Firebase services behind it are the stand-ins beside it.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private FirebaseApp() {}

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }

    public static synchronized FirebaseApp getInstance() {
        if (APPS.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return APPS.get(0);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!APPS.isEmpty()) throw new IllegalStateException("The default FirebaseApp already exists.");
        FirebaseApp app = new FirebaseApp();
        APPS.add(app);
        return app;
    }

    /** Removes this app, and with it the signed-in user that its FirebaseAuth held. */
    public void delete() {
        synchronized (FirebaseApp.class) {
            APPS.remove(this);
        }
    }
}
