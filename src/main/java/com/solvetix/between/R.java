package com.solvetix.between;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_weather = 2130968607;
        public static int ic_notification = 2130968603;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131296259;
        public static int weather_feels_like = 2131296296;
        public static int weather_humidity = 2131296297;
        public static int weather_wind_speed = 2131296298;
        public static int firebase_application_id = 2131296291;
        public static int firebase_api_key = 2131296290;
        public static int firebase_project_id = 2131296293;
        public static int firebase_sender_id = 2131296294;
        public static int firebase_functions_region = 2131296292;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492865;
        public static int backup_rules = 2131492864;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {}
    }
}
