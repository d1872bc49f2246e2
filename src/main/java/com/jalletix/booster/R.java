package com.jalletix.booster;

public final class R {
    private R() {}

    public static final class color {
        public static int bck_accent = 0x7f020002;
        public static int bck_bg = 0x7f020003;
        public static int bck_icon_bg = 0x7f020004;
        public static int bck_primary = 0x7f020005;

        private color() {}
    }

    public static final class drawable {
        public static int ic_stat = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040006;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int overlay_channel = 0x7f09004b;
        public static int overlay_channel_desc = 0x7f09004c;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_JalleTixBooster = 0x7f0a000a;

        private style() {}
    }
}
