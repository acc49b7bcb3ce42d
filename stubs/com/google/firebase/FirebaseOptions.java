/* Stand-in for Firebase's FirebaseOptions: the project settings that FirebaseApp is started with. */
package com.google.firebase;

public final class FirebaseOptions {

    private FirebaseOptions() {}

    public static final class Builder {
        public Builder setApplicationId(String applicationId) { return this; }
        public Builder setApiKey(String apiKey) { return this; }
        public Builder setProjectId(String projectId) { return this; }
        public Builder setGcmSenderId(String gcmSenderId) { return this; }
        public FirebaseOptions build() { return new FirebaseOptions(); }
    }
}
