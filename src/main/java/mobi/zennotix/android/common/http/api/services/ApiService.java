/*
 * A bound Android service that runs API calls for clients over a Messenger. Clients register their
 * reply Messenger, then send MSG_EXECUTE with an ApiCall class name and optional constructor and
 * request-parameter bundles. The service builds the call through its single-Bundle constructor and
 * runs it in an ApiAsyncTask against the shared httpClient. The task runs the ApiCall hooks in
 * order: pre-execute, request params, headers, the HTTP request, then the success or error
 * callback. The outcome is sent as RESULT_SUCCESS or RESULT_FAILED to every registered client, and
 * any client whose send fails is dropped.
 */
package mobi.zennotix.android.common.http.api.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import mobi.zennotix.android.common.http.api.ApiCall;
import mobi.zennotix.android.common.http.api.JsonApiCall;
import mobi.zennotix.android.common.http.api.utils.Handler;
import mobi.zennotix.android.common.http.api.utils.Utils;
import mobi.zennotix.android.common.http.http.AbstractHttpClient;
import mobi.zennotix.android.common.http.http.AbstractResponse;
import mobi.zennotix.android.common.http.http.exceptions.ITPResponseException;
import mobi.zennotix.android.common.http.http.impl.InputStreamHttpClient;
import mobi.zennotix.android.common.http.http.impl.InputStreamResponse;

public class ApiService extends Service {

	/**
	 * Values clients put in Message.what when talking to the service.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_EXECUTE = 3;

	/**
	 * Values of Message.what in replies; arg1 echoes the request code the client passed in arg1 of
	 * MSG_EXECUTE.
	 */
	public static final int RESULT_SUCCESS = 4;
	public static final int RESULT_FAILED = 5;

	/**
	 * Reply Messengers of registered clients, shared by handleMessage and every task's
	 * onPostExecute; each result goes to all of them, not only to the requester.
	 */
	protected ArrayList<Messenger> clients;
	protected Messenger messenger;
	/**
	 * Built once in onCreate and shared by every task this service starts.
	 */
	protected AbstractHttpClient<InputStream> httpClient;

	/**
	 * Static switch that turns on logging even when no debugger is attached.
	 */
	public static boolean isDebuggerConnected = false;

	@Override
	public void onCreate() {
		super.onCreate();
		messenger = new Messenger(new IncomingHandler(this));
		clients = new ArrayList<Messenger>();

		httpClient = createHttpClient(this);

	}

	@Override
	public IBinder onBind(Intent inIntent) {
		return messenger.getBinder();
	}

	protected static boolean isDebuggerConnected() {
		return ApiService.isDebuggerConnected || Debug.isDebuggerConnected();
	}

	protected boolean onHandleMessage(Message inMessage) {
		return false; // IF true is returned then we will not execute the handleMessage implementation of this class.
	}

