/*
 * Keeps one static flag that starts true, so verbose and debug output is written until
 * initSafeLogging runs. Info, warning and error calls go through whatever the flag holds. The
 * two-argument and three-argument forms differ only in passing a Throwable on.
 */
package mobi.zennotix.android.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Wrapper around android.util.Log. After initSafeLogging, verbose and debug lines are only written
 * by debuggable builds.
 */
public class Log {

	private static boolean verbose = true;

	public static void initSafeLogging(Context inContext) {
		// A build whose application info lacks the debuggable flag turns verbose and debug off;
		// calling this again re-reads the flag.
		verbose = (inContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void v(String inTag, String inMessage) {
		if (verbose) {
			android.util.Log.v(inTag, inMessage);
		}
	}

	public static void v(String inTag, String inMessage, Throwable inThrowable) {
		if (verbose) {
			android.util.Log.v(inTag, inMessage, inThrowable);
		}
	}

	public static void d(String inTag, String inMessage) {
		if (verbose) {
			android.util.Log.d(inTag, inMessage);
		}
	}

	public static void d(String inTag, String inMessage, Throwable inThrowable) {
		if (verbose) {
			android.util.Log.d(inTag, inMessage, inThrowable);
		}
	}

	public static void i(String inTag, String inMessage) {
		android.util.Log.i(inTag, inMessage);
	}

	public static void w(String inTag, String inMessage) {
		android.util.Log.w(inTag, inMessage);
	}

	public static void e(String inTag, String inMessage) {
		android.util.Log.e(inTag, inMessage);
	}

	public static void e(String inTag, String inMessage, Throwable inThrowable) {
		android.util.Log.e(inTag, inMessage, inThrowable);
	}
}
