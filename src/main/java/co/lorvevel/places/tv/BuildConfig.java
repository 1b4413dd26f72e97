package co.lorvevel.places.tv;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "co.lorvevel.places.tv";
    public static final String BUILD_TYPE = "debug";

    public static final String BASE_URL = "https://app.example";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "0.6.0";
}
