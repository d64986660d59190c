package mobi.zennotix.android.common.http.api;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

import mobi.zennotix.android.common.http.http.AbstractHttpClient;

/**
 * The ApiCall. Sub-classed to call async calls through an Api object.</br>
 * ApiClass --> ITPApi.<T>execute(new ApiClass(...));</br>
 * This class will execute the needed instructions before and after the request is made.
 * 
 * @param <T>
 *            The type of the response body
 */
public abstract class ApiCall<T> {
	/**
	 * Constructor for the ApiCall. Does nothing with the given params by default.
	 * 
	 * @param inParams
	 *            The constructor parameters
	 */
	public ApiCall(Bundle inParams) {

	}

	/**
	 * Returns the URI of the API call. Can be absolute or relative. But take into account that some connectors (ITPServiceConnector) expect an
	 * absolute value.
	 * 
	 * @return The URI of the API call
	 */
	abstract public String getUri();

	/**
	 * Returns the Method to be used for the API call.
	 * 
	 * @return GET by default
	 */
	public AbstractHttpClient.Method getMethod() {
		return AbstractHttpClient.Method.GET;
	}

	/**
	 * Get the Request Parameters to be used for the API call.
	 * 
	 * @param inBundle
	 *            The bundle to fill with the request parameters
	 */
	public void getRequestParams(Bundle inBundle) {

	}

	/**
	 * Get the header query parameters needed for the request
	 * 
	 * @param inHeaders
	 *            A hashmap with the different header values. Can bestransposed to the AbstractHttpClient request header system.
	 */
	public void getRequestHeaders(HashMap<String, String> inHeaders) {

	}

	/**
	 * Logic to be executed before the API call is executed.
	 * 
	 * @param inContext
	 *            The Application Context
	 */
	public void onTaskPreExecute(Context inContext) {

	}

	/**
	 * Logic to be executed after the API call is executed succesfully.
	 * 
	 * @param inContext
	 *            The Application Context
	 * @param inData
	 *            The RequestParameters Bundle object
	 * @param inStatusCode
	 *            The HttpStatus code.
	 * @param inHeaders
	 *            A bundle oject with all needed data and stored headers names
	 * @param inBody
	 *            The body of the response.
	 */
	public void onTaskPostExecuteWithSuccess(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, T inBody) {

	}

	/**
	 * Logic to be executed after the API call has finished with an error.
	 * 
	 * @param inContext
	 *            The Application Context
	 * @param inData
	 *            The RequestParameters Bundle object
	 * @param inStatusCode
	 *            The http status code
	 * @param inHeaders
	 *            A bundle object containing needed headers
	 * @param inException
	 *            The exception that made the call fail
	 */
	public void onTaskPostExecuteWithError(Context inContext, Bundle inData, int inStatusCode, Bundle inHeaders, Exception inException) {

	}
}
