/*
 * Each public request method builds the matching HttpClient request, and execute then runs it.
 * execute adds the caller's headers, runs the request on a fresh DefaultHttpClient with this
 * object's timeouts, and copies the response headers into a Bundle. On an error status the entity
 * is drained before the exception is thrown. Other answers go to the subclass's createResponse,
 * which decides how the body of type T is read. uriWithQuery and withBody turn one parameter
 * Bundle into either a query string or a request entity.
 */
package mobi.zennotix.android.common.http.http;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import mobi.zennotix.android.common.http.http.exceptions.ITPResponseException;
import mobi.zennotix.android.common.http.http.utils.RawBody;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends HTTP requests and turns their answers into AbstractResponse objects. Request params go in
 * the query for GET, DELETE and HEAD and as a form for POST and PUT; a RawBody under "raw" is sent
 * as the body instead. A status of 400 or more throws an ITPResponseException.
 *
 * @param <T>
 *            The type of the response body
 */
@SuppressWarnings("deprecation")
public abstract class AbstractHttpClient<T> {

	/**
	 * Params key whose RawBody value becomes the whole entity of a POST or PUT; uriWithQuery skips
	 * this key.
	 */
	public static final String RAW_BODY = "raw";

	public enum Method {
		GET, POST, PUT, DELETE, HEAD
	}

	protected final Context context;
	/**
	 * Milliseconds: a 15 s limit to connect and 30 s to wait for data. Each call to
	 * getDefaultHttpClient reads them anew, so a change applies to the next request.
	 */
	protected int httpConnectionTimeout = 15000;
	protected int httpSocketTimeout = 30000;

	public AbstractHttpClient(Context inContext) {
		context = inContext;
	}

	/**
	 * A new client per call, so no connections or cookies carry over between requests.
	 */
	public DefaultHttpClient getDefaultHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, httpConnectionTimeout);
		HttpConnectionParams.setSoTimeout(params, httpSocketTimeout);
		return new DefaultHttpClient(params);
	}

	public AbstractResponse<T> httpGetRequest(String inUri, Bundle inParams, HashMap<String, String> inHeaders) throws IOException, ITPResponseException {
		return execute(new HttpGet(uriWithQuery(inUri, inParams)), inHeaders);
	}

	public AbstractResponse<T> httpDeleteRequest(String inUri, Bundle inParams, HashMap<String, String> inHeaders) throws IOException, ITPResponseException {
		return execute(new HttpDelete(uriWithQuery(inUri, inParams)), inHeaders);
	}

	public AbstractResponse<T> httpHeadRequest(String inUri, Bundle inParams, HashMap<String, String> inHeaders) throws IOException, ITPResponseException {
		return execute(new HttpHead(uriWithQuery(inUri, inParams)), inHeaders);
	}

	public AbstractResponse<T> httpPostRequest(String inUri, Bundle inParams, HashMap<String, String> inHeaders) throws IOException, ITPResponseException {
		return execute(withBody(new HttpPost(inUri), inParams), inHeaders);
	}

	public AbstractResponse<T> httpPutRequest(String inUri, Bundle inParams, HashMap<String, String> inHeaders) throws IOException, ITPResponseException {
		return execute(withBody(new HttpPut(inUri), inParams), inHeaders);
	}

	/**
	 * Builds the response from the answer's status, headers and entity (null when there is none).
	 */
	protected abstract AbstractResponse<T> createResponse(int inStatusCode, Bundle inHeaders, HttpEntity inEntity) throws IOException;

	protected AbstractResponse<T> execute(HttpRequestBase inRequest, HashMap<String, String> inHeaders) throws IOException, ITPResponseException {
		// setHeader replaces any header of the same name already on the request.
		if (inHeaders != null) {
			for (Map.Entry<String, String> header : inHeaders.entrySet()) {
				inRequest.setHeader(header.getKey(), header.getValue());
			}
		}

		HttpResponse response = getDefaultHttpClient().execute(inRequest);
		int statusCode = response.getStatusLine().getStatusCode();
		Bundle headers = new Bundle();
		// A Bundle holds one value per name, so for a repeated header only the last one is kept.
		for (Header header : response.getAllHeaders()) {
			headers.putString(header.getName(), header.getValue());
		}

		// Draining the entity releases the connection. The caller sees only the status and
		// headers, not the error body.
		if (statusCode >= 400) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new ITPResponseException(statusCode, headers);
		}
		// The entity can be null, for example on an answer to HEAD, so createResponse must cope
		// with null.
		return createResponse(statusCode, headers, response.getEntity());
	}

	private static String uriWithQuery(String inUri, Bundle inParams) {
		// Null or empty params leave the URI untouched.
		if (inParams == null || inParams.isEmpty()) {
			return inUri;
		}
		Uri.Builder builder = Uri.parse(inUri).buildUpon();
		// Values become text through String.valueOf, so an int 5 is sent as "5", and null values
		// are left out. Query parameters already in inUri are kept, and these are appended after
		// them.
		for (String key : inParams.keySet()) {
			Object value = inParams.get(key);
			if (!RAW_BODY.equals(key) && value != null) {
				builder.appendQueryParameter(key, String.valueOf(value));
			}
		}
		return builder.build().toString();
	}

	private static HttpRequestBase withBody(HttpEntityEnclosingRequestBase inRequest, Bundle inParams) throws IOException {
		// Without params no entity is set.
		if (inParams == null) {
			return inRequest;
		}
		Object raw = inParams.get(RAW_BODY);
		// Only an actual RawBody is sent raw. Any other value under "raw" falls to the form branch
		// and is encoded like the rest.
		if (raw instanceof RawBody) {
			RawBody rawBody = (RawBody) raw;
			inRequest.setEntity(new StringEntity(rawBody.getContent(), ContentType.create(rawBody.getContentType(), rawBody.getCharset())));
		} else {
			// Every non-null value becomes a form field, e.g. name "tv" and page 2 are sent as
			// fields name=tv and page=2, encoded in UTF-8.
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (String key : inParams.keySet()) {
				Object value = inParams.get(key);
				if (value != null) {
					form.add(new BasicNameValuePair(key, String.valueOf(value)));
				}
			}
			inRequest.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		}
		return inRequest;
	}

	/**
	 * Wraps a gzip-encoded entity so that its content is read inflated.
	 */
	public static class InflatingEntity extends HttpEntityWrapper {

		public InflatingEntity(HttpEntity inWrapped) {
			super(inWrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			// Each call opens a new inflating stream over the wrapped content.
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// -1 means unknown length, since the wrapped length counts compressed bytes and not
			// what the stream yields.
			return -1;
		}
	}
}
