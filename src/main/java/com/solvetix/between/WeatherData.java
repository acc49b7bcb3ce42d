/*
 * Holds one location's weather snapshot, with current values, an hourly list and a daily list
 * filled by WeatherRepository. describe turns a numeric weather code into a short Chinese label.
 */
package com.solvetix.between;

import java.util.ArrayList;
import java.util.List;

final class WeatherData {
    String city;
    double latitude;
    double longitude;
    double temperature;
    double feelsLike;
    int humidity;
    double windSpeed;
    int weatherCode;
    final List<Hour> hours = new ArrayList<>();
    final List<Day> days = new ArrayList<>();

    static final class Hour {
        String label;
        int temperature;
        int precipitationChance;
        int code;
    }

    static final class Day {
        String date;
        String label;
        int high;
        int low;
        int code;
    }

    /**
     * The checks run in order and the first match wins. Every code from 95 up shares one label,
     * and codes in no listed range, such as 4, 58 or negatives, fall through to the default.
     */
    static String describe(int code) {
        if (code == 0) return "晴";
        if (code == 1) return "晴间多云";
        if (code == 2) return "多云";
        if (code == 3) return "阴";
        if (code == 45 || code == 48) return "有雾";
        if (code >= 51 && code <= 57) return "零星小雨";
        if (code >= 61 && code <= 67) return "下雨";
        if (code >= 71 && code <= 77) return "下雪";
        if (code >= 80 && code <= 82) return "阵雨";
        if (code == 85 || code == 86) return "阵雪";
        if (code >= 95) return "雷雨";
        return "天气不错";
    }
}
