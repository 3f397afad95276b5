package com.rallazo.chatalert;

public final class R {

    private R() {
    }

    public static final class color {

        public static int brand = 0x7f050021;

        public static int brand_light = 0x7f050022;

        public static int brand_outline = 0x7f050023;

        public static int brand_tint = 0x7f050024;

        public static int field = 0x7f050035;

        public static int ic_launcher_background = 0x7f05003a;

        public static int ink = 0x7f05003b;

        public static int ink_soft = 0x7f05003c;

        public static int surface = 0x7f050059;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_foreground = 0x7f07005d;

        public static int ic_launcher_legacy = 0x7f07005e;

        public static int ic_logo = 0x7f07005f;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_ChatAlert = 0x7f0e010a;

        public static int Theme_ChatAlert_Alert = 0x7f0e010b;

        private style() {
        }
    }
}
