package mobi.zennotix.android.common.utils;

/**
 * Holds the app's release public key, set by the application at start.
 */
public class Keystore {

	public static String PUBLIC_KEY_RELEASE;
}
