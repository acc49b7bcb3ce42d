/*
 * Runs the single weather screen and the two-phone weather-sharing flow built around it. onCreate
 * builds the whole view tree in code, then starts a weather load through WeatherRepository and an
 * anonymous Firebase sign-in. Weather callbacks store the result in the weather field, and
 * bindWeather writes it into views that it finds by position and by tag. Sharing goes through
 * Firebase callable functions, whose replies set the paired and partnerReady flags; those flags
 * decide whether a tap sends weather or offers pairing. A shared busy flag blocks overlapping
 * calls, and a main-looper Handler polls pair status after an invite code is created.
 */
package com.solvetix.between;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two must agree.
     */
    private static final int REQUEST_NOTIFICATIONS = 72;
    /**
     * Set to true when the system permission dialog is launched, so showPairManagementDialog can
     * tell a first request apart from a repeat request that the system will no longer show.
     */
    private static final String PREF_NOTIFICATION_REQUESTED = "notification_requested";
    /**
     * Written the first time showEnableNotificationsPrompt runs, so that prompt appears at most
     * once for this preferences file.
     */
    private static final String PREF_NOTIFICATION_PROMPT = "notification_prompt_seen";
    /**
     * Coordinates are stored as floats after a city search; refreshWeather reads them back and
     * falls back to fixed defaults when none are saved.
     */
    private static final String PREF_LAT = "latitude";
    private static final String PREF_LON = "longitude";
    private static final String PREF_CITY = "city";
    /**
     * Palette shared by the label helper and the layout code; line is the divider colour used by
     * bindDays.
     */
    private final int ink = Color.rgb(44, 62, 73);
    private final int muted = Color.rgb(121, 139, 148);
    private final int blue = Color.rgb(56, 109, 141);
    private final int line = Color.rgb(230, 237, 240);
    /**
     * Root vertical container for every section; bindWeather reads children of it by index, so it
     * is null until buildPage runs and is replaced on each rebuild.
     */
    private LinearLayout page;
    /**
     * Kept as fields because asynchronous callbacks update these views; each buildPage call points
     * them at new instances.
     */
    private TextView shareButton;
    private TextView updatedView;
    private TextView errorView;
    /**
     * Latest successful weather load, null until the first one arrives; sendWeather and
     * showSendConfirmation refuse to send while it is null.
     */
    private WeatherData weather;
    /**
     * True while a callable call started here is pending; onSharePressed, createInvite and
     * sendWeather return early when it is set, and each completion listener clears it.
     */
    private boolean busy;
    /**
     * Cached from the last getPairStatus reply, or set locally after a successful join or leave.
     */
    private boolean paired;
    private boolean partnerReady;
    /**
     * True after createInvite succeeds; it gates pairStatusPoll and its restart in onResume, and
     * checkPairStatus clears it once the pair is seen.
     */
    private boolean inviteWaitingForPartner;
    /**
     * Polls run since the last schedulePairCheck; the count is not reset by pause and resume, so
     * the limit spans the whole wait.
     */
    private int inviteCheckCount;
    /**
     * Shown in the header and sent in the weather ping; onCreate overwrites it from preferences.
     */
    private String city = "上海";

    /**
     * Bound to the main looper, so the poll runs on the same thread as the view code that reads
     * the same fields.
     */
    private final Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 12 s. With the cap of 75 runs, the wait lasts at most 75 × 12 s =
     * 900 s, or 15 minutes, after which polling stops silently.
     */
    private final Runnable pairStatusPoll = new Runnable() {
        @Override public void run() {
            if (paired || !inviteWaitingForPartner || inviteCheckCount >= 75) return;
            inviteCheckCount++;
            checkPairStatus();
            // Rescheduled without waiting for the asynchronous check; the next run tests paired
            // again before doing anything.
            statusHandler.postDelayed(this, 12000);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both bars get the page background colour, and the light flags below switch the system
        // icons to dark so they stay visible.
        getWindow().setStatusBarColor(Color.rgb(244, 248, 251));
        getWindow().setNavigationBarColor(Color.rgb(244, 248, 251));
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26, so it is added conditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // The channel is created up front so that notificationsAllowed can read its importance and
        // incoming pings have a channel.
        WeatherMessagingService.ensureNotificationChannel(this);
        // The city has to be read before buildPage, because the header label is created from the
        // city field.
        city = getPreferences(MODE_PRIVATE).getString(PREF_CITY, "上海");
        FirebaseBridge.initialize(this);
        // buildPage must run before refreshWeather, which writes updatedView directly and would
        // fail while that field is null.
        buildPage();
        refreshWeather();
        // Sign-in comes last; its success path checks pair status, and that check may update the
        // share button that buildPage created.
        beginAnonymousSignIn();
    }

    @Override protected void onResume() {
        super.onResume();
        // Registration is retried on every resume while paired, for example after notifications
        // were enabled in system settings.
        if (page != null && paired) maybeRegisterDevice();
        // A pause without a stop leaves the poll queued; removing it first keeps one chain.
        statusHandler.removeCallbacks(pairStatusPoll);
        // Polling restarts only if an invite is still waiting, and the count keeps its value, so
        // the 15-minute limit is not extended.
        if (inviteWaitingForPartner && !paired) statusHandler.postDelayed(pairStatusPoll, 12000);
    }

    @Override protected void onStop() {
        // Stops polling while the screen is not visible; onResume decides whether to restart it.
        statusHandler.removeCallbacks(pairStatusPoll);
        super.onStop();
    }

    /**
     * Rebuilds the entire screen and replaces the content view; it runs again after a city search.
     * bindWeather depends on this child order: header first, its title stack holding the city
     * label at index 1, and a hero FrameLayout with SkyCanvas at index 0 and details at index 1.
     * Inside details, the temperature row is at index 1, the description at 2 and the stats row at
     * 3.
     */
    private void buildPage() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(9), dp(20), dp(30));
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(scroll);

        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleStack = column();
        TextView eyebrow = label("今天的天色", 11, muted, false);
        eyebrow.setLetterSpacing(.08f);
        TextView location = label(city, 28, ink, true);
        titleStack.addView(eyebrow);
        titleStack.addView(location);
        // Zero width with weight 1 makes the title take all leftover space, which pushes the share
        // action to the right edge.
        header.addView(titleStack, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        shareButton = label("↗  分享天气", 13, blue, true);
        shareButton.setGravity(Gravity.CENTER);
        shareButton.setPadding(dp(13), dp(12), dp(13), dp(12));
        shareButton.setBackground(shape(Color.WHITE, dp(20), Color.rgb(224, 234, 239), 1));
        shareButton.setContentDescription("分享当前天气给已配对的人");
        shareButton.setOnClickListener(v -> onSharePressed());
        // A long press manages an existing pair or offers pairing; a plain tap goes through
        // onSharePressed, which asks the server first.
        shareButton.setOnLongClickListener(v -> {
            if (paired) showPairManagementDialog();
            else showPairChoices();
            return true;
        });
        LinearLayout shareAction = column();
        shareAction.setGravity(Gravity.CENTER_HORIZONTAL);
        shareAction.addView(shareButton);
        TextView manageHint = label("长按管理", 9, muted, false);
        manageHint.setPadding(0, dp(5), 0, 0);
        shareAction.addView(manageHint);
        // The same long-press handler sits on the wrapper, so pressing the hint text below the
        // button also opens management.
        shareAction.setOnLongClickListener(v -> {
            if (paired) showPairManagementDialog();
            else showPairChoices();
            return true;
        });
        header.addView(shareAction);
        page.addView(header, params(MATCH_PARENT, WRAP_CONTENT));

        page.addView(space(18));
        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(shape(Color.WHITE, dp(28), 0, 0));
        // Clips children to the rounded background, so SkyCanvas drawing follows the 28dp corners.
        hero.setClipToOutline(true);
        SkyCanvas sky = new SkyCanvas(this);
        hero.addView(sky, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout details = column();
        details.setPadding(dp(23), dp(21), dp(23), dp(19));
        TextView now = label("LIVE  /  本地天气", 10, Color.rgb(88, 115, 119), true);
        now.setLetterSpacing(.12f);
        details.addView(now);
        LinearLayout mainTemperature = row();
        mainTemperature.setGravity(Gravity.TOP);
        TextView temperature = label("--", 75, ink, false);
        temperature.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        TextView degree = label("°", 38, ink, false);
        degree.setPadding(dp(4), dp(9), 0, 0);
        mainTemperature.addView(temperature);
        mainTemperature.addView(degree);
        // These tags are set, but bindWeather reaches these views by child index; only skyCanvas,
        // hourly and days are looked up by tag.
        mainTemperature.setTag("temperature");
        details.addView(mainTemperature, params(WRAP_CONTENT, WRAP_CONTENT));
        TextView description = label("正在读取天空…", 19, ink, true);
        details.addView(description);
        description.setTag("description");
        LinearLayout stats = row();
        stats.setPadding(0, dp(17), 0, 0);
        TextView feels = label("体感  --°", 11, ink, false);
        TextView humidity = label("湿度  --%", 11, ink, false);
        TextView wind = label("风速  -- km/h", 11, ink, false);
        feels.setTag("feels");
        humidity.setTag("humidity");
        wind.setTag("wind");
        stats.addView(feels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        stats.addView(humidity, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        stats.addView(wind, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.15f));
        details.addView(stats);
        hero.addView(details);
        sky.setTag("skyCanvas");
        page.addView(hero, params(MATCH_PARENT, dp(258)));

        LinearLayout locationMeta = row();
        locationMeta.setGravity(Gravity.CENTER_VERTICAL);
        TextView source = label("◉   天气预报", 11, muted, false);
        locationMeta.addView(source, new LinearLayout.LayoutParams(0, dp(42), 1));
        updatedView = label("正在更新", 11, muted, false);
        updatedView.setContentDescription("轻触刷新天气");
        updatedView.setPadding(dp(6), dp(9), dp(4), dp(9));
        // Tapping the status text reloads weather from the saved coordinates.
        updatedView.setOnClickListener(v -> refreshWeather());
        locationMeta.addView(updatedView);
        page.addView(locationMeta);

        // Stays hidden until showWeatherError shows it; a successful bind hides it again.
        errorView = label("", 12, Color.rgb(168, 87, 62), false);
        errorView.setVisibility(View.GONE);
        errorView.setPadding(dp(4), 0, dp(4), dp(5));
        page.addView(errorView);

        addSectionHeading("接下来", "未来 6 小时");
        LinearLayout hourly = row();
        hourly.setPadding(dp(4), 0, dp(4), 0);
        hourly.setTag("hourly");
        HorizontalScrollView hourlyScroll = new HorizontalScrollView(this);
        hourlyScroll.setHorizontalScrollBarEnabled(false);
        hourlyScroll.addView(hourly, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        page.addView(hourlyScroll, params(MATCH_PARENT, dp(126)));

        addSectionHeading("五日预报", "周内天气");
        LinearLayout days = column();
        days.setTag("days");
        days.setBackground(shape(Color.WHITE, dp(22), 0, 0));
        days.setPadding(dp(17), dp(4), dp(17), dp(4));
        page.addView(days, params(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout footer = row();
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(3), dp(17), dp(3), 0);
        TextView cityButton = label("⌖  更换城市", 12, blue, true);
        cityButton.setPadding(dp(10), dp(10), dp(10), dp(10));
        cityButton.setOnClickListener(v -> showCityDialog());
        footer.addView(cityButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView about = label("Open-Meteo 数据 · 本地时间", 10, muted, false);
        footer.addView(about);
        page.addView(footer);
        // Fills the new tree with data that was already loaded, as after a city search; when
        // weather is still null, the posted block returns without changes.
        bindWeather(weather);
    }

    /**
     * Appends to page, so the order of calls sets the position of each heading.
     */
    private void addSectionHeading(String title, String detail) {
        LinearLayout heading = row();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(2), dp(19), dp(2), dp(7));
        TextView left = label(title, 16, ink, true);
        heading.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        heading.addView(label(detail, 11, muted, false));
        page.addView(heading);
    }

    /**
     * Checks that no call is pending, that Firebase is configured and that a user is signed in,
     * then asks the server for fresh pair status instead of trusting the cached flag.
     */
    private void onSharePressed() {
        if (busy) return;
        FirebaseFunctions functions = FirebaseBridge.functions(this);
        if (functions == null) {
            new AlertDialog.Builder(this)
                    .setTitle("分享天气尚未设置")
                    .setMessage("天气预报可以直接使用。要让两台手机互相发送提醒，需要先配置 Firebase 项目、匿名登录和 Cloud Functions，然后重新构建安装应用。工程里的 README 有设置步骤。")
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        if (!isSignedIn()) {
            beginAnonymousSignIn();
            // Sign-in is asynchronous, so this tap cannot continue; the user has to tap again once
            // a user exists.
            Toast.makeText(this, "正在连接，请再点一次分享天气。", Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        shareButton.setAlpha(.65f);
        FirebaseBridge.functions(this).getHttpsCallable("getPairStatus").call().addOnCompleteListener(task -> {
            busy = false;
            shareButton.setAlpha(1f);
            if (!task.isSuccessful()) { showServiceError(task.getException()); return; }
            // A reply that is not a map is read as empty, so both flags become false and the
            // pairing choices open.
            Map<?, ?> data = task.getResult().getData() instanceof Map<?, ?> reply ? reply : Collections.emptyMap();
            paired = Boolean.TRUE.equals(data.get("paired"));
            partnerReady = Boolean.TRUE.equals(data.get("partnerReady"));
            // When paired, the weather is sent at once, with no confirmation dialog on this path.
            if (paired) sendWeather(); else showPairChoices();
        });
    }

    private boolean isSignedIn() {
        FirebaseApp app = FirebaseBridge.initialize(this);
        // Signed in means Firebase initialized and a current user exists, anonymous or not.
        return app != null && FirebaseAuth.getInstance(app).getCurrentUser() != null;
    }

    private void beginAnonymousSignIn() {
        FirebaseApp app = FirebaseBridge.initialize(this);
        if (app == null) return;
        FirebaseAuth auth = FirebaseAuth.getInstance(app);
        // The existing user is reused. maybeRegisterDevice returns at once while the cached paired
        // is still false, so registration really happens in checkPairStatus's listener once the
        // reply sets paired.
        if (auth.getCurrentUser() != null) { checkPairStatus(); maybeRegisterDevice(); return; }
        auth.signInAnonymously()
                .addOnSuccessListener(result -> { checkPairStatus(); maybeRegisterDevice(); })
                .addOnFailureListener(error -> Toast.makeText(this, "连接服务失败，请稍后再试。", Toast.LENGTH_LONG).show());
    }

    /**
     * Runs silently: there is only a success listener, so failures leave the flags and UI as they
     * were, and a reply that is not a map is ignored the same way.
     */
    private void checkPairStatus() {
        FirebaseFunctions functions = FirebaseBridge.functions(this);
        if (functions == null || !isSignedIn()) return;
        functions.getHttpsCallable("getPairStatus").call().addOnSuccessListener(result -> {
            if (!(result.getData() instanceof Map<?, ?> data)) return;
            paired = Boolean.TRUE.equals(data.get("paired"));
            partnerReady = Boolean.TRUE.equals(data.get("partnerReady"));
            if (shareButton != null) {
                shareButton.setText("↗  分享天气");
                // The accessibility description reflects whether sending is ready: paired and the
                // partner ready, or otherwise a general sharing and management hint.
                shareButton.setContentDescription(paired && partnerReady ? "给已配对的人发送天气" : "分享天气，管理配对");
            }
            // The partner has joined the invite, so polling stops and the notification prompt is
            // offered.
            if (paired && inviteWaitingForPartner) {
                inviteWaitingForPartner = false;
                statusHandler.removeCallbacks(pairStatusPoll);
                showEnableNotificationsPrompt();
            }
            // This does not show a second dialog right after the one above, because
            // showEnableNotificationsPrompt writes the seen flag with apply(), which updates the
            // in-memory preferences immediately.
            if (paired && !getPreferences(MODE_PRIVATE).getBoolean(PREF_NOTIFICATION_PROMPT, false)) showEnableNotificationsPrompt();
            if (paired) maybeRegisterDevice();
        });
    }

    private void showPairChoices() {
        // Without Firebase a long press gets the same not-set-up dialog as a tap.
        if (FirebaseBridge.functions(this) == null) { onSharePressed(); return; }
        String[] choices = new String[]{"生成邀请码", "输入对方的邀请码"};
        new AlertDialog.Builder(this)
                .setTitle("连接一个人的天气")
                .setMessage("两个人都安装晴间后，用一次性邀请码配对。验证码仅用于连接，不会展示城市位置以外的个人资料。")
                .setItems(choices, (dialog, which) -> {
                    // Index 0 is the first item, which generates an invite; any other index opens
                    // the join dialog.
                    if (which == 0) createInvite(); else showJoinDialog();
                })
                .setNegativeButton("暂不", null)
                .show();
    }

    /**
     * Asks the server for an invite code; a reply that is not a map, or that has no string code,
     * is reported with the generic service error.
     */
    private void createInvite() {
        if (busy) return;
        busy = true;
        FirebaseBridge.functions(this).getHttpsCallable("createInvite").call().addOnCompleteListener(task -> {
            busy = false;
            if (!task.isSuccessful()) { showServiceError(task.getException()); return; }
            if (!(task.getResult().getData() instanceof Map<?, ?> reply)) { showServiceError(null); return; }
            if (!(reply.get("code") instanceof String code)) { showServiceError(null); return; }
            inviteWaitingForPartner = true;
            // Polling starts before the dialog opens, so the pairing is noticed even if the user
            // closes the dialog straight away.
            schedulePairCheck();
            EditText display = new EditText(this);
            display.setText(code);
            display.setTextIsSelectable(true);
            display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            display.setGravity(Gravity.CENTER);
            display.setTypeface(Typeface.DEFAULT_BOLD);
            display.setLetterSpacing(.12f);
            display.setPadding(dp(8), dp(12), dp(8), dp(12));
            new AlertDialog.Builder(this)
                    .setTitle("把一次性码发给对方")
                    .setMessage("对方在 15 分钟内输入此码即可完成配对。两部手机都需要已安装晴间。")
                    .setView(display)
                    .setPositiveButton("复制邀请码", (d, w) -> {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("晴间邀请码", code));
                        Toast.makeText(this, "邀请码已复制", Toast.LENGTH_SHORT).show();
                    })
                    .setNeutralButton("完成配对后检查", (d, w) -> checkPairStatus())
                    .setNegativeButton("关闭", null)
                    .show();
        });
    }

    private void showJoinDialog() {
        EditText code = new EditText(this);
        code.setSingleLine(true);
        // The caps flag only shapes the keyboard; typed lowercase still gets through, and
        // joinInvite normalizes it.
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setLetterSpacing(.12f);
        code.setHint("10 位邀请码");
        new AlertDialog.Builder(this)
                .setTitle("输入对方的邀请码")
                .setMessage("邀请码 15 分钟后失效，只能使用一次。")
                .setView(code)
                .setPositiveButton("连接", (dialog, which) -> joinInvite(code.getText().toString()))
                .setNegativeButton("取消", null)
                .show();
    }

    private void joinInvite(String inviteCode) {
        busy = true;
        Map<String, Object> payload = new HashMap<>();
        // The code is trimmed and uppercased with the root locale, so " ab12cd " is sent as
        // "AB12CD" whatever the device language.
        payload.put("code", inviteCode.trim().toUpperCase(Locale.ROOT));
        FirebaseBridge.functions(this).getHttpsCallable("joinInvite").call(payload).addOnCompleteListener(task -> {
            busy = false;
            if (!task.isSuccessful()) { showServiceError(task.getException()); return; }
            // Success is trusted locally without asking the server again; partnerReady stays false
            // until the next getPairStatus reply.
            paired = true;
            partnerReady = false;
            showEnableNotificationsPrompt();
        });
    }

    private void showSendConfirmation() {
        if (weather == null) { Toast.makeText(this, "天气正在更新，请稍等。", Toast.LENGTH_SHORT).show(); return; }
        // Builds a one-line preview; a temperature of 21.6 is rounded to 22, giving city, then
        // "22°", then the description.
        String preview = city + " · " + Math.round(weather.temperature) + "° · " + WeatherData.describe(weather.weatherCode);
        String readiness = partnerReady ? "对方的通知已准备好。" : "如果对方还没打开通知权限，可以让对方点开晴间并启用通知。";
        new AlertDialog.Builder(this)
                .setTitle("把这份天气发给对方？")
                .setMessage(preview + "\n\n" + readiness)
                .setPositiveButton("发送天气提醒", (d, w) -> sendWeather())
                .setNegativeButton("取消", null)
                .setNeutralButton("管理配对", (d, w) -> showPairManagementDialog())
                .show();
    }

    private void showPairManagementDialog() {
        // Both the message and the positive button label are chosen from the permission state at
        // the moment the dialog opens.
        String notificationStatus = notificationsAllowed()
                ? "已允许接收通知。想随时关闭提醒，可在系统设置里调整。"
                : "当前设备没有通知权限。允许后，才会收到对方主动发来的天气提醒。";
        new AlertDialog.Builder(this)
                .setTitle("两人天气连接")
                .setMessage(notificationStatus)
                .setPositiveButton(notificationsAllowed() ? "查看系统通知设置" : "开启接收通知", (d, w) -> {
                    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                    boolean requestedBefore = preferences.getBoolean(PREF_NOTIFICATION_REQUESTED, false);
                    // If notifications are already allowed, the user is sent to settings. The same
                    // happens on Android 13+ when the permission was requested before and the
                    // system no longer shows a rationale: the request dialog would not appear
                    // again, so asking again would do nothing visible.
                    if (notificationsAllowed() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && requestedBefore && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
                        openNotificationSettings();
                    } else {
                        requestNotifications();
                    }
                })
                .setNeutralButton("解除配对", (d, w) -> confirmLeavePairing())
                .setNegativeButton("关闭", null)
                .show();
    }

    private void openNotificationSettings() {
        Intent intent;
        // API 26+ has a per-app notification settings screen; older versions fall back to the app
        // details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }

    /**
     * Sends the city, the rounded temperature and the description as strings; for example 18.4
     * becomes "18°".
     */
    private void sendWeather() {
        if (busy) return;
        FirebaseFunctions functions = FirebaseBridge.functions(this);
        if (!isSignedIn() || functions == null) { Toast.makeText(this, "网络连接尚未就绪。", Toast.LENGTH_SHORT).show(); return; }
        if (weather == null) { Toast.makeText(this, "天气正在更新，请稍等。", Toast.LENGTH_SHORT).show(); return; }
        busy = true;
        shareButton.setAlpha(.5f);
        Map<String, Object> data = new HashMap<>();
        data.put("city", city);
        data.put("temperature", Math.round(weather.temperature) + "°");
        data.put("description", WeatherData.describe(weather.weatherCode));
        functions.getHttpsCallable("sendWeatherPing").call(data).addOnCompleteListener(task -> {
            // The busy flag and button opacity are restored before the outcome is checked, so a
            // failure does not leave the button dimmed.
            busy = false; shareButton.setAlpha(1f);
            if (!task.isSuccessful()) { showServiceError(task.getException()); return; }
            Toast.makeText(this, "天气提醒已送出", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * The local flags are cleared only after the server confirms the leave; a failed call leaves
     * the pair state as it was.
     */
    private void confirmLeavePairing() {
        new AlertDialog.Builder(this)
                .setTitle("解除配對？")
                .setMessage("解除後，你們都需要重新使用邀請碼配對。")
                .setPositiveButton("解除配對", (d, w) -> FirebaseBridge.functions(this).getHttpsCallable("leavePairing").call().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) { showServiceError(task.getException()); return; }
                    paired = false; partnerReady = false; Toast.makeText(this, "已解除配對", Toast.LENGTH_SHORT).show();
                }))
                .setNegativeButton("保留", null)
                .show();
    }

    private void showEnableNotificationsPrompt() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences.getBoolean(PREF_NOTIFICATION_PROMPT, false)) return;
        // The seen flag is written before the permission check, so even when notifications are
        // already allowed the prompt counts as shown and is never offered again.
        preferences.edit().putBoolean(PREF_NOTIFICATION_PROMPT, true).apply();
        if (notificationsAllowed()) { maybeRegisterDevice(); return; }
        new AlertDialog.Builder(this)
                .setTitle("已连接到对方")
                .setMessage("开启通知权限后，点右上角分享天气就能把当前城市和天气发给对方。你也可以稍后再开启。")
                .setPositiveButton("开启通知", (d, w) -> requestNotifications())
                .setNegativeButton("稍后", null)
                .show();
    }

    /**
     * Only Android 13+ needs the runtime permission; on older versions, or when it is already
     * granted, the device registers straight away.
     */
    private void requestNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_NOTIFICATION_REQUESTED, true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        } else maybeRegisterDevice();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array, as when the request is interrupted, falls into the denial branch
        // and shows the settings hint.
        if (requestCode == REQUEST_NOTIFICATIONS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            maybeRegisterDevice();
            Toast.makeText(this, "通知已开启", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_NOTIFICATIONS) {
            Toast.makeText(this, "如需接收天气提醒，请在系统设置中允许晴间发送通知。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers only while paired and only with Firebase configured; it signs in anonymously if
     * needed, then passes the messaging token to FirebaseBridge.registerDevice. Failures to sign
     * in or to get the token are ignored.
     */
    private void maybeRegisterDevice() {
        if (!paired) return;
        FirebaseApp app = FirebaseBridge.initialize(this);
        if (app == null) return;
        FirebaseAuth auth = FirebaseAuth.getInstance(app);
        Runnable requestToken = () -> FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> FirebaseBridge.registerDevice(this, token));
        if (auth.getCurrentUser() != null) requestToken.run();
        else auth.signInAnonymously().addOnSuccessListener(result -> requestToken.run());
    }

    /**
     * Checks three layers in turn: the runtime permission on 13+, the app-wide notification
     * switch, and on 26+ the importance of the weather channel. A missing channel counts as not
     * allowed.
     */
    private boolean notificationsAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notifications == null || !notifications.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = notifications.getNotificationChannel(WeatherMessagingService.CHANNEL_ID);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private void showServiceError(Exception error) {
        String message = "服务暂时不可用，请稍后再试。";
        // Task results rethrow failures wrapped in RuntimeExecutionException, so the inner
        // exception is unwrapped to reach a FirebaseFunctionsException.
        Throwable cause = error instanceof RuntimeExecutionException && error.getCause() instanceof Exception
                ? error.getCause() : error;
        if (cause instanceof FirebaseFunctionsException) {
            String detail = cause.getMessage();
            // A server-supplied message is shown as is when it is not blank. Other errors whose
            // message contains "network" get the network text, and everything else, including a
            // null error, keeps the generic text.
            if (detail != null && !detail.isBlank()) message = detail;
        } else if (cause != null && cause.getMessage() != null && cause.getMessage().contains("network")) {
            message = "网络连接失败，请检查后重试。";
        }
        new AlertDialog.Builder(this)
                .setTitle("暂时无法完成")
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .show();
    }

    private void showCityDialog() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("输入城市，例如：杭州");
        input.setText(city);
        input.setSelection(input.length());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("查看其他城市")
                .setMessage("使用 Open-Meteo 搜索城市并加载天气。")
                .setView(input)
                .setPositiveButton("查看天气", null)
                .setNegativeButton("取消", null)
                .create();
        // Replace the default click handler so an empty query keeps the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Trimming makes an input of only spaces count as empty, so it keeps the dialog open
            // with a field error.
            String query = input.getText().toString().trim();
            if (query.isEmpty()) { input.setError("请输入城市名称"); return; }
            hideKeyboard(input);
            dialog.dismiss();
            errorView.setVisibility(View.GONE);
            updatedView.setText("正在搜索城市…");
            WeatherRepository.searchCity(query, new WeatherRepository.Callback() {
                @Override public void onSuccess(WeatherData data) {
                    // The search result is stored before buildPage, so the rebuilt page shows it
                    // at once through bindWeather(weather). A second load at the found coordinates
                    // then follows through the normal weather callback.
                    weather = data;
                    city = data.city;
                    getPreferences(MODE_PRIVATE).edit()
                            .putString(PREF_CITY, city)
                            .putFloat(PREF_LAT, (float) data.latitude)
                            .putFloat(PREF_LON, (float) data.longitude)
                            .apply();
                    buildPage();
                    refreshWeatherAt(data.latitude, data.longitude);
                }
                @Override public void onError(String message) { showWeatherError(message); }
            });
        }));
        dialog.show();
    }

    private void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden before dismissing, while the input still has a window token.
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void refreshWeather() {
        // updatedView must already exist, which is why onCreate builds the page before the first
        // refresh.
        updatedView.setText("正在更新");
        // The fallback coordinates apply only until a city search saves new ones, and go together
        // with the default city name.
        double lat = getPreferences(MODE_PRIVATE).getFloat(PREF_LAT, 31.2304f);
        double lon = getPreferences(MODE_PRIVATE).getFloat(PREF_LON, 121.4737f);
        WeatherRepository.load(city, lat, lon, weatherCallback());
    }

    private void refreshWeatherAt(double latitude, double longitude) {
        // Uses the given coordinates directly instead of reading preferences, right after a search
        // has saved them.
        WeatherRepository.load(city, latitude, longitude, weatherCallback());
    }

    /**
     * Shared by both refresh paths: success stores the data and binds it, failure shows the
     * message in errorView.
     */
    private WeatherRepository.Callback weatherCallback() {
        return new WeatherRepository.Callback() {
            @Override public void onSuccess(WeatherData data) {
                weather = data;
                bindWeather(data);
            }
            @Override public void onError(String message) { showWeatherError(message); }
        };
    }

    private void showWeatherError(String message) {
        // Does nothing before buildPage has created errorView.
        if (errorView != null) { errorView.setText(message); errorView.setVisibility(View.VISIBLE); updatedView.setText("更新失败"); }
    }

    private void bindWeather(final WeatherData data) {
        // Before buildPage, nothing is posted; the null-data check sits inside the posted block,
        // after the rebuild.
        if (page == null) return;
        // The work is posted to the page's UI queue, so the views are touched on the UI thread
        // after any rebuild already queued.
        page.post(() -> {
            if (data == null || page == null) return;
            if (shareButton != null && page.getChildCount() > 1) {
                LinearLayout header = (LinearLayout) page.getChildAt(0);
                // Reaches the city label by position: header is child 0 of page, its title stack
                // is child 0, and the label is child 1 of that stack.
                TextView location = (TextView) ((LinearLayout) header.getChildAt(0)).getChildAt(1);
                location.setText(data.city);
            }
            FrameLayout hero = null;
            for (int i = 0; i < page.getChildCount(); i++) {
                View child = page.getChildAt(i);
                // The hero is the first FrameLayout whose first child is a SkyCanvas; if no such
                // frame exists, the whole hero block is skipped.
                if (child instanceof FrameLayout frame && frame.getChildAt(0) instanceof SkyCanvas) { hero = frame; break; }
            }
            if (hero != null) {
            View sky = hero.findViewWithTag("skyCanvas");
            if (sky instanceof SkyCanvas skyCanvas) skyCanvas.setWeatherCode(data.weatherCode);
            // These casts depend on the child order set in buildPage; reordering the details
            // children would break them.
            LinearLayout details = (LinearLayout) hero.getChildAt(1);
            LinearLayout temperatureLine = (LinearLayout) details.getChildAt(1);
            TextView temperature = (TextView) temperatureLine.getChildAt(0);
            // Rounds half up: 23.5 is shown as 24 and -0.4 as 0.
            temperature.setText(String.valueOf(Math.round(data.temperature)));
            ((TextView) details.getChildAt(2)).setText(WeatherData.describe(data.weatherCode));
            LinearLayout stats = (LinearLayout) details.getChildAt(3);
            ((TextView) stats.getChildAt(0)).setText(getString(R.string.weather_feels_like, Math.round(data.feelsLike)));
            ((TextView) stats.getChildAt(1)).setText(getString(R.string.weather_humidity, data.humidity));
            ((TextView) stats.getChildAt(2)).setText(getString(R.string.weather_wind_speed, Math.round(data.windSpeed)));
            }
            // findViewWithTag also searches descendants, so the row inside the horizontal scroll
            // view is found.
            LinearLayout hourly = page.findViewWithTag("hourly");
            if (hourly != null) bindHourly(hourly, data);
            LinearLayout days = page.findViewWithTag("days");
            if (days != null) bindDays(days, data);
            if (errorView != null) errorView.setVisibility(View.GONE);
            if (updatedView != null) updatedView.setText("刚刚更新");
        });
    }

    /**
     * Clears the row and adds one column per hour. The first column is labelled as now and
     * highlighted, and a zero precipitation chance leaves the rain text blank.
     */
    private void bindHourly(LinearLayout container, WeatherData data) {
        container.removeAllViews();
        for (int i = 0; i < data.hours.size(); i++) {
            WeatherData.Hour hour = data.hours.get(i);
            LinearLayout item = column();
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(dp(13), dp(6), dp(13), dp(5));
            TextView time = label(i == 0 ? "现在" : hour.label, 11, i == 0 ? blue : muted, i == 0);
            item.addView(time);
            WeatherSymbol symbol = new WeatherSymbol(this, hour.code);
            item.addView(symbol, params(dp(39), dp(39)));
            TextView temp = label(hour.temperature + "°", 13, ink, true);
            item.addView(temp);
            TextView rain = label(hour.precipitationChance > 0 ? hour.precipitationChance + "%" : "", 10, blue, false);
            item.addView(rain);
            container.addView(item);
        }
    }

    /**
     * Rebuilds one row per day, with dividers only between rows: 5 days give 5 rows and 4
     * dividers, so 9 children in total.
     */
    private void bindDays(LinearLayout container, WeatherData data) {
        container.removeAllViews();
        for (int i = 0; i < data.days.size(); i++) {
            WeatherData.Day day = data.days.get(i);
            LinearLayout item = row();
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(2), dp(10), dp(2), dp(10));
            TextView name = label(day.label, 13, ink, i == 0);
            item.addView(name, new LinearLayout.LayoutParams(dp(52), WRAP_CONTENT));
            WeatherSymbol symbol = new WeatherSymbol(this, day.code);
            item.addView(symbol, new LinearLayout.LayoutParams(dp(38), dp(32)));
            TextView condition = label(WeatherData.describe(day.code), 12, muted, false);
            item.addView(condition, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Shows the high before the low, separated by fixed spaces rather than aligned
            // columns.
            TextView range = label(day.high + "°     " + day.low + "°", 13, ink, true);
            item.addView(range);
            container.addView(item);
            if (i < data.days.size() - 1) {
                View divider = new View(this); divider.setBackgroundColor(line);
                LinearLayout.LayoutParams p = params(MATCH_PARENT, dp(1)); p.setMargins(dp(2), 0, dp(2), 0);
                container.addView(divider, p);
            }
        }
    }

    /**
     * Creates every text view with the size in sp and either a medium or regular sans-serif face;
     * font padding is turned off so the spacing set by the layout is exact.
     */
    private TextView label(String value, int sp, int color, boolean medium) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        text.setIncludeFontPadding(false);
        return text;
    }

    private LinearLayout row() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.HORIZONTAL); return item; }
    private LinearLayout column() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); return item; }
    private LinearLayout.LayoutParams params(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    /**
     * The spacer is 1px wide and the given dp height, used for vertical gaps in the page column.
     */
    private View space(int height) { View view = new View(this); view.setLayoutParams(params(1, dp(height))); return view; }
    /**
     * Rounds to the nearest pixel: 9dp at a density of 2.75 gives 24.75 + 0.5 = 25.25, which
     * becomes 25.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }

    /**
     * The radius is passed in pixels, since callers already convert it with dp(), while the stroke
     * width is converted here; a strokeDp of 0 means no border.
     */
    private GradientDrawable shape(int color, int radius, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(radius);
        if (strokeDp > 0) drawable.setStroke(dp(strokeDp), stroke);
        return drawable;
    }

    /**
     * Resets the count and removes any queued run before posting, so a second invite starts a
     * fresh 15-minute window and only one chain of polls exists.
     */
    private void schedulePairCheck() {
        inviteCheckCount = 0;
        statusHandler.removeCallbacks(pairStatusPoll);
        statusHandler.postDelayed(pairStatusPoll, 12_000);
    }
}
