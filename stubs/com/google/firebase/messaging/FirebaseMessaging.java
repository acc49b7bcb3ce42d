/*
 * Stand-in for Firebase Cloud Messaging, a push service that is not rebuilt here. This install's
 * token is made once and kept; a message sent to a token is held for the device that has it,
 * which the host hands on to that device's FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Map<String, List<RemoteMessage>> HELD = new HashMap<>();

    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }

    /** The sending side: one data message for the device that has this token. */
    public static synchronized void send(String token, Map<String, String> data) {
        HELD.computeIfAbsent(token, ignored -> new ArrayList<>()).add(new RemoteMessage(data, null));
    }

    /** The messages held so far for the device that has this token, oldest first. */
    public static synchronized List<RemoteMessage> heldFor(String token) {
        return new ArrayList<>(HELD.getOrDefault(token, List.of()));
    }
}
