package mobi.zennotix.persgroep.tvapp;

/**
 * Build flags of this app: a release build of the app's own skin.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean IS_SKIN = false;
}
