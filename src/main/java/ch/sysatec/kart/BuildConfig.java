package ch.sysatec.kart;

/**
 * Build settings read by the app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
