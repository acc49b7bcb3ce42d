package com.solvetix.between;

import static com.solvetix.between.Launch.firebase;
import static com.solvetix.between.Launch.open;
import static com.solvetix.between.Launch.pairedPartner;
import static com.solvetix.between.Launch.runUntil;
import static com.solvetix.between.Launch.status;
import static com.solvetix.between.Launch.texts;
import static com.solvetix.between.PairingTest.manage;
import static com.solvetix.between.PairingTest.press;
import static com.solvetix.between.PairingTest.share;
import static com.solvetix.between.PairingTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import functions.Callables;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * The only permission these tests grant or deny. Robolectric starts the app with it not
     * granted, so a test that never grants it sees notifications as off.
     */
    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

    @Before
    public void setUp() {
        // A new default app has no FirebaseAuth entry yet, so each test starts with no signed-in
        // user, whatever an earlier test left.
        firebase(true);
    }

    @Test
    public void pairedWithNotificationsAllowedTheDeviceIsRegisteredAndDroppedWhenNot() throws Exception {
        // Granted before open() so the activity already finds notifications allowed when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        String partner = pairedPartner();
        MainActivity activity = open();
        // partnerReady is read on the partner's side, so true means this device's registration
        // reached the pairing record.
        runUntil(() -> ready(partner));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(NOTIFICATIONS);
        // With the permission now denied, this registration is expected to withdraw the device, so
        // partnerReady must turn false. The token value plays no part in the check.
        FirebaseBridge.registerDevice(activity, "any-token");
        runUntil(() -> !ready(partner));
    }

    @Test
    public void theManagementDialogAsksForNotificationsThenOpensTheirSettings() throws Exception {
        // No permission is granted here, so the positive button in the management dialog is
        // expected to request it rather than open settings.
        String partner = pairedPartner();
        MainActivity activity = open();
        manage(activity);
        assertEquals("两人天气连接", title());
        press(AlertDialog.BUTTON_POSITIVE);
        // Robolectric records the request instead of showing a system prompt, so the test replays
        // each answer itself, using the same requestCode.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(NOTIFICATIONS, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("如需接收天气提醒，请在系统设置中允许晴间发送通知。", ShadowToast.getTextOfLatestToast());

        // The shadow application is updated before the granted result is reported, so any
        // permission check that follows agrees with that result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("通知已开启", ShadowToast.getTextOfLatestToast());
        runUntil(() -> ready(partner));

        manage(activity);
        // Once notifications are allowed, the same button changes its label and its action.
        assertEquals("查看系统通知设置", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void sharingWhilePairedSendsTheShownWeatherToThePartnersDevice() throws Exception {
        String partner = pairedPartner();
        String token = UUID.randomUUID().toString();
        // The partner registers a token directly as its own uid, so the held messages under that
        // token are what this device's share sent.
        Callables.call(partner, "registerDevice", Map.of("token", token));
        MainActivity activity = open();
        // Runs work still queued after open() returned, before the share button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        share(activity);
        assertEquals("天气提醒已送出", ShadowToast.getTextOfLatestToast());
        List<String> texts = texts(activity.getWindow().getDecorView());
        // The temperature number and the description sit on either side of the "°" text. For
        // example, texts ..., "12", "°", "晴", ... give "12°" and "晴".
        String temperature = texts.get(texts.indexOf("°") - 1) + "°";
        String description = texts.get(texts.indexOf("°") + 1);
        List<RemoteMessage> held = FirebaseMessaging.heldFor(token);
        // Exactly one message is expected: one share sends one data message.
        assertEquals(1, held.size());
        assertEquals(Map.of("city", "上海", "temperature", temperature, "description", description), held.get(0).getData());
    }

    @Test
    public void anArrivingMessageIsShownOnTheWeatherChannel() {
        // The service is driven directly, so this test needs neither pairing nor a signed-in user.
        WeatherMessagingService service = Robolectric.setupService(WeatherMessagingService.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        service.onMessageReceived(new RemoteMessage(Map.of("city", "上海", "temperature", "5°", "description", "晴"), null));
        // Without the permission, nothing may be posted.
        assertEquals(0, shadowOf(manager).size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        service.onMessageReceived(new RemoteMessage(Map.of("city", "上海", "temperature", "5°", "description", "晴"), null));
        Notification data = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("weather_from_you", data.getChannelId());
        assertEquals("你的天气搭子给你发来天气", shadowOf(data).getContentTitle());
        // A data-only message is expected to build its text as city · temperature · description.
        assertEquals("上海 · 5° · 晴", shadowOf(data).getContentText());

        // Clears the earlier notification so that get(0) below is the one for the next message.
        manager.cancelAll();
        // When a message carries a notification payload, its title and body are expected to win
        // over the data keys.
        service.onMessageReceived(new RemoteMessage(Map.of("city", "北京"), new RemoteMessage.Notification("标题", "正文")));
        Notification payload = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("标题", shadowOf(payload).getContentTitle());
        assertEquals("正文", shadowOf(payload).getContentText());
    }

    @Test
    public void aNewTokenIsRegisteredWhilePaired() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        String partner = pairedPartner();
        // A new token arriving while paired is expected to be registered without opening the
        // activity.
        Robolectric.setupService(WeatherMessagingService.class).onNewToken("new-token");
        runUntil(() -> ready(partner));
    }

    /**
     * Wraps the checked exception from the server call into an AssertionError so it fits a
     * BooleanSupplier. A missing or non-true partnerReady counts as false.
     */
    private static boolean ready(String partner) {
        try {
            return Boolean.TRUE.equals(status(partner).get("partnerReady"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
