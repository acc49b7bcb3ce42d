/*
 * Stand-in for Cloud Functions for Firebase, a hosting service that is not rebuilt here. A call
 * runs the project's callable in this process (functions.Callables) as the app's signed-in user,
 * and its Task reports on the main thread as the SDK's does.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import functions.Callables;

public class FirebaseFunctions {

    private final FirebaseApp app;

    private FirebaseFunctions(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseFunctions getInstance(FirebaseApp app, String region) {
        return new FirebaseFunctions(app);
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    public final class HttpsCallableReference {

        private final String name;

        private HttpsCallableReference(String name) {
            this.name = name;
        }

        public Task<HttpsCallableResult> call() {
            return call(null);
        }

        public Task<HttpsCallableResult> call(Object data) {
            FirebaseUser user = FirebaseAuth.getInstance(app).getCurrentUser();
            try {
                return Tasks.forResult(new HttpsCallableResult(Callables.call(user == null ? null : user.getUid(), name, data)));
            } catch (FirebaseFunctionsException e) {
                return Tasks.forException(e);
            }
        }
    }
}
