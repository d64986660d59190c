package mobi.zennotix.android.common.http.api.utils;

import android.os.AsyncTask;
import android.os.Bundle;

public class Utils {

	/**
	 * Runs the task on the serial executor, so tasks started this way run one after another.
	 */
	public static void executeSequentially(AsyncTask<Bundle, ?, ?> inTask, Bundle inParams) {
		inTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, inParams);
	}
}
