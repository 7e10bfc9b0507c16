package recomp.vr1.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 0x7f010000;

        private color() {
        }
    }

    public static final class drawable {
        public static int launcher_foreground = 0x7f020000;
        public static int launcher_monochrome = 0x7f020001;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int launcher_icon = 0x7f030000;

        private mipmap() {
        }
    }
}
