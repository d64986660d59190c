package mobi.zennotix.android.common.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void close(Closeable inCloseable) {
		if (inCloseable != null) {
			try {
				inCloseable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
