/*
 * Turns the raw InputStream success callback into a JSON one. For any method other than HEAD, it
 * wraps the response body in a lenient UTF-8 JsonReader, passes that reader to the overridable
 * JsonReader overload, and closes it in the finally block. For HEAD there is no body to parse, so
 * the overload gets null and the raw stream is closed here instead. Encoding and I/O failures are
 * rethrown as ApiCallFailedException.
 */
package mobi.zennotix.android.common.http.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import mobi.zennotix.android.common.http.http.AbstractHttpClient;
import mobi.zennotix.android.common.http.http.exceptions.ApiCallFailedException;
import mobi.zennotix.android.common.utils.IOUtils;

public abstract class JsonApiCall extends InputStreamApiCall {

	public JsonApiCall(Bundle inParams) {
		super(inParams);
	}

	/**
	 * Declared final, so subclasses override the JsonReader overload instead; an exception thrown
	 * here reaches the caller's error path.
	 */
	@Override
	public final void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, InputStream inBody) {
		JsonReader jsonReader = null;

		try {

			if (getMethod() != AbstractHttpClient.Method.HEAD) {

				try {
					jsonReader = new JsonReader(new InputStreamReader(inBody, "UTF-8"));
					// Lenient mode lets Gson accept loosely formed JSON instead of failing on it.
					jsonReader.setLenient(true);
					onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, jsonReader);
				} catch (UnsupportedEncodingException e) {
					throw new ApiCallFailedException(e.getMessage());
				} catch (IOException e) {
					throw new ApiCallFailedException(e.getMessage());
				}
			} else {
				onTaskPostExecuteWithSuccess(inContext, inData, inStatusCode, inHeaders, (JsonReader) null);
				IOUtils.close(inBody);
			}
		} finally {
			if (jsonReader != null) {
				try {
					jsonReader.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Default does nothing; the reader is null for HEAD requests and is closed right after this
	 * returns, so it must be fully consumed here.
	 */
	protected void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, JsonReader inJsonReader) {

	}
}
