package org.cocos2dx.libaanalytics;

public final class R {
    public static final class drawable {
        public static final int default_icon = 0x7f020000;
        public static final int push_icon = 0x7f020002;
    }
    public static final class id {
        public static final int btn_CancelDownload = 0x7f090002;
        public static final int btn_CancelRedownload = 0x7f090020;
        public static final int btn_SureDownload = 0x7f090001;
        public static final int btn_SureRedownload = 0x7f09001f;
        public static final int content = 0x7f09001e;
        public static final int fileName = 0x7f090005;
        public static final int imageView = 0x7f090004;
        public static final int largeIcon = 0x7f09001c;
        public static final int notification = 0x7f090003;
        public static final int progress = 0x7f090006;
        public static final int time = 0x7f090007;
        public static final int title = 0x7f09001d;
        public static final int tv_downloadMusic = 0x7f090000;
    }
    public static final class layout {
        public static final int download_dialog=0x7f030000;
        public static final int download_notification_layout=0x7f030001;
        public static final int push_notification_layout = 0x7f030003;
        public static final int redownload_dialog=0x7f030004;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int download = 0x7f050001;
        public static final int redowmload = 0x7f050002;
        public static final int suredownload = 0x7f050003;
        public static final int cancel = 0x7f050005;
        public static final int ok = 0x7f050004;
    }
}
