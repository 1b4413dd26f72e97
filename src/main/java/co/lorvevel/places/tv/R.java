package co.lorvevel.places.tv;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 0x7f010000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }
}
