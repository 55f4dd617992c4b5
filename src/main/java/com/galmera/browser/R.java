package com.galmera.browser;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int accent_gold = 2131034137;

        public static int brand = 2131034146;

        public static int brand_dark = 2131034147;

        public static int brand_light = 2131034148;

        public static int card_bg = 2131034159;

        public static int card_bg_night = 2131034160;

        public static int down_red = 2131034165;

        public static int newtab_bg = 2131034184;

        public static int newtab_bg_night = 2131034185;

        public static int tab_active_bg = 2131034208;

        public static int tab_active_bg_night = 2131034209;

        public static int tabstrip_bg = 2131034210;

        public static int tabstrip_bg_night = 2131034211;

        public static int up_green = 2131034214;

        public static int white = 2131034215;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_address = 2131165263;

        public static int bg_card = 2131165264;

        public static int bg_hint = 2131165265;

        public static int bg_search_btn = 2131165266;

        public static int bg_searchbox = 2131165267;

        public static int bg_service_item = 2131165268;

        public static int bg_tab = 2131165269;

        public static int bg_tab_active = 2131165270;

        public static int ic_back = 2131165279;

        public static int ic_forward = 2131165286;

        public static int ic_home = 2131165287;

        public static int ic_menu = 2131165288;

        public static int ic_reload = 2131165289;

        public static int ic_shot = 2131165290;

        public static int ic_star_off = 2131165291;

        public static int ic_star_on = 2131165292;
    }

    public static final class id {
        private id() {}

        public static int address = 2131230779;

        public static int btnBack = 2131230786;

        public static int btnForward = 2131230787;

        public static int btnHome = 2131230788;

        public static int btnMenu = 2131230789;

        public static int btnReload = 2131230790;

        public static int btnShot = 2131230791;

        public static int btnStar = 2131230792;

        public static int newtabScroll = 2131230832;

        public static int ntBrand = 2131230838;

        public static int ntClock = 2131230839;

        public static int ntDate = 2131230840;

        public static int ntFooter = 2131230841;

        public static int ntLinks = 2131230842;

        public static int ntLinksTitle = 2131230843;

        public static int ntLogo = 2131230844;

        public static int ntSearch = 2131230845;

        public static int ntSearchBtn = 2131230846;

        public static int ntServices = 2131230847;

        public static int ntSlogan = 2131230848;

        public static int ntSvcHint = 2131230849;

        public static int ntSvcTitle = 2131230850;

        public static int tabScroll = 2131230888;

        public static int tabStrip = 2131230889;

        public static int toolbar = 2131230911;

        public static int webContainer = 2131230923;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int activity_newtab = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;

        public static int newtab_title = 2131558436;
    }

    public static final class style {
        private style() {}

        public static int NavBtn = 2131624097;

        public static int TabChipBase = 2131624125;

        public static int Theme_YidaBrowser = 2131624204;
    }
}
