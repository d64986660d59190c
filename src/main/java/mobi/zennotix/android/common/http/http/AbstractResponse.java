package mobi.zennotix.android.common.http.http;

import android.os.Bundle;

/**
 * A response of an AbstractHttpClient request: the status code, the headers (name to value) and
 * the body.
 *
 * @param <T>
 *            The type of the response body
 */
public abstract class AbstractResponse<T> {

	private final int statusCode;
	private final Bundle headers;
	private final T body;

	public AbstractResponse(int inStatusCode, Bundle inHeaders, T inBody) {
		statusCode = inStatusCode;
		headers = inHeaders;
		body = inBody;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Bundle getHeaders() {
		return headers;
	}

	public T getBody() {
		return body;
	}
}
