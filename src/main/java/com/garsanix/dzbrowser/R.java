package com.garsanix.dzbrowser;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f080067;
        public static int app_logo = 0x7f080056;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_DzBrowser = 0x7f0f010f;
        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060036;
        public static int splash = 0x7f060053;
        private color() {}
    }
}
