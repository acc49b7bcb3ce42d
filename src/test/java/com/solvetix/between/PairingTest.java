/*
 * Drives pairing through the share button, where a click opens the share flow and a long click
 * opens the management dialog. Each helper idles the main looper after its click, so dialogs and
 * callbacks have run before assertions read the latest AlertDialog. The other side of each pairing
 * is simulated by calling the server callables under a random uid. MessagingTest and
 * WeatherScreenTest reuse share, manage, press and title.
 */
package com.solvetix.between;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static com.solvetix.between.Launch.find;
import static com.solvetix.between.Launch.firebase;
import static com.solvetix.between.Launch.open;
import static com.solvetix.between.Launch.pairedPartner;
import static com.solvetix.between.Launch.status;
import static com.solvetix.between.Launch.uid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import functions.Callables;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Before
    public void setUp() {
        firebase(true);
    }

    @Test
    public void shareWithoutFirebaseSaysItIsNotSetUp() throws Exception {
        // Deletes the default app without starting a new one, so both a long click and a click are
        // expected to report sharing as not set up.
        firebase(false);
        MainActivity activity = open();
        manage(activity);
        assertEquals("分享天气尚未设置", title());
        share(activity);
        assertEquals("分享天气尚未设置", title());
    }

    @Test
    public void shareWhileNotPairedOffersTheTwoChoices() throws Exception {
        MainActivity activity = open();
        // open() alone is expected to sign this install in.
        assertNotNull(FirebaseAuth.getInstance(FirebaseApp.getInstance()).getCurrentUser());
        share(activity);
        assertEquals("连接一个人的天气", title());
        // The order matters: choose(0) makes an invite and choose(1) enters a code, and the tests
        // below rely on that.
        assertArrayEquals(new CharSequence[]{"生成邀请码", "输入对方的邀请码"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void anInviteIsCopiedAndThePairingSeenWithinTwelveSeconds() throws Exception {
        MainActivity activity = open();
        share(activity);
        choose(0);
        assertEquals("把一次性码发给对方", title());
        String code = ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        // The code is read from the dialog's EditText and must be exactly ten upper-case letters.
        // The assertion message carries the code seen.
        assertTrue(code, code.matches("[A-Z]{10}"));
        press(AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A pause without a stop keeps one poll chain, so 14 minutes later the wait is still polled.
        getInstrumentation().callActivityOnPause(activity);
        getInstrumentation().callActivityOnResume(activity);
        // Moving the looper clock runs every poll scheduled in those 14 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        Callables.call(UUID.randomUUID().toString(), "joinInvite", Map.of("code", code));
        // The assertions expect polls every 12 s. Fourteen minutes is 70 whole intervals, so the
        // join lands just after a poll, the 11 s mark still shows the code, and the poll at 12 s
        // shows the pairing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("把一次性码发给对方", title());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("已连接到对方", title());
        // Robolectric gives Duration.ZERO when nothing is scheduled, so no poll may remain once
        // paired.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void joiningTakesALooselyTypedCodeAndShowsARefusal() throws Exception {
        String partner = UUID.randomUUID().toString();
        // The partner's invite is made before open(), so the code already exists when it is typed.
        String code = (String) ((Map<?, ?>) Callables.call(partner, "createInvite", null)).get("code");
        MainActivity activity = open();
        // A well-formed code that matches no invite must produce the refusal dialog with its
        // message.
        join(activity, "ABCDEFGHIJ");
        assertEquals("暂时无法完成", title());
        assertEquals("邀请码不正确，请检查后重新输入。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Surrounding spaces and lower case are expected to be accepted, and the join must pair
        // both uids.
        join(activity, "  " + code.toLowerCase() + " ");
        assertEquals(true, status(partner).get("paired"));
        assertEquals(true, status(uid()).get("paired"));
        assertEquals("已连接到对方", title());
    }

    @Test
    public void leavingUnpairsBothSides() throws Exception {
        String partner = pairedPartner();
        MainActivity activity = open();
        shadowOf(Looper.getMainLooper()).idle();
        manage(activity);
        assertEquals("两人天气连接", title());
        // The neutral button leads to a confirmation, and confirming it must unpair both sides on
        // the server.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("解除配對？", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已解除配對", ShadowToast.getTextOfLatestToast());
        assertEquals(false, status(partner).get("paired"));
        assertEquals(false, status(uid()).get("paired"));
    }

    static void share(MainActivity activity) {
        // find returns null when no TextView has exactly this text, so a change to the button
        // label fails here with a NullPointerException.
        find(activity.getWindow().getDecorView(), "↗  分享天气").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void manage(MainActivity activity) {
        find(activity.getWindow().getDecorView(), "↗  分享天气").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void join(MainActivity activity, String typed) {
        share(activity);
        choose(1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(typed);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int button) {
        // Always acts on the most recent dialog, so a dialog opened by an earlier step must
        // already be the latest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CharSequence title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }
}