	/**
	 * Handles the different messages send to the service. By default only handles the REGISTER_MESSENGER, UNREGISTER_MESSENGER and EXECUTE
	 * actions
	 * 
	 * @param inMessage
	 *            The incoming message
	 */
	@SuppressWarnings({ "unchecked" })
	protected final void handleMessage(Message inMessage) {

		switch (inMessage.what) {
		case MSG_REGISTER_CLIENT:
			if (isDebuggerConnected()) {
				Log.d(ApiService.class.getSimpleName(), "MSG_REGISTER_CLIENT");
			}
			clients.add(inMessage.replyTo);
			break;
		case MSG_UNREGISTER_CLIENT:
			if (isDebuggerConnected()) {
				Log.d(ApiService.class.getSimpleName(), "MSG_UNREGISTER_CLIENT");
			}
			clients.remove(inMessage.replyTo);
			break;
		case MSG_EXECUTE:
			if (isDebuggerConnected()) {
				Log.d(ApiService.class.getSimpleName(), "MSG_EXECUTE");
			}
			boolean succeeded = true;

			// Without a class_name the request fails at once, and every client gets RESULT_FAILED
			// with the request code.
			if (inMessage.getData() != null && inMessage.getData().containsKey("class_name")) {
				if (isDebuggerConnected()) {
					Log.d(ApiService.class.getSimpleName(), "construct ApiCall " + inMessage.getData().getString("class_name"));
				}

				try {
					Bundle in_ContructorParams;
					if (inMessage.getData().containsKey("contructor_params")) {
						in_ContructorParams = inMessage.getData().getBundle("contructor_params");
					} else {
						in_ContructorParams = new Bundle();
					}
					// Setting the app class loader lets Parcelable values in the bundle be
					// unparceled with the app's own classes.
					in_ContructorParams.setClassLoader(getClassLoader());

					ApiCall<InputStream> apiCall = null;

					// An unknown class name makes Class.forName throw, which the catch below
					// reports as a failed execution.
					Constructor<? extends Object>[] in_Constructors = Class.forName(inMessage.getData().getString(
							"class_name")).getConstructors();

					// Takes the first public constructor with exactly one Bundle parameter; if
					// there is none, apiCall stays null and the ApiAsyncTask constructor throws
					// IllegalArgumentException, which is also reported as failure.
					for (Constructor<? extends Object> in_Constructor : in_Constructors) {
						Class<?>[] in_Params = in_Constructor.getParameterTypes();
						if (in_Params.length == 1 && in_Params[0] == Bundle.class) {
							apiCall = (ApiCall<InputStream>) in_Constructor.newInstance(in_ContructorParams);
							break;
						}
					}

					// arg1 is the client's request code, carried through to the result messages.
					ApiAsyncTask apiAsyncTask = this.createApiAsyncTask(httpClient, apiCall, inMessage.arg1);

					Bundle bundle;
					if (inMessage.getData().containsKey("http_request_params")) {
						bundle = inMessage.getData().getBundle("http_request_params");
					} else {
						bundle = new Bundle();
					}
					bundle.setClassLoader(getClassLoader());
					// This bundle reaches doInBackground as params[0].
					Utils.executeSequentially(apiAsyncTask, bundle);
				} catch (final Exception e) {
					if (isDebuggerConnected()) {
						Log.e(ApiService.class.getSimpleName(), e.getMessage(), e);
					}
					succeeded = false;
				}
			} else {
				if (isDebuggerConnected()) {
					Log.e(ApiService.class.getSimpleName(), "missing class name!");
				}
				succeeded = false;
			}

			if (!succeeded) {

				if (isDebuggerConnected()) {
					Log.e(ApiService.class.getSimpleName(), "execution of task failed");
				}

				// Walks backwards so removing a dead client at index i doesn't shift entries that
				// have not been visited yet.
				for (int i = clients.size() - 1; i >= 0; i--) {
					try {
						clients.get(i).send(Message.obtain(null, RESULT_FAILED, inMessage.arg1, 0));
					} catch (RemoteException e) {
						clients.remove(i);

						if (isDebuggerConnected()) {
							Log.e(ApiService.class.getSimpleName(), "client " + i + " is dead");
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	protected AbstractHttpClient<InputStream> createHttpClient(Context inContext) {
		return new ApiServiceHttpClient(inContext);
	}

	protected ApiAsyncTask createApiAsyncTask(AbstractHttpClient<InputStream> inHttpClient, ApiCall<InputStream> inApiCall, int inRequestCode) {
		return new ApiAsyncTask(inHttpClient, inApiCall, inRequestCode);
	}

	/**
	 * Gives onHandleMessage the first chance at each message and skips it entirely once getRef
	 * returns null.
	 */
	static class IncomingHandler extends Handler<ApiService> {

		public IncomingHandler(ApiService inRef) {
			super(inRef);
		}

		@Override
		public void handleMessage(Message msg) {
			if (getRef() != null) {
				ApiService apiService = getRef();
				if (!apiService.onHandleMessage(msg)) {
					apiService.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * The Boolean result is true only when the success callback returned without throwing.
	 */
	protected class ApiAsyncTask extends AsyncTask<Bundle, Void, Boolean> {

		protected final AbstractHttpClient<?> httpClient;
		protected final ApiCall<InputStream> apiCall;
		/**
		 * An empty bundle made per task, passed as inData to both post-execute callbacks and then
		 * attached to every result message; ApiCall subclasses return data to clients by filling
		 * it.
		 */
		protected final Bundle bundle;
		protected final int requestCode;

		public ApiAsyncTask(AbstractHttpClient<InputStream> inHttpClient, ApiCall<InputStream> inApiCall, int inRequestCode) {
			super();
			if (inApiCall == null) {
				throw new IllegalArgumentException("ApiCall object is NULL");
			}
			apiCall = inApiCall;
			requestCode = inRequestCode;
			httpClient = inHttpClient;
			bundle = new Bundle();
		}

		@Override
		protected Boolean doInBackground(Bundle... params) {
			// Holds either an Exception or the response, so one instanceof check later picks the
			// callback; a failing onTaskPreExecute skips the request entirely.
			Object result = null;
			try {
				apiCall.onTaskPreExecute(getApplicationContext());
			} catch (Exception e) {
				result = e;
			}
			if (isDebuggerConnected()) {
				Log.d(ApiService.class.getSimpleName(), "onPreExecute " + apiCall.getClass().getSimpleName());
			}

			if (!(result instanceof Exception)) {
				if (isDebuggerConnected()) {
					Log.d(ApiService.class.getSimpleName(), "doInBackground " + apiCall.getClass().getSimpleName());
				}
				try {
					Bundle requestParams = params[0];
					// The ApiCall fills the incoming request bundle in place before it is sent.
					apiCall.getRequestParams(requestParams);
					HashMap<String, String> headers = new HashMap<String, String>();
					apiCall.getRequestHeaders(headers);

					AbstractResponse response;
					// Any method other than POST, PUT, DELETE or HEAD is sent as GET.
					switch (apiCall.getMethod()) {
					case POST:
						response = httpClient.httpPostRequest(apiCall.getUri(), requestParams, headers);
						break;
					case PUT:
						response = httpClient.httpPutRequest(apiCall.getUri(), requestParams, headers);
						break;
					case DELETE:
						response = httpClient.httpDeleteRequest(apiCall.getUri(), requestParams, headers);
						break;
					case HEAD:
						response = httpClient.httpHeadRequest(apiCall.getUri(), requestParams, headers);
						break;
					default:
						response = httpClient.httpGetRequest(apiCall.getUri(), requestParams, headers);
						break;
					}

					result = response;

				} catch (Exception e) {
					if (isDebuggerConnected()) {
						Log.e(ApiAsyncTask.class.getSimpleName(), e.getMessage(), e);
					}
					result = e;
				}
			}
			if (isDebuggerConnected()) {
				Log.d(ApiService.class.getSimpleName(), "onPostExecute " + apiCall.getClass().getSimpleName());
			}

			if (result instanceof Exception) {
				// Status -1 and empty headers stand for failures without a server response; only
				// ITPResponseException carries a real status and headers.
				int statusCode = -1;
				Bundle returnHeaders = new Bundle();
				if (result instanceof ITPResponseException) {
					statusCode = ((ITPResponseException) result).getStatusCode();
					returnHeaders = ((ITPResponseException) result).getHeaders();
				}

				apiCall.onTaskPostExecuteWithError(getApplicationContext(), bundle, statusCode, returnHeaders, (Exception) result);

				return false;
			} else {
				InputStreamResponse inputStreamResponse = (InputStreamResponse) result;

				try {
					apiCall.onTaskPostExecuteWithSuccess(getApplicationContext(), bundle, inputStreamResponse.getStatusCode(),
							inputStreamResponse.getHeaders(), inputStreamResponse.getBody());

					return true;
				} catch (Exception e) {
					apiCall.onTaskPostExecuteWithError(getApplicationContext(), bundle, inputStreamResponse.getStatusCode(),
							inputStreamResponse.getHeaders(), e);
					if (isDebuggerConnected()) {
						Log.d(JsonApiCall.class.getSimpleName(), e.getMessage(), e);
					}
					return false;
				} finally {
					// Closes the body after either callback; errors from closing are ignored.
					if (inputStreamResponse != null && inputStreamResponse.getBody() != null) {
						try {
							inputStreamResponse.getBody().close();
						} catch (Exception e) {

						}
					}
				}
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (isDebuggerConnected()) {
				if (result) {
					Log.d(ApiService.class.getSimpleName(), apiCall.getClass().getSimpleName() + " succeeded");
				} else {
					Log.d(ApiService.class.getSimpleName(), apiCall.getClass().getSimpleName() + " failed with exception");
				}
			}

			// For example, a task started with arg1 = 7 that throws in its success callback sends
			// what = RESULT_FAILED, arg1 = 7 to each client.
			int messageCode = result ? RESULT_SUCCESS : RESULT_FAILED;

			for (Iterator<Messenger> it = clients.iterator(); it.hasNext();) {
				try {
					// A fresh Message is obtained per client, since a sent Message cannot be sent
					// again; all of them share the same data bundle.
					Message message = Message.obtain(null, messageCode, requestCode, 0);
					message.setData(bundle);

					it.next().send(message);
				} catch (RemoteException e) {
					// Removing through the iterator keeps the loop valid while dropping a dead
					// client.
					it.remove();
					if (isDebuggerConnected()) {
						Log.e(ApiService.class.getSimpleName(), "client is dead");
					}
				} catch (NullPointerException e) {
					// the client has unreferenced somehow
					it.remove();
				}
			}
		}
	}

	/**
	 * Default client returned by createHttpClient; it adds nothing to InputStreamHttpClient, and
	 * subclasses can replace it by overriding that factory.
	 */
	protected static class ApiServiceHttpClient extends InputStreamHttpClient {

		public ApiServiceHttpClient(Context inContext) {
			super(inContext);
		}
	}
}
