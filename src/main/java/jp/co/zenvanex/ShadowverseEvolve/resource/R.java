package jp.co.zenvanex.ShadowverseEvolve.resource;

public final class R {

    private R() {}

    public static final class string {
        public static final int app_name = 0x7f0c001b;
        public static final int omotenashi_notification_channel = 0x7f0c0038;

        private string() {}
    }

    public static final class drawable {
        public static final int notification_icon = 0x7f06007c;
        public static final int jp_co_zenvanex_sdk_shadow = 0x7f060074;
        public static final int splash_logo = 0x7f060082;

        private drawable() {}
    }

    public static final class style {
        public static final int UnityThemeSelector_SplashScreen = 0x7f0d011b;

        private style() {}
    }
}
