package com.example.wincastore;

public final class R {
    private R() {}
    public static final class anim {
        public static int rotate = 2130837552;
        private anim() {}
    }
    public static final class color {
        public static int background_color = 2131034141;
        public static int black = 2131034146;
        public static int ic_launcher_background = 2131034209;
        public static int purple_200 = 2131034874;
        public static int purple_500 = 2131034875;
        public static int purple_700 = 2131034876;
        public static int teal_200 = 2131034889;
        public static int teal_700 = 2131034890;
        public static int white = 2131034893;
        private color() {}
    }
    public static final class dimen {
        public static int fab_margin = 2131099792;
        private dimen() {}
    }
    public static final class drawable {
        public static int bgwincatube = 2131165306;
        public static int button_background = 2131165315;
        public static int ic_ai_hub = 2131165321;
        public static int ic_app = 2131165322;
        public static int ic_close = 2131165332;
        public static int ic_downloads = 2131165333;
        public static int ic_entertainment = 2131165334;
        public static int ic_gaming = 2131165335;
        public static int ic_gift = 2131165336;
        public static int ic_home = 2131165337;
        public static int ic_launcher_background = 2131165339;
        public static int ic_launcher_foreground = 2131165340;
        public static int ic_library = 2131165341;
        public static int ic_maximize = 2131165345;
        public static int ic_minimize = 2131165346;
        public static int ic_search = 2131165351;
        public static int ic_user_profile = 2131165353;
        public static int ic_whats_new = 2131165354;
        public static int loading_spinner = 2131165356;
        public static int logo = 2131165357;
        public static int logo_winca_store = 2131165358;
        public static int splash_background = 2131165431;
        private drawable() {}
    }
    public static final class id {
        public static int FirstFragment = 2131230725;
        public static int SecondFragment = 2131230733;
        public static int action_FirstFragment_to_SecondFragment = 2131230774;
        public static int action_SecondFragment_to_FirstFragment = 2131230775;
        public static int action_settings = 2131230792;
        public static int cancelDownloadButton = 2131230830;
        public static int cv_search = 2131230867;
        public static int downloadProgressBar = 2131230888;
        public static int downloadProgressLayout = 2131230889;
        public static int downloadStatusText = 2131230890;
        public static int et_search = 2131230914;
        public static int header_border = 2131230943;
        public static int imageView = 2131230958;
        public static int iv_search = 2131230967;
        public static int iv_store_logo = 2131230968;
        public static int iv_user_profile = 2131230969;
        public static int iv_winca_store_logo = 2131230970;
        public static int loading_spinner = 2131230983;
        public static int logo = 2131230985;
        public static int nav_ai_hub = 2131231047;
        public static int nav_border = 2131231048;
        public static int nav_downloads = 2131231050;
        public static int nav_drawer = 2131231051;
        public static int nav_gift = 2131231052;
        public static int nav_graph = 2131231053;
        public static int nav_home = 2131231054;
        public static int nav_library = 2131231056;
        public static int nav_whats_new = 2131231057;
        public static int recyclerView = 2131231116;
        public static int store_header = 2131231185;
        public static int textView = 2131231211;
        public static int textViewPrice = 2131231212;
        public static int textViewSubtitle = 2131231213;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int grid_item = 2131427374;
        public static int nav_drawer = 2131427428;
        public static int store_header = 2131427438;
        private layout() {}
    }
    public static final class menu {
        public static int menu_main = 2131558400;
        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }
    public static final class navigation {
        public static int nav_graph = 2131689472;
        private navigation() {}
    }
    public static final class string {
        public static int action_settings = 2131820571;
        public static int app_name = 2131820573;
        public static int first_fragment_label = 2131820598;
        public static int lorem_ipsum = 2131820602;
        public static int next = 2131820705;
        public static int previous = 2131820711;
        public static int second_fragment_label = 2131820716;
        public static int title_home = 2131820720;
        private string() {}
    }
    public static final class style {
        public static int Base_Theme_Wincastore = 2131886200;
        public static int Theme_Wincastore = 2131886709;
        public static int Theme_Wincastore_SplashScreen = 2131886710;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        private xml() {}
    }
}
