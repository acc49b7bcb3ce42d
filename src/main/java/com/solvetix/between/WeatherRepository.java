/*
 * Fetches weather from the Open-Meteo geocoding and forecast HTTP APIs and delivers parsed
 * WeatherData to a Callback. searchCity resolves a free-text city to its first geocoding match and
 * then hands the coordinates to load, which requests current, hourly and five-day daily data in
 * one call. Both run their network and JSON work as tasks on one shared background thread and post
 * exactly one result, success or error, back to the main thread. fetch does the HTTP request, and
 * dayLabel turns daily dates into weekday names.
 */
package com.solvetix.between;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class WeatherRepository {

    /**
     * A single thread runs requests one at a time in submission order. The load queued from inside
     * a search runs after any tasks already waiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Every callback is posted here, so UI code can use the result directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Callback {
        void onSuccess(WeatherData data);
        void onError(String message);
    }

    static void searchCity(String query, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                // The query is URL-encoded and count=1 asks for a single result, so only the top
                // match is ever used.
                String url = "https://geocoding-api.open-meteo.com/v1/search?name="
                        + Uri.encode(query) + "&count=1&language=zh&format=json";
                JSONObject json = new JSONObject(fetch(url));
                JSONArray results = json.optJSONArray("results");
                if (results == null || results.length() == 0) {
                    // This message reaches onError through getMessage, so it must read as
                    // user-facing text.
                    throw new Exception("没有找到这个城市，试试输入省市名称。");
                }
                JSONObject match = results.getJSONObject(0);
                double latitude = match.getDouble("latitude");
                double longitude = match.getDouble("longitude");
                String name = match.optString("name", query);
                String admin = match.optString("admin1", "");
                // Joins the name with the region only when they differ: name A and region B give
                // "A · B", while an empty or identical region gives just "A".
                String city = admin.isEmpty() || name.equals(admin) ? name : name + " · " + admin;
                load(city, latitude, longitude, callback);
            } catch (Exception e) {
                // Exceptions without a message get a generic network hint.
                String message = e.getMessage() == null ? "城市搜索失败，请检查网络后重试。" : e.getMessage();
                MAIN.post(() -> callback.onError(message));
            }
        });
    }

    static void load(String city, double latitude, double longitude, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                // Locale.US keeps a dot as the decimal separator, whatever the device locale. %.4f
                // rounds the coordinates to four decimals, and timezone=auto returns times local
                // to the location.
                String url = String.format(Locale.US,
                        "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
                                + "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m"
                                + "&hourly=temperature_2m,precipitation_probability,weather_code"
                                + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
                                + "&forecast_days=5&timezone=auto",
                        latitude, longitude);
                JSONObject root = new JSONObject(fetch(url));

                JSONObject current = root.getJSONObject("current");
                WeatherData data = new WeatherData();
                data.city = city;
                data.latitude = latitude;
                data.longitude = longitude;
                data.temperature = current.optDouble("temperature_2m", 0);
                // Falls back to the actual temperature when the feels-like value is absent.
                data.feelsLike = current.optDouble("apparent_temperature", data.temperature);
                data.humidity = current.optInt("relative_humidity_2m", 0);
                data.windSpeed = current.optDouble("wind_speed_10m", 0);
                data.weatherCode = current.optInt("weather_code", 0);

                JSONObject hourly = root.getJSONObject("hourly");
                JSONArray times = hourly.getJSONArray("time");
                JSONArray temps = hourly.getJSONArray("temperature_2m");
                JSONArray rain = hourly.getJSONArray("precipitation_probability");
                JSONArray codes = hourly.getJSONArray("weather_code");
                String currentTime = current.optString("time", "");
                // The hourly times share one ISO text format, so text order is time order. The
                // first entry at or after the current time becomes the start. A current time of
                // 14:15 picks the 15:00 slot. If no entry is later, or the current time is empty,
                // start stays 0.
                int start = 0;
                for (int i = 0; i < times.length(); i++) {
                    if (times.getString(i).compareTo(currentTime) >= 0) {
                        start = i;
                        break;
                    }
                }
                // Takes at most six hours, and fewer when the array ends sooner.
                for (int i = start; i < Math.min(start + 6, times.length()); i++) {
                    WeatherData.Hour hour = new WeatherData.Hour();
                    String time = times.getString(i);
                    // Characters 11 to 16 of a "yyyy-MM-ddTHH:mm" string are the HH:mm part.
                    // Shorter strings get the "now" label.
                    hour.label = time.length() >= 16 ? time.substring(11, 16) : "现在";
                    // Missing values become 0 and are rounded to whole degrees.
                    hour.temperature = (int) Math.round(temps.optDouble(i, 0));
                    hour.precipitationChance = rain.optInt(i, 0);
                    hour.code = codes.optInt(i, 0);
                    data.hours.add(hour);
                }

                JSONObject daily = root.getJSONObject("daily");
                JSONArray dates = daily.getJSONArray("time");
                JSONArray highs = daily.getJSONArray("temperature_2m_max");
                JSONArray lows = daily.getJSONArray("temperature_2m_min");
                JSONArray dailyCodes = daily.getJSONArray("weather_code");
                // The loop length comes from the date array. optDouble and optInt give 0 where the
                // other arrays are shorter.
                for (int i = 0; i < dates.length(); i++) {
                    WeatherData.Day day = new WeatherData.Day();
                    day.date = dates.getString(i);
                    day.label = dayLabel(day.date, i);
                    day.high = (int) Math.round(highs.optDouble(i, 0));
                    day.low = (int) Math.round(lows.optDouble(i, 0));
                    day.code = dailyCodes.optInt(i, 0);
                    data.days.add(day);
                }
                MAIN.post(() -> callback.onSuccess(data));
            } catch (Exception e) {
                // Any failure here, whether network, a missing section or bad JSON, maps to one
                // fixed message, and the text from fetch is discarded.
                MAIN.post(() -> callback.onError("天气暂时无法更新，请检查网络后重试。"));
            }
        });
    }

    /**
     * Index 0 is always labelled "today", and later days get a weekday name.
     */
    private static String dayLabel(String date, int index) {
        if (index == 0) return "今天";
        try {
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(5, 7));
            int day = Integer.parseInt(date.substring(8, 10));
            GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day);
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7 whatever the first day of the week is
            // set to. (d+5)%7 turns Monday=2 into 0 and Sunday=1 into 6 in the names array.
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            String[] names = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
            return names[(dayOfWeek + 5) % 7];
        } catch (Exception ignored) {
            // An unparseable date of at least ten characters shows its month-day part. Shorter
            // dates get a generic forecast label.
            return date.length() >= 10 ? date.substring(5) : "预报";
        }
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take up to 10 s and each read may wait up to 12 s before a timeout
        // exception reaches the caller's catch.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            // Non-2xx responses are read from the error stream and then rejected below.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            if (status < 200 || status >= 300) {
                throw new Exception("天气服务暂时不可用，请稍后再试。 ");
            }
            return builder.toString();
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
