package recomp.vr1.android;

public final class BuildConfig {
    public static final String FLAVOR = "swa";
    public static final String APPLICATION_ID = "recomp.swa.android";
    public static final String GAME_TITLE = "Star Wars Arcade";
    public static final String APP_TITLE = "Star Wars Arcade Recomp";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "v0.12.1";
    public static final String BUILD_TYPE = "release";
    public static final boolean AUTO_START_GAME = true;
    public static final boolean DEBUG = false;
    public static final String GAME_ARCHIVE = "swa.zip";
    public static final String IO_ARCHIVE = "model1io.zip";
    public static final String LOG_NAME = "swa-log.txt";
}
