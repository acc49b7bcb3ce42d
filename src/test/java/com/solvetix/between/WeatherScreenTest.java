/*
 * Checks the weather screen with Firebase off, reading everything from the flat list of texts in
 * draw order. Values are therefore found by their neighbours, such as the number after the LIVE
 * label or the description after "°". It covers the launch content, reloading by tapping the
 * update time, checking and keeping a changed city, an unknown city, and a refused forecast caused
 * by a stored latitude out of range.
 */
package com.solvetix.between;

import static com.solvetix.between.Launch.find;
import static com.solvetix.between.Launch.firebase;
import static com.solvetix.between.Launch.open;
import static com.solvetix.between.Launch.runUntil;
import static com.solvetix.between.Launch.shows;
import static com.solvetix.between.Launch.texts;
import static com.solvetix.between.PairingTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherScreenTest {

    @Before
    public void setUp() {
        // Removes the default Firebase app so that launching does not depend on sign-in or
        // pairing.
        firebase(false);
    }

    @Test
    public void launchShowsShanghaiNowTheNextHoursAndFiveDays() throws Exception {
        MainActivity activity = open();
        List<String> texts = texts(activity.getWindow().getDecorView());
        assertTrue(texts.contains("上海"));
        // The text right after the LIVE label must be the whole-number temperature, possibly
        // negative.
        assertTrue(texts.get(texts.indexOf("LIVE  /  本地天气") + 1).matches("-?\\d+"));
        assertNotEquals("正在读取天空…", texts.get(texts.indexOf("°") + 1));
        assertTrue(texts.stream().anyMatch(text -> text.matches("体感  -?\\d+°")));
        assertTrue(texts.stream().anyMatch(text -> text.matches("湿度  \\d+%")));
        assertTrue(texts.stream().anyMatch(text -> text.matches("风速  \\d+ km/h")));
        assertTrue(texts.contains("刚刚更新"));
        int now = texts.indexOf("现在");
        // Of the six loaded hours, five clock labels are expected between the 现在 label and the
        // five-day heading.
        assertEquals(5, texts.subList(now + 1, texts.indexOf("五日预报")).stream().filter(text -> text.matches("\\d\\d:00")).count());
        // Each of the five days shows two temperatures separated by five spaces.
        assertEquals(5, texts.stream().filter(text -> text.matches("-?\\d+°     -?\\d+°")).count());
        assertEquals("今天", texts.get(texts.indexOf("周内天气") + 1));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The notification channel must exist after launch even with Firebase off.
        assertNotNull(notifications.getNotificationChannel("weather_from_you"));
    }

    @Test
    public void tappingTheUpdateTimeReloads() throws Exception {
        MainActivity activity = open();
        find(activity.getWindow().getDecorView(), "刚刚更新").performClick();
        // Checked before the looper runs, so the reloading label must appear as soon as the click
        // is handled.
        assertTrue(shows(activity, "正在更新"));
        runUntil(() -> shows(activity, "刚刚更新"));
    }

    @Test
    public void changingTheCityChecksTheEntryAndKeepsTheCity() throws Exception {
        MainActivity activity = open();
        EditText input = openCityDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        input.setText("   ");
        press(AlertDialog.BUTTON_POSITIVE);
        // Pressing the positive button with a blank entry must leave the dialog open and set an
        // error on the field.
        assertTrue(dialog.isShowing());
        assertEquals("请输入城市名称", input.getError().toString());

        input.setText("杭州");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // The city is shown with its province, and the wait covers both the new name and the
        // finished load.
        runUntil(() -> shows(activity, "杭州 · 浙江省") && shows(activity, "刚刚更新"));

        // A second activity must start on the city chosen before, so the choice is stored rather
        // than held in the activity.
        MainActivity next = open();
        assertTrue(shows(next, "杭州 · 浙江省"));
    }

    @Test
    public void anUnknownCityShowsTheErrorLine() throws Exception {
        MainActivity activity = open();
        openCityDialog(activity).setText("不存在的城市");
        press(AlertDialog.BUTTON_POSITIVE);
        runUntil(() -> shows(activity, "没有找到这个城市，试试输入省市名称。"));
        // A failed lookup keeps the previous city on screen.
        assertTrue(shows(activity, "上海"));
    }

    @Test
    public void aRefusedForecastShowsTheFailure() throws Exception {
        // The preferences file name and key must match what the activity reads. 95 lies outside
        // the latitude range of -90 to 90, so the forecast is refused, and commit() writes the
        // value before open() starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putFloat("latitude", 95f).commit();
        MainActivity activity = open();
        assertTrue(shows(activity, "天气暂时无法更新，请检查网络后重试。"));
        assertTrue(shows(activity, "更新失败"));
    }

    private static EditText openCityDialog(MainActivity activity) {
        // Returns the city field, the custom view of the dialog this click opens.
        TextView button = find(activity.getWindow().getDecorView(), "⌖  更换城市");
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }
}
