/*
 * Runs HTTP API calls for bound clients and reports each outcome back to them through Messenger
 * replies. A client registers its reply Messenger, then sends MSG_EXECUTE naming an ApiCall class
 * plus optional constructor and request Bundles. handleMessage builds that ApiCall by reflection
 * and wraps it with a fresh HTTP client in an ApiAsyncTask, which runs on the shared cached thread
 * pool. The task sends the request, hands the response or error to the ApiCall's callbacks, then
 * sends RESULT_SUCCESS or RESULT_FAILED with the request code to every registered client. A client
 * that can no longer be reached is dropped from the list.
 */
package mobi.zennotix.persgroep.tvapp.services;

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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.zennotix.android.common.http.api.ApiCall;
import mobi.zennotix.android.common.http.api.JsonApiCall;
import mobi.zennotix.android.common.http.api.utils.Handler;
import mobi.zennotix.android.common.http.http.AbstractHttpClient;
import mobi.zennotix.android.common.http.http.AbstractResponse;
import mobi.zennotix.android.common.http.http.exceptions.ITPResponseException;
import mobi.zennotix.android.common.http.http.impl.InputStreamHttpClient;
import mobi.zennotix.android.common.http.http.impl.InputStreamResponse;
import mobi.zennotix.android.common.utils.Log;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class ParallelApiService extends Service
{
    /**
     * Message codes: clients send the first three to the service, and the service replies with
     * RESULT_SUCCESS or RESULT_FAILED, carrying the client's request code in arg1.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_EXECUTE = 3;
    public static final int RESULT_SUCCESS = 4;
    public static final int RESULT_FAILED = 5;
    private static final String LOG_TAG = ParallelApiService.class.getSimpleName();
    /**
     * Setting this static flag turns on the debug logging that isDebuggerConnected() gates, even
     * when no debugger is attached.
     */
    public static boolean isDebuggerConnected = false;
    /**
     * Cached pool, so each queued ApiAsyncTask gets a thread and calls run side by side rather
     * than in AsyncTask's default serial order.
     */
    private ExecutorService threadPoolExecutor;
    protected Messenger messenger;
    /**
     * Reply Messengers of registered clients, in registration order; duplicates are allowed, so a
     * client registered twice gets every reply twice.
     */
    protected ArrayList<Messenger> clients;

    @Override
    public void onCreate()
    {
        // Android calls onCreate before onBind, so messenger, clients and the pool all exist
        // before any client can send a message.
        super.onCreate();

        this.messenger = new Messenger(new IncomingHandler(this));
        this.clients = new ArrayList<Messenger>();
        this.threadPoolExecutor = Executors.newCachedThreadPool();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Shut down the threadpool
        this.threadPoolExecutor.shutdown();

        // Remove thread pool
        this.threadPoolExecutor = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients talk to the service only through this Messenger's binder; each incoming Message
        // goes to IncomingHandler.
        return this.messenger.getBinder();
    }

    protected static boolean isDebuggerConnected()
    {
        // True if the static flag is set or a debugger is attached; every log call in this class
        // is gated on this check.
        return ParallelApiService.isDebuggerConnected || Debug.isDebuggerConnected();
    }

    /**
     * Override this method for taking your own actions when a new message is received instead of the
     * {@link ParallelApiService#handleMessage(android.os.Message)} method. Return @link {@code true} if you
     * result your own solution for handling the message. Else, return {@code false} or call
     * {@code super.onHandleMessage(Message)}. Defaults to @link {@code false}.
     *
     * @param inMessage
     * @return @link {@code true} if you result your own solution for handling the message. Else, return {@code false}
     *         or call {@code super.onHandleMessage(Message)}. Defaults to @link {@code false}.
     */
    protected boolean onHandleMessage(Message inMessage)
    {
        return false;
    }

    /**
     * Final so subclasses can't replace the built-in handling; they intercept messages through
     * onHandleMessage instead. Messages with an unknown what are ignored.
     */
    protected final void handleMessage(Message inMessage)
    {
        switch (inMessage.what)
        {
            case MSG_REGISTER_CLIENT:
            {
                if (isDebuggerConnected())
                {
                    Log.d(LOG_TAG, "MSG_REGISTER_CLIENT");
                }

                // replyTo is added as given, with no null or duplicate check.
                this.clients.add(inMessage.replyTo);
                break;
            }
            case MSG_UNREGISTER_CLIENT:
            {
                if (isDebuggerConnected())
                {
                    Log.d(LOG_TAG, "MSG_UNREGISTER_CLIENT");
                }

                // Removes only the first matching entry, so a client registered twice stays
                // registered once.
                this.clients.remove(inMessage.replyTo);
                break;
            }
            case MSG_EXECUTE:
            {
                if (isDebuggerConnected())
                {
                    Log.d(LOG_TAG, "MSG_EXECUTE");
                }

                boolean error = false;
                // Without a class_name entry there is nothing to build, so the request is reported
                // as failed to all clients.
                if (inMessage.getData() != null
                        && inMessage.getData().containsKey("class_name"))
                {
                    if (isDebuggerConnected())
                    {
                        Log.d(LOG_TAG, "construct ApiCall " + inMessage.getData().getString("class_name"));
                    }

                    try
                    {
                        
                        Bundle contructorParameters;
                        if (inMessage.getData().containsKey("contructor_params"))
                        {
                            // Optional; a missing entry becomes an empty Bundle, so the ApiCall
                            // constructor always gets a non-null Bundle.
                            contructorParameters = inMessage.getData().getBundle("contructor_params");
                        }
                        else
                        {
                            contructorParameters = new Bundle();
                        }

                        // The Bundle must use the app's class loader before any of its values are
                        // read, or Parcelable values of app classes can't be unparcelled.
                        contructorParameters.setClassLoader(this.getClassLoader());
                        ApiCall<InputStream> apiCall = null;
                        // getConstructors returns only public constructors, so the ApiCall class
                        // needs a public constructor taking exactly one Bundle.
                        final Constructor<?>[] constructors = Class.forName(inMessage
                                .getData().getString("class_name")).getConstructors();
                        for (Constructor<?> constructor : constructors)
                        {
                            final Class<?>[] parameterTypes = constructor.getParameterTypes();
                            // The first constructor with one Bundle parameter wins. If none
                            // matches, apiCall stays null, ApiAsyncTask throws
                            // IllegalArgumentException, and the catch below reports failure.
                            if (parameterTypes.length == 1 && parameterTypes[0] == Bundle.class)
                            {
                                apiCall = (ApiCall<InputStream>) constructor
                                        .newInstance(new Object[] {contructorParameters});
                                break;
                            }
                        }

                        // arg1 of the incoming message is the client's request code; it is echoed
                        // in arg1 of the result message so the client can match replies to
                        // requests. Each call gets its own HTTP client.
                        ApiAsyncTask apiAsyncTask = createApiAsyncTask(
                                createHttpClient(this), apiCall, inMessage.arg1);
                        Bundle requestParams;
                        if (inMessage.getData().containsKey("http_request_params"))
                        {
                            requestParams = inMessage.getData().getBundle("http_request_params");
                        }
                        else
                        {
                            requestParams = new Bundle();
                        }
                        requestParams.setClassLoader(this.getClassLoader());
                        // Returns at once; the result reaches clients later from
                        // ApiAsyncTask.onPostExecute.
                        executeApiCall(apiAsyncTask, requestParams);
                    }
                    catch (Exception inException)
                    {
                        if (isDebuggerConnected())
                        {
                            Log.e(LOG_TAG, inException.getMessage(), inException);
                        }

                        error = true;
                    }
                }
                else
                {
                    error = true;
                    if (isDebuggerConnected())
                    {
                        Log.e(LOG_TAG, "missing class name!");
                    }
                }

                if (error)
                {
                    if (isDebuggerConnected())
                    {
                        Log.e(LOG_TAG, "execution of task failed");
                    }

                    // Iterates backwards so that removing a dead client by index doesn't shift the
                    // clients still to be visited. For example, with request code 7 each client
                    // gets what=RESULT_FAILED, arg1=7, arg2=0 and no data.
                    for (int i = this.clients.size() - 1; i >= 0; i--)
                    {
                        try
                        {
                            this.clients.get(i).send(Message.obtain(null,
                                    ParallelApiService.RESULT_FAILED, inMessage.arg1, 0));
                        }
                        catch (RemoteException e)
                        {
                            this.clients.remove(i);
                            if (isDebuggerConnected())
                            {
                                Log.e(LOG_TAG, "client " + i + " is dead");
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Overridable hook for how a task is started; by default it runs on the shared pool with
     * requestParams as its only parameter.
     */
    protected void executeApiCall(ApiAsyncTask task, Bundle requestParams)
    {
        task.executeOnExecutor(threadPoolExecutor, requestParams);
    }

    /**
     * Overridable factory; by default it returns a new ParallelApiServiceHttpClient for every
     * execute request.
     */
    protected AbstractHttpClient<InputStream> createHttpClient(Context inContext)
    {
        return new ParallelApiServiceHttpClient(inContext);
    }

    protected ApiAsyncTask createApiAsyncTask(AbstractHttpClient<InputStream> inHttpClient,
                                              ApiCall<InputStream> inApiCall,
                                              int inRequestCode)
    {
        return new ApiAsyncTask(inHttpClient, inApiCall, inRequestCode);
    }

    /**
     * Performs one ApiCall off the main thread. doInBackground runs the whole ApiCall lifecycle
     * and returns whether it succeeded, and onPostExecute broadcasts that result to the clients.
     */
    protected class ApiAsyncTask extends AsyncTask<Bundle, Void, Boolean>
    {
        protected final ApiCall<InputStream> apiCall;
        protected final int requestCode;
        protected final AbstractHttpClient<?> httpClient;
        /**
         * Passed to the ApiCall's post-execute callbacks, which can fill it; the same Bundle is
         * then attached to every result message sent to the clients.
         */
        protected final Bundle bundle;

        public ApiAsyncTask(AbstractHttpClient<InputStream> inHttpClient,
                            ApiCall<InputStream> inApiCall,
                            int inRequestCode)
        {
            // Rejecting a null ApiCall here makes the reflective construction in handleMessage
            // fail before anything is queued.
            if (inApiCall == null)
            {
                throw new IllegalArgumentException("ApiCall object is NULL");
            }

            this.apiCall = inApiCall;
            this.requestCode = inRequestCode;
            this.httpClient = inHttpClient;
            this.bundle = new Bundle();
        }

        @Override
        protected Boolean doInBackground(Bundle... inParams)
        {
            // Call onPreExecute
            Object result = null;
            try
            {
                // If onTaskPreExecute throws, the HTTP request is skipped and the exception is
                // reported through onTaskPostExecuteWithError.
                this.apiCall.onTaskPreExecute(ParallelApiService.this.getApplicationContext());
            }
            catch (Exception exception)
            {
                result = exception;
            }
            if (isDebuggerConnected())
            {
                Log.d(ParallelApiService.LOG_TAG, "onPreExecute "
                        + this.apiCall.getClass().getSimpleName());
            }

            // Execute API call
            if (result == null)
            {
                if (isDebuggerConnected())
                {
                    Log.d(ParallelApiService.LOG_TAG, "doInBackground "
                            + this.apiCall.getClass().getSimpleName());
                }

                try
                {
                    // The Bundle from executeOnExecutor; getRequestParams lets the ApiCall add or
                    // change entries before they are sent.
                    Bundle requestParams = inParams[0];
                    this.apiCall.getRequestParams(requestParams);
                    HashMap<String, String> requestHeaders = new HashMap<String, String>();
                    this.apiCall.getRequestHeaders(requestHeaders);
                    AbstractResponse<InputStream> response;

                    // POST, PUT, DELETE and HEAD are sent as such; GET and any other method fall
                    // through to a GET request.
                    switch (this.apiCall.getMethod())
                    {
                        case POST:
                        {
                            response = (AbstractResponse<InputStream>) this.httpClient
                                    .httpPostRequest(this.apiCall.getUri(), requestParams,
                                            requestHeaders);
                            break;
                        }
                        case PUT:
                        {
                            response = (AbstractResponse<InputStream>) this.httpClient
                                    .httpPutRequest(this.apiCall.getUri(), requestParams,
                                            requestHeaders);
                            break;
                        }
                        case DELETE:
                        {
                            response = (AbstractResponse<InputStream>) this.httpClient
                                    .httpDeleteRequest(this.apiCall.getUri(),
                                            requestParams, requestHeaders);
                            break;
                        }
                        case HEAD:
                        {
                            response = (AbstractResponse<InputStream>) this.httpClient
                                    .httpHeadRequest(this.apiCall.getUri(), requestParams,
                                            requestHeaders);
                            break;
                        }
                        default:
                        {
                            response = (AbstractResponse<InputStream>) this.httpClient
                                    .httpGetRequest(this.apiCall.getUri(), requestParams,
                                            requestHeaders);
                            break;
                        }
                    }
                    result = response;
                }
                catch (Exception inException)
                {
                    if (isDebuggerConnected())
                    {
                        Log.e(ApiAsyncTask.class.getSimpleName(),
                                inException.getMessage(), inException);
                    }
                    result = inException;
                }
            }

            // All done, check how API call went and forward
            if (isDebuggerConnected())
            {
                Log.d(ParallelApiService.LOG_TAG, "onPostExecute "
                        + this.apiCall.getClass().getSimpleName());
            }
            Boolean success;

            // Error path: covers a failing pre-execute step and any exception from the request
            // itself.
            if (result instanceof Exception)
            {
                // -1 and an empty header Bundle are passed when the exception carries no HTTP
                // response, and only an ITPResponseException supplies a real status code and
                // headers.
                int statusCode = -1;
                Bundle responseHeaders = new Bundle();

                if (result instanceof ITPResponseException)
                {
                    statusCode = ((ITPResponseException) result).getStatusCode();
                    responseHeaders = ((ITPResponseException) result).getHeaders();
                }

                this.apiCall
                        .onTaskPostExecuteWithError(ParallelApiService.this.getApplicationContext(), this.bundle,
                                statusCode, responseHeaders, (Exception) result);
                success = false;
            }
            else
            {
                success = false;
                // The cast assumes the client returns an InputStreamResponse, as
                // ParallelApiServiceHttpClient extends InputStreamHttpClient.
                InputStreamResponse response = (InputStreamResponse) result;

                try
                {
                    InputStream inputStream = response.getBody();

                    // handle empty responses for HTTP status code 204
                    if (response.getStatusCode() == 204)
                    {
                        inputStream = new ByteArrayInputStream(
                                "".getBytes("UTF-8"));
                    }

                    this.apiCall.onTaskPostExecuteWithSuccess(
                            ParallelApiService.this.getApplicationContext(), this.bundle,
                            response.getStatusCode(), response.getHeaders(), inputStream);
                    success = true;
                }
                catch (Exception exception)
                {
                    // A failure inside the ApiCall's own success handling is reported through the
                    // error callback with the real status and headers, and the task counts as
                    // failed.
                    this.apiCall.onTaskPostExecuteWithError(
                            ParallelApiService.this.getApplicationContext(), this.bundle,
                            response.getStatusCode(), response.getHeaders(), exception);

                    success = false;

                    if (isDebuggerConnected())
                    {
                        Log.d(JsonApiCall.class.getSimpleName(), exception.getMessage(),
                                exception);
                    }
                }
                finally
                {
                    // Closes the original response body after the callbacks return, even when a
                    // 204 replaced it with an empty stream; a failure to close is ignored.
                    if (response != null && response.getBody() != null)
                    {
                        try
                        {
                            response.getBody().close();
                        }
                        catch (Exception exception)
                        {
                            // Nothing to do here
                        }
                    }
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean inSuccess)
        {
            // AsyncTask runs onPostExecute on the main thread after doInBackground returns, so
            // replies go out once the ApiCall's callbacks have finished.
            super.onPostExecute(inSuccess);

            if (isDebuggerConnected())
            {
                if (inSuccess)
                {
                    Log.d(ParallelApiService.LOG_TAG, this.apiCall
                            .getClass().getSimpleName()
                            + " succeeded");
                }
                else
                {
                    Log.d(ParallelApiService.LOG_TAG, this.apiCall
                            .getClass().getSimpleName()
                            + " failed with exception");
                }
            }

            int what;

            if (inSuccess)
            {
                what = ParallelApiService.RESULT_SUCCESS;
            }
            else
            {
                what = ParallelApiService.RESULT_FAILED;
            }

            Messenger client;
            // An explicit Iterator is used so dead clients can be removed while iterating without
            // a ConcurrentModificationException.
            Iterator<Messenger> iterator = clients.iterator();

            while (iterator.hasNext())
            {
                try
                {
                    // A fresh Message is obtained for each client, since one Message can't be sent
                    // twice; all of them share this.bundle as their data.
                    Message msg = Message.obtain(null, what, this.requestCode, 0);

                    msg.setData(this.bundle);
                    // next() is inside the try so that iterator.remove() in the catch blocks
                    // removes the client that just failed.
                    client = iterator.next();
                    client.send(msg);
                }
                catch (RemoteException e)
                {
                    iterator.remove();
                    if (isDebuggerConnected())
                    {
                        Log.e(ParallelApiService.LOG_TAG, "client is dead");
                    }
                }
                catch (NullPointerException nPtrExp)
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * HTTP client that asks servers for gzip responses and transparently inflates gzip-encoded
     * bodies. Each DefaultHttpClient it creates uses a thread-safe connection manager.
     */
    public static class ParallelApiServiceHttpClient extends
            InputStreamHttpClient
    {
        private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
        private static final String ENCODING_GZIP = "gzip";
        private final SchemeRegistry schemeRegistry;
        /**
         * Shared by every DefaultHttpClient this instance creates: connection and socket timeouts
         * taken from the base class's settings and an 8192-byte socket buffer.
         */
        private final HttpParams params = new BasicHttpParams();

        public ParallelApiServiceHttpClient(Context inContext)
        {
            super(inContext);

            HttpConnectionParams.setConnectionTimeout(this.params, this.httpConnectionTimeout);
            HttpConnectionParams.setSoTimeout(this.params, this.httpSocketTimeout);
            HttpConnectionParams.setSocketBufferSize(this.params, 8192);

            // This client is built only to borrow its connection manager's default scheme
            // registry, which is then reused for every connection manager made below.
            DefaultHttpClient templateHttpClient = new DefaultHttpClient();
            this.schemeRegistry = templateHttpClient.getConnectionManager()
                    .getSchemeRegistry();
        }

        @Override
        public DefaultHttpClient getDefaultHttpClient()
        {
            // Each call builds a new connection manager and client; nothing here caches or reuses
            // them.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(this.params,
                    this.schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, this.params);

            // Add gzip support
            httpClient.addRequestInterceptor(new HttpRequestInterceptor()
            {
                @Override
                public void process(
                        final HttpRequest request,
                        final HttpContext context)
                {
                    // Only adds gzip when the caller hasn't set its own Accept-Encoding, so an
                    // explicit header from an ApiCall is kept.
                    if (!request.containsHeader(HEADER_ACCEPT_ENCODING))
                    {
                        request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
                    }
                }
            });

            httpClient.addResponseInterceptor(new HttpResponseInterceptor()
            {

                @Override
                public void process(
                        final HttpResponse response,
                        final HttpContext context)
                {
                    HttpEntity entity = response.getEntity();
                    // A response with no entity, or an entity with no Content-Encoding, is left as
                    // it is.
                    Header ceheader = entity == null ? null : entity.getContentEncoding();
                    if (ceheader != null)
                    {
                        HeaderElement[] codecs = ceheader.getElements();
                        for (HeaderElement codec : codecs)
                        {
                            // The header is checked element by element, case-insensitively, so
                            // gzip is found even in a list of several encodings. The entity is
                            // wrapped at most once, and the loop returns at the first match.
                            if (codec.getName().equalsIgnoreCase(ENCODING_GZIP))
                            {
                                response.setEntity(new AbstractHttpClient.InflatingEntity(response
                                        .getEntity()));
                                return;
                            }
                        }
                    }
                }

            });
            return httpClient;
        }
    }

    /**
     * Bridges the Messenger to the service: each message goes first to onHandleMessage, and
     * reaches the built-in handleMessage only when that returns false.
     */
    static class IncomingHandler extends Handler<ParallelApiService>
    {
        public IncomingHandler(ParallelApiService inRef)
        {
            super(inRef);
        }

        @Override
        public void handleMessage(Message inMessage)
        {
            // When getRef() yields no service, the message is dropped silently.
            if (getRef() != null)
            {
                ParallelApiService ref = getRef();
                if (!ref.onHandleMessage(inMessage))
                {
                    ref.handleMessage(inMessage);
                }
            }
        }
    }
}
