/*
 * Starts Firebase on demand from string resources and uses it to register this device's messaging
 * token through callable cloud functions. initialize builds the default app only when all four
 * configuration strings are non-blank, and otherwise returns null, which functions and
 * registerDevice pass on as "do nothing". registerDevice first makes sure a user is signed in,
 * anonymously if needed. It then uses the notification permission and the pairing status to decide
 * whether to unregister the device or send its token.
 */
package com.solvetix.between;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;
import java.util.Map;

/** Lazy wrapper that lets the app launch before Firebase config is present. */
final class FirebaseBridge {

    private FirebaseBridge() {}

    static FirebaseApp initialize(Context context) {
        // Holding the class lock makes the check and the creation one step, so two threads cannot
        // both find no app and both call initializeApp. An app that already exists is returned as
        // is, whatever options it was built with.
        synchronized (FirebaseBridge.class) {
            if (!FirebaseApp.getApps(context).isEmpty()) return FirebaseApp.getInstance();

            String appId = context.getString(R.string.firebase_application_id);
            String apiKey = context.getString(R.string.firebase_api_key);
            String projectId = context.getString(R.string.firebase_project_id);
            String senderId = context.getString(R.string.firebase_sender_id);
            // A blank value means Firebase is not configured, so callers get null and the app
            // keeps running without it.
            if (appId.isBlank() || apiKey.isBlank() || projectId.isBlank() || senderId.isBlank()) return null;

            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setApiKey(apiKey)
                    .setProjectId(projectId)
                    .setGcmSenderId(senderId)
                    .build();
            return FirebaseApp.initializeApp(context, options);
        }
    }

    static FirebaseFunctions functions(Context context) {
        FirebaseApp app = initialize(context);
        if (app == null) return null;
        // The region is read from a string resource, not from BuildConfig.
        String region = context.getString(R.string.firebase_functions_region);
        return FirebaseFunctions.getInstance(app, region);
    }

    static void registerDevice(Context context, String token) {
        FirebaseApp app = initialize(context);
        // A null or blank token is ignored and nothing is sent.
        if (app == null || token == null || token.isBlank()) return;

        FirebaseAuth auth = FirebaseAuth.getInstance(app);
        Runnable register = () -> {
            FirebaseFunctions functions = functions(context);
            if (functions == null) return;
            // Below API 33 there is no runtime notification permission, so only the app-level
            // notification switch decides.
            boolean notificationsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            == android.content.pm.PackageManager.PERMISSION_GRANTED;
            boolean canShow = notificationsAllowed && NotificationManagerCompat.from(context).areNotificationsEnabled();
            // When notifications cannot be shown, the server is told to drop this device, and the
            // token is not sent.
            if (!canShow) {
                functions.getHttpsCallable("unregisterDevice").call();
                return;
            }
            functions.getHttpsCallable("getPairStatus").call()
                    .addOnSuccessListener(result -> {
                        // The token is sent only when the response is a map whose paired entry is
                        // Boolean true. A missing entry, the string "true" or any other shape
                        // stops here.
                        if (!(result.getData() instanceof Map<?, ?> data)
                                || !Boolean.TRUE.equals(data.get("paired"))) return;
                        Map<String, Object> payload = new HashMap<>();
                        payload.put("token", token);
                        functions.getHttpsCallable("registerDevice").call(payload);
                    });
        };

        // The callables run only after a user exists. With no current user, the code signs in
        // anonymously first and registers once that succeeds.
        if (auth.getCurrentUser() != null) register.run();
        else auth.signInAnonymously().addOnSuccessListener(user -> register.run());
    }
}
