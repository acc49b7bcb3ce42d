/*
 * Stand-in for Open-Meteo's geocoding and forecast services, which no machine here reaches. Search
 * looks names up in cities.tsv beside this file. Forecast derives each requested variable from the
 * coordinates and the clock, in the local time of the place (its longitude's time zone), so that
 * places and hours differ; an invalid request gets HTTP 400 with a reason, as the real service
 * gives.
 */
package openmeteo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public final class OpenMeteo {

    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    private OpenMeteo() {}

    public static final class Answer {
        public final int status;
        public final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }

    /** Answers a request to one of the two hosts, or null for any other host. */
    public static Answer answer(String host, String path, String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        try {
            if (host.equals("geocoding-api.open-meteo.com") && path.equals("/v1/search")) return new Answer(200, search(query));
            if (host.equals("api.open-meteo.com") && path.equals("/v1/forecast")) return new Answer(200, forecast(query));
            if (host.equals("geocoding-api.open-meteo.com") || host.equals("api.open-meteo.com")) return new Answer(404, "{\"error\":true,\"reason\":\"Not Found\"}");
            return null;
        } catch (Refused e) {
            return new Answer(400, "{\"error\":true,\"reason\":" + quote(e.getMessage()) + "}");
        }
    }

    private static String search(Map<String, String> query) throws Refused {
        String name = query.getOrDefault("name", "").trim();
        int count = number(query, "count", 10);
        StringBuilder results = new StringBuilder();
        int found = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                OpenMeteo.class.getResourceAsStream("cities.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && found < count) {
                String[] city = line.split("\t");
                // Only a prefix of the listed names is matched, even a single character, and every
                // result is given China as its country, whereas the public service searches
                // worldwide and matches names fuzzily.
                if (line.startsWith("#") || name.isEmpty() || !city[0].startsWith(name)) continue;
                results.append(found++ == 0 ? "" : ",").append(String.format(Locale.ROOT,
                        "{\"id\":%d,\"name\":%s,\"latitude\":%s,\"longitude\":%s,\"country_code\":\"CN\",\"country\":\"中国\",\"admin1\":%s}",
                        found, quote(city[0]), city[2], city[3], quote(city[1])));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return found == 0 ? "{\"generationtime_ms\":0.1}" : "{\"results\":[" + results + "],\"generationtime_ms\":0.1}";
    }

    private static String forecast(Map<String, String> query) throws Refused {
        double latitude = coordinate(query, "latitude", 90);
        double longitude = coordinate(query, "longitude", 180);
        int days = number(query, "forecast_days", 7);
        if (days < 0 || days > 16) throw new Refused("Forecast days is invalid. Allowed range 0 to 16.");
        // Only "auto" picks a zone, rounded from the longitude; any named zone such as
        // Asia/Shanghai falls back to UTC here, whereas the public service applies the named zone,
        // and the place's real zone for auto.
        ZoneOffset zone = "auto".equals(query.get("timezone")) ? ZoneOffset.ofHours((int) Math.round(longitude / 15)) : ZoneOffset.UTC;
        LocalDateTime now = LocalDateTime.now(zone);
        LocalDate today = now.toLocalDate();

        List<LocalDateTime> hours = new ArrayList<>();
        // Hours start at the current hour, while the public service starts hourly data at midnight
        // of the first day, so index 0 here is not 00:00.
        for (LocalDateTime hour = now.truncatedTo(ChronoUnit.HOURS); hour.isBefore(today.plusDays(days).atStartOfDay()); hour = hour.plusHours(1)) {
            hours.add(hour);
        }
        List<LocalDate> dates = new ArrayList<>();
        for (int i = 0; i < days; i++) dates.add(today.plusDays(i));
        LocalDateTime current = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(now.getMinute() / 15 * 15);

        // Coordinates are echoed unchanged, and no timezone, elevation, generation time or units
        // sections are written, all of which the public forecast response carries.
        StringBuilder json = new StringBuilder(String.format(Locale.ROOT,
                "{\"latitude\":%.4f,\"longitude\":%.4f,\"utc_offset_seconds\":%d", latitude, longitude, zone.getTotalSeconds()));
        if (query.containsKey("current")) {
            Map<String, Number> values = hour(latitude, longitude, current);
            json.append(",\"current\":{\"time\":\"").append(MINUTE.format(current)).append("\",\"interval\":900");
            for (String name : query.get("current").split(",")) json.append(',').append(quote(name)).append(':').append(known(values, name));
            json.append('}');
        }
        if (query.containsKey("hourly")) {
            series(json, "hourly", query.get("hourly"), hours, MINUTE::format, time -> hour(latitude, longitude, time));
        }
        if (query.containsKey("daily")) {
            series(json, "daily", query.get("daily"), dates, LocalDate::toString, date -> day(latitude, longitude, date));
        }
        return json.append('}').toString();
    }

    private static <T> void series(StringBuilder json, String section, String names, List<T> times,
                                   Function<T, String> format, Function<T, Map<String, Number>> values) throws Refused {
        List<Map<String, Number>> rows = new ArrayList<>();
        for (T time : times) rows.add(values.apply(time));
        json.append(",\"").append(section).append("\":{\"time\":[");
        for (int i = 0; i < times.size(); i++) json.append(i == 0 ? "" : ",").append(quote(format.apply(times.get(i))));
        json.append(']');
        for (String name : names.split(",")) {
            json.append(',').append(quote(name)).append(":[");
            for (int i = 0; i < rows.size(); i++) json.append(i == 0 ? "" : ",").append(known(rows.get(i), name));
            json.append(']');
        }
        json.append('}');
    }

    /** The weather at one local time: a seasonal and daily temperature cycle, and clouds that drift with place and hour. */
    private static Map<String, Number> hour(double latitude, double longitude, LocalDateTime time) {
        double hourOfDay = time.getHour() + time.getMinute() / 60.0;
        double season = Math.cos(2 * Math.PI * (time.getDayOfYear() - 200) / 365.25) * Math.signum(latitude);
        double temperature = 28 - 0.45 * Math.abs(latitude) + 0.35 * Math.abs(latitude) * season
                + 4.5 * Math.sin(2 * Math.PI * (hourOfDay - 9) / 24)
                + 2 * Math.sin(longitude * 0.7 + time.getDayOfYear() * 0.9);
        double clouds = Math.sin(latitude * 1.3 + longitude * 0.7 + time.getDayOfYear() * 1.7 + hourOfDay * 0.15);
        double wind = 8 + 9 * Math.abs(Math.sin(longitude * 0.3 + latitude * 0.2 + hourOfDay * 0.26));
        int humidity = (int) Math.round(62 + 30 * clouds);
        Map<String, Number> values = new LinkedHashMap<>();
        values.put("temperature_2m", tenths(temperature));
        values.put("relative_humidity_2m", humidity);
        values.put("apparent_temperature", tenths(temperature - 0.1 * wind + 0.04 * (humidity - 60)));
        values.put("weather_code", code(clouds, temperature));
        values.put("wind_speed_10m", tenths(wind));
        values.put("precipitation_probability", (int) Math.max(0, Math.min(100, Math.round((clouds - 0.1) * 110))));
        return values;
    }

    private static Map<String, Number> day(double latitude, double longitude, LocalDate date) {
        Map<String, Number> values = new LinkedHashMap<>();
        values.put("weather_code", hour(latitude, longitude, date.atTime(12, 0)).get("weather_code"));
        // Max and min are single samples at 15:00 and 03:00, not the extremes over the whole day
        // that the public service gives.
        values.put("temperature_2m_max", hour(latitude, longitude, date.atTime(15, 0)).get("temperature_2m"));
        values.put("temperature_2m_min", hour(latitude, longitude, date.atTime(3, 0)).get("temperature_2m"));
        return values;
    }

    /** WMO weather codes, from clear sky to showers as the clouds thicken; snow below freezing. */
    private static int code(double clouds, double temperature) {
        if (clouds < -0.5) return 0;
        if (clouds < -0.1) return 1;
        if (clouds < 0.25) return 2;
        if (clouds < 0.5) return 3;
        if (clouds < 0.6) return 45;
        if (clouds < 0.85) return temperature < 0 ? 71 : 61;
        return temperature < 0 ? 85 : temperature > 22 ? 95 : 80;
    }

    private static Number known(Map<String, Number> values, String name) throws Refused {
        if (!values.containsKey(name)) throw new Refused("Cannot initialize WeatherVariable from invalid String value " + name);
        return values.get(name);
    }

    private static double coordinate(Map<String, String> query, String name, double limit) throws Refused {
        double value;
        try {
            value = Double.parseDouble(query.get(name));
        } catch (RuntimeException e) {
            throw new Refused("Parameter '" + name + "' is missing or not a number.");
        }
        if (Math.abs(value) > limit) throw new Refused(String.format(Locale.ROOT, "%s must be in range of -%.0f to %.0f°. Given: %s.",
                name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1), limit, limit, value));
        return value;
    }

    private static int number(Map<String, String> query, String name, int fallback) throws Refused {
        try {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : fallback;
        } catch (NumberFormatException e) {
            throw new Refused("Parameter '" + name + "' is not a whole number.");
        }
    }

    private static double tenths(double value) {
        return Math.round(value * 10) / 10.0;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
