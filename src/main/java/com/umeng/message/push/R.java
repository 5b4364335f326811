package com.umeng.message.push;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int notification_bar_image = 2131296663;
        public static final int u_push_notification_banner_image = 2131296919;
        public static final int u_push_notification_content = 2131296920;
        public static final int u_push_notification_icon = 2131296921;
        public static final int u_push_notification_title = 2131296922;
        public static final int u_push_notification_top = 2131296923;
    }

    public static final class layout {
        private layout() {
        }

        public static final int upush_bar_image_notification = 2131493061;
        public static final int upush_notification_banner = 2131493063;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131820599;
    }
}
