/*
 * Receives push messages and turns each one into a high-priority notification on its own channel
 * that opens MainActivity when tapped. A notification payload's title and body take precedence.
 * Otherwise the text is built from data keys, each with its own fallback. A new token is passed to
 * FirebaseBridge for registration. showNotification creates the channel first and then gives up
 * quietly when the permission, the system service or the app-level switch blocks posting.
 */
package com.solvetix.between;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives weather messages from the paired account and shows them as notifications. */
public final class WeatherMessagingService extends FirebaseMessagingService {

    /**
     * The same id is used to create the channel and to build each notification, so the two must
     * stay equal.
     */
    static final String CHANNEL_ID = "weather_from_you";

    @Override
    public void onNewToken(String token) {
        // Registration checks notification permission and pairing before the token reaches the
        // server.
        FirebaseBridge.registerDevice(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // These defaults are kept when a notification payload lacks a title or body.
        String title = "对方给你发来天气";
        String body = "天气有新消息，打开晴间看看。";

        // Data keys are read only when there is no notification block. For example, data holding
        // only city X and temperature 21° gives the body "X · 21° · " followed by the default
        // description, with the default sender in the title.
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
            if (message.getNotification().getBody() != null) body = message.getNotification().getBody();
        } else {
            String city = message.getData().getOrDefault("city", "天气");
            String temp = message.getData().getOrDefault("temperature", "--°");
            String description = message.getData().getOrDefault("description", "天气更新");
            String sender = message.getData().getOrDefault("sender", "你的天气搭子");
            title = sender + "给你发来天气";
            body = city + " · " + temp + " · " + description;
        }
        showNotification(this, title, body);
    }

    static void showNotification(Context context, String title, String body) {
        // The channel must exist before posting on API 26 and later. Creating it again with the
        // same id does not add a second channel.
        ensureNotificationChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Without the runtime permission on API 33 and later, the notification is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;

        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE
        // is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 21, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Masking the time with 0x7fffffff keeps the id non-negative and changes it every
        // millisecond, so new notifications stack instead of replacing earlier ones.
        NotificationManagerCompat.from(context).notify((int) (System.currentTimeMillis() & 0x7fffffffL), builder.build());
    }

    static void ensureNotificationChannel(Context context) {
        // Notification channels exist only from API 26 (O), so there is nothing to create below
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "来自对方的天气", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("接收配对对象主动发送的天气提醒");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }
}
