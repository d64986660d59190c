package mobi.zennotix.persgroep.tvapp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import mobi.zennotix.android.common.utils.Log;

/**
 * A class with convenience methods to verify or change some version related parameters
 *
 */
public class VersionUtil {
	/**
	 * @param pVersionToCompare
	 *            - a {@link String} holding the version that needs to be compared with the current installed app version (e.g. "1.5.0.1")
	 * @return True if an update is available, otherwise false
	 */
	public static boolean isUpdateAvailable(Context pContext, String pVersionToCompare) {
		boolean isUpdateAvailable = false;

		PackageInfo packageInfo;
		try {
			// A null version gives false without reading package info.
			if (pVersionToCompare != null) {
				packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
				String currentVersion = packageInfo.versionName;
				long currentVersionLong = convertVersionToLong(currentVersion);
				long versionToCompareLong = convertVersionToLong(pVersionToCompare);
				if (versionToCompareLong > currentVersionLong) {
					isUpdateAvailable = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the result stays false.
			Log.e(VersionUtil.class.getSimpleName(), e.getMessage());
		}

		return isUpdateAvailable;
	}

	/**
	 * A helper method to convert a version string to a long value. Each of up to four parts has
	 * its own three-digit place, so "1.1" is above "1.0.10" whatever the number of parts.
	 * 
	 * @param pVersion
	 * @return the version string as a long value
	 */
	private static long convertVersionToLong(String pVersion) {
		pVersion = pVersion.split(" ")[0]; // just get the first part
		String[] numbers = pVersion.split("\\."); // because the point is a reserved regex char
		long longVersion = 0;
		for (int i = 0; i < numbers.length; i++) {
			longVersion += Integer.parseInt(numbers[i]) * (Math.pow(1000, (3 - i)));
		}
		return longVersion;
	}

}
