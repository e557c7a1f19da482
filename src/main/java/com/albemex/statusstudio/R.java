package com.albemex.statusstudio;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_bg_start = 0x7f020004;
        public static int night = 0x7f020005;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f040007;
        public static int ic_launcher_fg = 0x7f040008;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int upload_channel = 0x7f090013;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_StatusStudio = 0x7f0a0005;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
