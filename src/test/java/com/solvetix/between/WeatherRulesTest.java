/*
 * Checks weather rules outside the screen. Weather codes are tested at both ends of each range,
 * with neighbours in the gaps falling back to a default text. The private dayLabel helper is
 * reached through reflection. A real WeatherRepository.load is waited on with runUntil, and its
 * hours and days are checked for count and order.
 */
package com.solvetix.between;

import static com.solvetix.between.Launch.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

    @Test
    public void describeCoversEachRangeToItsEnds() {
        String[][] cases = {
                {"0", "晴"}, {"1", "晴间多云"}, {"2", "多云"}, {"3", "阴"}, {"45", "有雾"}, {"48", "有雾"},
                {"51", "零星小雨"}, {"57", "零星小雨"}, {"61", "下雨"}, {"67", "下雨"}, {"71", "下雪"}, {"77", "下雪"},
                {"80", "阵雨"}, {"82", "阵雨"}, {"85", "阵雪"}, {"86", "阵雪"}, {"95", "雷雨"}, {"99", "雷雨"},
                {"4", "天气不错"}, {"50", "天气不错"}, {"58", "天气不错"}, {"68", "天气不错"}, {"83", "天气不错"}, {"94", "天气不错"},
        };
        // The first argument is the assertion message, so a failure names the weather code that
        // broke.
        for (String[] c : cases) assertEquals(c[0], c[1], WeatherData.describe(Integer.parseInt(c[0])));
    }

    @Test
    public void dayLabelsNameTodayTheWeekdaysAndFallBack() throws Exception {
        // dayLabel is private and static, so it is opened by reflection and invoked with a null
        // receiver.
        Method dayLabel = WeatherRepository.class.getDeclaredMethod("dayLabel", String.class, int.class);
        dayLabel.setAccessible(true);
        // Index 0 is expected to give the today label whatever the date.
        assertEquals("今天", dayLabel.invoke(null, "2026-12-20", 0));
        String[] week = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        // For index 1, seven consecutive dates running Monday to Sunday must map to the seven
        // weekday names in order.
        for (int i = 0; i < 7; i++) assertEquals(week[i], dayLabel.invoke(null, "2026-12-" + (14 + i), 1));
        // A value that does not parse falls back to its text after the year part when long enough,
        // and to the generic forecast label otherwise.
        assertEquals("1x-05", dayLabel.invoke(null, "2026-1x-05", 2));
        assertEquals("预报", dayLabel.invoke(null, "soon", 2));
    }

    @Test
    public void loadKeepsSixHoursFromTheCurrentOneAndFiveDays() throws Exception {
        AtomicReference<WeatherData> loaded = new AtomicReference<>();
        WeatherRepository.load("上海", 31.2304, 121.4737, new WeatherRepository.Callback() {
            @Override public void onSuccess(WeatherData data) { loaded.set(data); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        runUntil(() -> loaded.get() != null);
        WeatherData data = loaded.get();
        assertEquals(6, data.hours.size());
        LocalTime first = LocalTime.parse(data.hours.get(0).label);
        // Minutes from the local time in Shanghai to the first hour, on a 24-hour dial: within the current hour.
        long ahead = Math.floorMod(Duration.between(LocalTime.now(ZoneOffset.ofHours(8)), first).toMinutes() + 720, 24 * 60) - 720;
        // The shift by 720 keeps a wrap across midnight small. With now 23:50 and first 00:00,
        // between gives -1430, and -1430 + 720 = -710, floorMod(-710, 1440) = 730, and 730 - 720 =
        // 10 minutes.
        assertTrue("first hour " + first, ahead > -60 && ahead <= 60);
        // LocalTime.toString gives HH:mm and plusHours wraps past midnight, so 23:00 is followed
        // by "00:00".
        for (int i = 1; i < 6; i++) assertEquals(first.plusHours(i).toString(), data.hours.get(i).label);
        assertEquals(5, data.days.size());
        assertEquals("今天", data.days.get(0).label);
    }
}
