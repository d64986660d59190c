/*
 * True for null or ""; a string of spaces is not empty.
 */
package mobi.zennotix.android.common.utils;

public class StringUtils {

	public static boolean isEmpty(String inString) {
		return inString == null || inString.length() == 0;
	}
}
