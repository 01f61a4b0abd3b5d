package net.zalsarex.mihomo_vpn;

public final class R {
    private R() { }

    public static final class xml {
        public static int app_update_paths = 2131755008;
        public static int diagnostic_report_paths = 2131755009;
        private xml() { }
    }
}
