/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which needs Google
 * Play services and Google's servers. Only the members the app calls: like the real library, the
 * default app starts from the build's google_app_id string, and a build without one has no app.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one default app, which getApps creates from google_app_id on first call; unlike the real
 * library, which starts it when the process starts, getInstance here throws until getApps has run.
 */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** The apps of this process: the default one once the build's google_app_id is found. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        if (defaultApp == null) {
            Context app = context.getApplicationContext();
            int id = app.getResources().getIdentifier("google_app_id", "string", app.getPackageName());
            if (id != 0 && !app.getString(id).isEmpty()) defaultApp = new FirebaseApp(app);
        }
        if (defaultApp != null) apps.add(defaultApp);
        return apps;
    }

    /** The default app; throws when none has started, as the real library does. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
