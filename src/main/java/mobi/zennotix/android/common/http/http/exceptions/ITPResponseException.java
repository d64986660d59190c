package mobi.zennotix.android.common.http.http.exceptions;

import android.os.Bundle;

/**
 * Thrown when the server answers with an error status (400 or more).
 */
public class ITPResponseException extends Exception {

	private final int statusCode;
	private final Bundle headers;

	public ITPResponseException(int inStatusCode, Bundle inHeaders) {
		super("HTTP status " + inStatusCode);
		statusCode = inStatusCode;
		headers = inHeaders;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Bundle getHeaders() {
		return headers;
	}
}
