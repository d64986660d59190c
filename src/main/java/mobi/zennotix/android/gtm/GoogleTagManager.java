package mobi.zennotix.android.gtm;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import mobi.zennotix.android.common.utils.IOUtils;
import mobi.zennotix.android.common.utils.Log;

/**
 * The apps' tag-manager wrapper. The tag manager itself cannot be had here, so the container is
 * only read from its default resource and every screen and event hit goes to the log.
 */
public class GoogleTagManager {

	private static final String LOG_TAG = GoogleTagManager.class.getSimpleName();

	private static String containerId;
	private static int defaultContainerResourceId;

	public static void setContainerId(String inContainerId) {
		containerId = inContainerId;
	}

	public static void setDefaultContainerResourceId(int inResourceId) {
		defaultContainerResourceId = inResourceId;
	}

	/**
	 * Loads the default container; the callback, when given, runs once it is loaded.
	 */
	public static void refreshContainerHolder(Context inContext, Runnable inOnLoaded) {
		InputStream container = null;
		try {
			container = inContext.getResources().openRawResource(defaultContainerResourceId);
			Log.i(LOG_TAG, "container " + containerId + ": default container of " + container.available() + " bytes loaded");
		} catch (IOException e) {
			Log.e(LOG_TAG, "could not read the default container", e);
		} finally {
			IOUtils.close(container);
		}
		if (inOnLoaded != null) {
			inOnLoaded.run();
		}
	}

	public static void trackScreen(Context inContext, String inScreen) {
		trackScreen(inContext, inScreen, null, null);
	}

	public static void trackScreen(Context inContext, String inScreen, String inDetail) {
		trackScreen(inContext, inScreen, inDetail, null);
	}

	public static void trackScreen(Context inContext, String inScreen, String inDetail, String inSubScreen) {
		Log.i(LOG_TAG, "screen " + inScreen + (inDetail != null ? " detail=" + inDetail : "") + (inSubScreen != null ? " sub=" + inSubScreen : ""));
	}

	public static void trackEvent(Context inContext, String inCategory, String inAction, String inLabel, String inScreen) {
		Log.i(LOG_TAG, "event " + inCategory + "/" + inAction + (inLabel != null ? " label=" + inLabel : "") + (inScreen != null ? " screen=" + inScreen : ""));
	}
}
