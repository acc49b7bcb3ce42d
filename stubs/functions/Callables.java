/*
 * Stand-in for the app's Cloud Functions, the server side that pairs two accounts by a one-time
 * invite code and sends the weather to the partner's devices. Its state lives in this process's
 * memory. Each call comes from the signed-in user's uid; a refusal carries a message for the user.
 */
package functions;

import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Dispatches each callable by name over in-memory maps of invites, partners and device tokens, all
 * under one lock. A deployed Firebase callable takes its caller's uid from the auth token sent
 * with the request. This call instead takes the uid as a plain argument, so a test can act as any
 * user, as Launch does for a made-up partner.
 */
public final class Callables {

    private static final long INVITE_MILLIS = 15 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Invite> INVITES = new HashMap<>();
    private static final Map<String, String> PARTNERS = new HashMap<>();
    private static final Map<String, Set<String>> DEVICES = new HashMap<>();

    private Callables() {}

    private static final class Invite {
        final String inviter;
        final long expiresAt;
        boolean used;

        Invite(String inviter, long expiresAt) {
            this.inviter = inviter;
            this.expiresAt = expiresAt;
        }
    }

    public static synchronized Object call(String uid, String name, Object data) throws FirebaseFunctionsException {
        if (uid == null) throw new FirebaseFunctionsException("请先登录后再试。");
        Map<?, ?> input = data instanceof Map<?, ?> map ? map : Map.of();
        String partner = PARTNERS.get(uid);
        switch (name) {
            case "createInvite": {
                String code;
                do {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < 10; i++) builder.append((char) ('A' + RANDOM.nextInt(26)));
                    code = builder.toString();
                } while (INVITES.containsKey(code));
                INVITES.put(code, new Invite(uid, System.currentTimeMillis() + INVITE_MILLIS));
                return Map.of("code", code);
            }
            case "joinInvite": {
                Invite invite = INVITES.get(String.valueOf(input.get("code")));
                if (invite == null) throw new FirebaseFunctionsException("邀请码不正确，请检查后重新输入。");
                if (invite.used) throw new FirebaseFunctionsException("这个邀请码已经使用过，请让对方重新生成。");
                if (System.currentTimeMillis() > invite.expiresAt) throw new FirebaseFunctionsException("邀请码已过期，请让对方重新生成。");
                invite.used = true;
                PARTNERS.put(uid, invite.inviter);
                PARTNERS.put(invite.inviter, uid);
                return Map.of("paired", true);
            }
            case "getPairStatus":
                return Map.of("paired", partner != null,
                        "partnerReady", partner != null && !DEVICES.getOrDefault(partner, Set.of()).isEmpty());
            case "leavePairing":
                PARTNERS.remove(uid);
                if (partner != null) PARTNERS.remove(partner);
                return Map.of("paired", false);
            case "registerDevice":
                DEVICES.computeIfAbsent(uid, ignored -> new HashSet<>()).add(String.valueOf(input.get("token")));
                return Map.of("registered", true);
            case "unregisterDevice":
                DEVICES.remove(uid);
                return Map.of("registered", false);
            case "sendWeatherPing": {
                if (partner == null) throw new FirebaseFunctionsException("还没有连接对方，请先完成配对。");
                Map<String, String> message = new HashMap<>();
                for (String key : new String[]{"city", "temperature", "description"}) {
                    message.put(key, String.valueOf(input.get(key)));
                }
                Set<String> tokens = DEVICES.getOrDefault(partner, Set.of());
                for (String token : tokens) FirebaseMessaging.send(token, message);
                return Map.of("sent", tokens.size());
            }
            default:
                throw new FirebaseFunctionsException("没有这项服务：" + name);
        }
    }
}
