package com.dalrono.mobotixtest;

public final class R {
    public R() {
    }

    public static final class layout {
        public static final int mxpegview = 2131361967;

        public layout() {
        }
    }

    public static final class id {
        public static final int picView = 2131231201;
        public static final int progressBar2 = 2131231229;
        public static final int statusSpinner = 2131231336;
        public static final int statusText = 2131231337;
        public static final int viewerLayout = 2131231478;
        public static final int errorText = 2131230976;

        public id() {
        }
    }
}
