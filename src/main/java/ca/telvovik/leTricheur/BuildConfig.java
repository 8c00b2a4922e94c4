package ca.telvovik.leTricheur;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
