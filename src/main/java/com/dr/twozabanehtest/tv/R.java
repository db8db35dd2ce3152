package com.dr.twozabanehtest.tv;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int webView = 2131230916;

        public static int cursor = 2131230798;
        public static int fullscreen_container = 2131230814;
        public static int fullscreen_loading = 2131230815;

        public static int page_loading = 2131230847;

        public static int error_overlay = 2131230808;
        public static int error_text = 2131230809;
        public static int btn_retry = 2131230787;
        public static int btn_quit = 2131230786;
        public static int http_error_popup = 2131230822;

        public static int main_layout = 2131230835;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165278;
        public static int ic_launcher_1_ = 2131165277;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int Theme_TwozabanehTV = 2131624205;
    }
}
