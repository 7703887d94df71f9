package com.cyvinia;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent_dark = 0x7f020000;
        public static int accent_light = 0x7f020001;
        public static int bg_dark = 0x7f020004;
        public static int bg_light = 0x7f020005;
        public static int borderline_amber = 0x7f020006;
        public static int skip_red = 0x7f02000b;
        public static int surface_dark = 0x7f02000c;
        public static int surface_light = 0x7f02000d;
        public static int take_green = 0x7f02000e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;
    }

    public static final class string {
        private string() {}

        public static int accessibility_service_description = 0x7f090000;
        public static int app_name = 0x7f090002;
    }

    public static final class style {
        private style() {}

        public static int Theme_CyviNia = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 0x7f0c0000;
    }
}
