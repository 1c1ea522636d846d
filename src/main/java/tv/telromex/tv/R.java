package tv.telromex.tv;

public final class R {
    private R () {}

    public static final class color {
        private color () {}
        public static int ic_launcher_background = 0x7f050054;
    }

    public static final class drawable {
        private drawable () {}
        public static int banner = 0x7f070056;
        public static int ic_notification = 0x7f070160;
    }

    public static final class mipmap {
        private mipmap () {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string () {}
        public static int app_name = 0x7f0d001b;
    }
}
