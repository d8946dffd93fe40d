package com.selvinor.videosearch;

public final class R {
    public static final class raw {
        public static final int carhook = 0x7f010000;
    }
    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int load_url = 0x7f020001;
    }
}
