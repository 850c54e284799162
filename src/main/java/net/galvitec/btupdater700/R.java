package net.galvitec.btupdater700;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int mybt = 2131034673;
        public static int white = 2131034702;

        private color() {
        }
    }

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165287;
        public static int ic_launcher_foreground = 2131165288;

        private drawable() {
        }
    }

    public static final class id {
        public static int ConstraintLayout = 2131230724;
        public static int btButton = 2131230819;
        public static int btListButton = 2131230820;
        public static int button4 = 2131230821;
        public static int checkBox = 2131230833;
        public static int linearLayout = 2131230960;
        public static int listView = 2131230962;
        public static int progressBar = 2131231058;
        public static int textView = 2131231157;
        public static int tvBtName = 2131231183;
        public static int webView = 2131231197;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_bt_list = 2131427356;
        public static int activity_main = 2131427357;
        public static int bt_list_item = 2131427358;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_BTupdater = 2131755098;
        public static int Theme_BTupdater = 2131755503;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
