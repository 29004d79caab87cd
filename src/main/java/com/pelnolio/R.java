package com.pelnolio;

public final class R {
    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int rail_background = 0x7f02000a;
        public static int teal_200 = 0x7f02000b;
        public static int teal_700 = 0x7f02000c;
        public static int white = 0x7f02000f;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_cp_symbol = 0x7f040009;
        public static int ic_fertagus_symbol = 0x7f04000a;
        public static int ic_launcher_background = 0x7f04000b;
        public static int ic_launcher_foreground = 0x7f04000c;
        public static int ic_pmlabs_logo = 0x7f040011;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090005;
        public static int developer_name = 0x7f090020;
        public static int developer_website = 0x7f090021;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TrackingComboios = 0x7f0a0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {
        }
    }

    private R() {
    }
}
