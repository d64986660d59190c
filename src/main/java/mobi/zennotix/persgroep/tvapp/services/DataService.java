/*
 * Android bound service that takes request messages from clients through a Messenger and turns
 * each into a sequence of API calls run row by row. When a sequence ends, it sends a success or
 * error message to every registered client. Calls that share a path while one is still in flight
 * are merged, so one network call feeds several listeners. A path that succeeded within its call's
 * max cache time is skipped. Results arrive from ParallelApiServiceMessenger in onApiCallResult,
 * which passes them to the waiting sequences, and each sequence moves on through startNextRow
 * until it reports back via onApiRequestSequenceFinished.
 */
package mobi.zennotix.persgroep.tvapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mobi.zennotix.android.common.http.api.utils.ApiMessenger;
import mobi.zennotix.android.common.http.api.utils.ApiMessenger.ApiMessengerListener;
import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.persgroep.tvapp.api.BaseApiCall;
import mobi.zennotix.persgroep.tvapp.api.BroadcastersApiCall;
import mobi.zennotix.persgroep.tvapp.api.NowPlayingApiCall;
import mobi.zennotix.persgroep.tvapp.api.ProgramApiCall;
import mobi.zennotix.persgroep.tvapp.api.ProgramDetailApiCall;
import mobi.zennotix.persgroep.tvapp.api.ThemeApiCall;
import mobi.zennotix.persgroep.tvapp.api.ThemeProgramApiCall;
import mobi.zennotix.persgroep.tvapp.contentproviders.NowOnTvContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.ProgramDetailContentProvider;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;
import mobi.zennotix.persgroep.tvapp.utils.ParallelApiServiceMessenger;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;

public class DataService extends Service implements ApiMessenger.ApiMessengerListener {

	/**
	 * Shared messenger configuration; the static block below gives it this service's register and
	 * unregister codes and sets its register-client flag.
	 */
	public static final ServiceMessenger.Configuration MESSENGER_CONFIGURATION = new ServiceMessenger.Configuration();

	public final static int MSG_SERVICE_REGISTER = 10;
	public final static int MSG_SERVICE_UNREGISTER = 20;
	/**
	 * Response messages keep the original request code in what, put SUCCESS or ERROR in arg1, and
	 * echo the client's answer code in arg2.
	 */
	public final static int MSG_SERVICE_SUCCESS = 30;
	public final static int MSG_SERVICE_ERROR = 40;
	
	public final static int MSG_REQUEST_BROADCASTERS = 100;
	public final static int MSG_REQUEST_NOW_PLAYING = 200;
	public final static int MSG_REQUEST_EPG = 300;
	public final static int MSG_REQUEST_THEMES = 400;
    public final static int MSG_REQUEST_PROGRAM_DETAIL = 500;
    public final static int MSG_REQUEST_THEME_DETAIL = 600;
    private final static String LOG_TAG = DataService.class.getSimpleName();

	static {
		MESSENGER_CONFIGURATION.MSG_SERVICE_REGISTER = MSG_SERVICE_REGISTER;
		MESSENGER_CONFIGURATION.MSG_SERVICE_UNREGISTER = MSG_SERVICE_UNREGISTER;
		MESSENGER_CONFIGURATION.setRegisterClient(true);
	}

	private ParallelApiServiceMessenger apiServiceMessenger;
	private Messenger messenger;
    /**
     * Generated request codes start above this value, so the first one handed out is 55001.
     */
    private volatile int lastRequestCode = 55000;
    /**
     * Maps each in-flight request code to every listener waiting on it; this map's monitor also
     * guards pathToRequestCodeMapping, so the two are always updated together.
     */
    private final Map<Integer, List<ApiMessengerListener>> apiRequestMapping = new ConcurrentHashMap<Integer, List<ApiMessengerListener>>();
    
    // this map contains the paths that are still waiting a response, and links them to the request that was sent so we can put them together to check the cache
    private final Map<String, Integer> pathToRequestCodeMapping = new ConcurrentHashMap<String, Integer>();
    
    /**
     * Client Messengers that receive every finished-sequence response; all access goes through
     * synchronized blocks on this list.
     */
    private final List<Messenger> listenerList = new ArrayList<Messenger>();
    /**
     * Holds each submitted sequence from start until onApiRequestSequenceFinished removes it.
     */
    private final List<ApiRequestSequence> ongoingOperations = new ArrayList<ApiRequestSequence>();

    /**
     * Path to time of its last successful response; startApiCallIfRequired compares against it to
     * skip calls that are still fresh.
     */
    private Map<String, Date> knownLastFetchedDates = new ConcurrentHashMap<String, Date>();
	@Override
	public IBinder onBind(Intent intent) {
		// The messenger is created in onCreate, so binding relies on onCreate having run first.
		return messenger.getBinder();
	}
	
	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * Clear caches on service startup
		 */
		 int nowRows = getContentResolver().delete(NowOnTvContentProvider.NOW_ON_TV_URI, null, null); 
		 // The now and later tables are emptied on every start command, so those lists are always
		 // fetched again.
		 int laterRows = getContentResolver().delete(NowOnTvContentProvider.LATER_ON_TV_URI, null, null);
		 
		 Log.v(LOG_TAG, "Cache cleanup: " + nowRows + " 'NOW' rows were removed, " + laterRows + " 'LATER' rows were removed");
		 
		 // Computes midnight of today and then steps back two days; at 15:30 on a Wednesday this
		 // gives Monday 00:00:00.000, so EPG rows for Monday, Tuesday and today survive and older
		 // ones are deleted.
		 Calendar calendar = Calendar.getInstance();
		 calendar.set(Calendar.HOUR_OF_DAY, 0);
		 calendar.set(Calendar.MINUTE, 0);
		 calendar.set(Calendar.SECOND, 0);
		 calendar.set(Calendar.MILLISECOND, 0);
		 calendar.add(Calendar.DAY_OF_YEAR, -2);
		 Date oldestDate = calendar.getTime();
		 
		 // we delete every EPG row associated with a day before the start of two days ago
		 int epg_rows = getContentResolver().delete(ProgramDetailContentProvider.BROADCASTER_CONTENT_URI, "associated_day < date(?)", new String[] { DateUtil.simpleDateStringFromDate(oldestDate) });
		 Log.v(LOG_TAG, "Cache cleanup: " + epg_rows + " 'EPG' rows were removed");
		 
	        // START_STICKY asks the system to recreate the service after it is killed, which runs
	        // this cleanup again.
	        return START_STICKY;
	    }

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOG_TAG, "DataService.onCreate()");
		
		// The no-argument Handler binds to the looper of the thread running onCreate, so every
		// client message is handled there; null messages are dropped.
		messenger = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg != null) {
					onHandleMessage(msg);
				}
			}
		});
		
        // The service passes itself as the listener, so every API result comes back through
        // onApiCallResult.
        apiServiceMessenger = new ParallelApiServiceMessenger(this, this);
		apiServiceMessenger.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(LOG_TAG, "DataService.onDestroy()");
		
		// After this, clients are cleared and no finished sequence can reach them.
		apiServiceMessenger.destroy();
		apiServiceMessenger = null;
		messenger = null;
		clearAllListeners();
	}
	
	/*
	 * Message handling
	 */
	protected void onHandleMessage(Message msg) {
		ApiRequestSequence apiRequestSequence;
		
		// Every request case uses msg.what as the sequence's request code and msg.arg1 as its
		// answer code; register and unregister use msg.replyTo, and unknown codes are ignored
		// without a reply.
		switch (msg.what) {
		case MSG_SERVICE_REGISTER:
			addListener(msg.replyTo);
			break;
		case MSG_SERVICE_UNREGISTER:
			removeListener(msg.replyTo);
			break;
		case MSG_REQUEST_BROADCASTERS:
			apiRequestSequence = new ApiRequestSequence();
			apiRequestSequence.setRequestCode(msg.what);
			apiRequestSequence.setAnswerCode(msg.arg1);
			apiRequestSequence.addSequentialRequest(new BroadcastersApiCall(null), null);
			
			submitApiRequestSequence(apiRequestSequence);
			break;
		case MSG_REQUEST_NOW_PLAYING:
			apiRequestSequence = new ApiRequestSequence();
			apiRequestSequence.setRequestCode(msg.what);
			apiRequestSequence.setAnswerCode(msg.arg1);
			apiRequestSequence.addSequentialRequest(new BroadcastersApiCall(null), null);
			// Now-playing sits in a second row, so it starts only after the broadcasters row has
			// completed, either from the network or from cache.
			apiRequestSequence.addSequentialRequest(new NowPlayingApiCall(null), null);
			
			submitApiRequestSequence(apiRequestSequence);
			break;
		case MSG_REQUEST_EPG:
			Bundle programBundle = msg.getData();
			// Both keys are required; if either is missing, only an error is logged and the client
			// never gets a response.
			if (programBundle != null && programBundle.containsKey("broadcasterId") && programBundle.containsKey("programDay")) {
				apiRequestSequence = new ApiRequestSequence();
				apiRequestSequence.setRequestCode(msg.what);
				apiRequestSequence.setAnswerCode(msg.arg1);
				// On an empty sequence addParallelRequest creates the first row; the bundle goes
				// both to the call's constructor and, as extras, to the API service.
				apiRequestSequence.addParallelRequest(new ProgramApiCall(programBundle), programBundle);
				
				submitApiRequestSequence(apiRequestSequence);
			} else {
				Log.e(LOG_TAG, "Could not start operation - incorrect message");
			}
			
			break;
		case MSG_REQUEST_THEMES:
			apiRequestSequence = new ApiRequestSequence();
			apiRequestSequence.setRequestCode(msg.what);
			apiRequestSequence.setAnswerCode(msg.arg1);
			apiRequestSequence.addSequentialRequest(new ThemeApiCall(null), null);
			
			submitApiRequestSequence(apiRequestSequence);
			break;
        case MSG_REQUEST_PROGRAM_DETAIL:
            Bundle programDetailBundle = msg.getData();
            // Without programId, nothing is started and no response is sent.
            if (programDetailBundle != null && programDetailBundle.containsKey("programId")) {
                apiRequestSequence = new ApiRequestSequence();
                apiRequestSequence.setRequestCode(msg.what);
                apiRequestSequence.setAnswerCode(msg.arg1);
                apiRequestSequence.addSequentialRequest(new ProgramDetailApiCall(programDetailBundle), programDetailBundle);

                submitApiRequestSequence(apiRequestSequence);
            } else {
                Log.e(LOG_TAG, "Could not start operation - incorrect message");
            }

            break;
        case MSG_REQUEST_THEME_DETAIL:
            Bundle themeDetailBundle = msg.getData();
            // Without a theme id, nothing is started and no response is sent.
            if (themeDetailBundle != null && themeDetailBundle.containsKey(ThemeProgramApiCall.THEME_ID)) {
                apiRequestSequence = new ApiRequestSequence();
                apiRequestSequence.setRequestCode(msg.what);
                apiRequestSequence.setAnswerCode(msg.arg1);
                // The theme's programs are listed joined to their broadcasters, so those come first.
                apiRequestSequence.addSequentialRequest(new BroadcastersApiCall(null), null);
                apiRequestSequence.addSequentialRequest(new ThemeProgramApiCall(themeDetailBundle), themeDetailBundle);

                submitApiRequestSequence(apiRequestSequence);
            } else {
                Log.e(LOG_TAG, "Could not start operation - incorrect message");
            }

            break;

			default:
		}
	}
	
	/**
	 * Adds the sequence to ongoingOperations before starting it, because a row served entirely
	 * from cache can finish it during start().
	 */
	private void submitApiRequestSequence(ApiRequestSequence apiRequestSequence) {
		// we keep the ongoing sequence until it's done
		ongoingOperations.add(apiRequestSequence);
		
		// we start the operation
		apiRequestSequence.start();
	}
	
	/**
	 * Called by a sequence when it runs out of rows, fails or is cancelled; it builds the one
	 * response that all clients receive.
	 */
	protected void onApiRequestSequenceFinished(ApiRequestSequence apiRequestSequence) {
		Log.v(LOG_TAG, "API request sequence has finished");

		// we get rid of the current ongoing operation
		ongoingOperations.remove(apiRequestSequence);
		
		// we create the message for the user
		Message message = 
				Message.obtain(null, apiRequestSequence.getRequestCode(), 
							   apiRequestSequence.isFailed() ? MSG_SERVICE_ERROR :MSG_SERVICE_SUCCESS, apiRequestSequence.getAnswerCode());
		
		// On success failedBundleData is still null, so only failures carry data.
		message.setData(apiRequestSequence.getFailedBundleData());
		
		dispatchResponse(message);
	}

	/*
	 * API HELPERS
	 */
	private int startApiCallIfRequired(BaseApiCall apiCall, Bundle extras, ApiMessenger.ApiMessengerListener listener) {
		int requestCode = -1;
		// we check the response mapping, if the same request has already been started, the listener will get the response as well
		synchronized (apiRequestMapping) {
			Integer currentRequestCode = pathToRequestCodeMapping.get(apiCall.getPath());
			// The path lookup and the listener add happen under one lock, so a result cannot be
			// dispatched between them.
			if (currentRequestCode != null) {
				List<ApiMessengerListener> participatingListeners = apiRequestMapping.get(currentRequestCode);
				if (participatingListeners != null) {
					participatingListeners.add(listener);
					requestCode = currentRequestCode;
					return requestCode;
				}
			}
		}
		
	    Date lastFetchDate = knownLastFetchedDates.get(apiCall.getPath());
	    Date currentDate = new Date();
	    // Multiplying by 1000L makes the product long, so large cache times in seconds do not
	    // overflow int.
	    if (lastFetchDate == null || currentDate.getTime() - lastFetchDate.getTime() >= apiCall.getMaxCacheTimeInSeconds() * 1000L) {
	    	 // we start a new request
			 requestCode = nextRequestCode();
			 
			 synchronized (apiRequestMapping) {
				 List<ApiMessengerListener> apiCallbacks = new ArrayList<ApiMessenger.ApiMessengerListener>();
				 apiCallbacks.add(listener);
				 
				 // Registering the path before the call starts lets any later caller for the same
				 // path join this request instead of sending a duplicate.
				 pathToRequestCodeMapping.put(apiCall.getPath(), requestCode);
				 apiRequestMapping.put(requestCode, apiCallbacks);
			 }
			 
			 // Only the call's class goes to the API service, with the extras as its parameters;
			 // this instance is used here only for its path and cache time.
			 apiServiceMessenger.startApiCallForResult(requestCode, apiCall.getClass(), null, extras);
	    }

		return requestCode;
	}
	
	@Override
	public void onApiCallResult(int requestCode, int resultCode, Bundle data) {
		Log.v(LOG_TAG, "Received API callback: requestCode=" + requestCode + " -- result=" + resultCode);
		
		synchronized (apiRequestMapping) {
			String completedPath = null;

			// we update the cache timer list (only if there was an actual answer)
			for (Map.Entry<String, Integer> item : pathToRequestCodeMapping.entrySet())
			{
			    // The Integer value is unboxed for this comparison, so codes are compared by
			    // value.
			    if (item.getValue() == requestCode)
			    {
			        completedPath = item.getKey();
			        break;
			    }
			}
			if (completedPath != null) {
				// Only RESULT_SUCCESS counts as success, as in ApiRequestSequence.onApiCallResult,
				// so a failed response never starts a cache window for the path.
				if (resultCode == ParallelApiService.RESULT_SUCCESS) {
					knownLastFetchedDates.put(completedPath, new Date());	
				}
				// Removing the path lets the next request for it either hit the cache window or
				// start a new call.
				pathToRequestCodeMapping.remove(completedPath);
			}
			else  {
				Log.i(LOG_TAG, "Request was not found in ongoing requests (DataService)");
			}
			
			if (apiRequestMapping.containsKey(requestCode)) {
				Log.v(LOG_TAG, "A listener was configured for handling the response");
				
				List<ApiMessengerListener> apiMessengerListeners = apiRequestMapping.get(requestCode);
				
				ApiMessengerListener listener;
				// Each joined listener gets the same result; a sequence listener may start its
				// next row from here, and that re-enters this lock on the same thread, which
				// Java's reentrant monitors allow.
				for (Iterator<ApiMessengerListener> iterator = apiMessengerListeners.iterator(); iterator.hasNext();) {
					listener = iterator.next();
					listener.onApiCallResult(requestCode, resultCode, data);
				}
				
				apiRequestMapping.remove(requestCode);
			} else {
				Log.i(LOG_TAG, "API callback not handled by DataService");
			}
		}
	}
	
	/*
	 * RequestCode generation
	 */
	private synchronized int nextRequestCode() {
		// Synchronized so concurrent callers never get the same code.
		return ++lastRequestCode;
	}
	
	/*
	 * Listener helpers
	 */
	private void addListener(Messenger listener) {
		synchronized (listenerList) {
			listenerList.add(listener);
		}
	}
	
	private void removeListener(Messenger listener) {
		synchronized (listenerList) {
			listenerList.remove(listener);
		}
	}
	
	private void clearAllListeners() {
		synchronized (listenerList) {
			listenerList.clear();
		}
	}
	
	/*
	 * Dispatching result helper
	 */
	private void dispatchResponse(Message responseMessage) {
		synchronized (listenerList) {
			// Each client gets its own copy, because a sent Message belongs to the receiving queue
			// and cannot be sent again.
			for (Messenger messenger : listenerList) {
				try {
					Message newMessage = Message.obtain();
					newMessage.copyFrom(responseMessage);
					
					messenger.send(newMessage);
				} catch (RemoteException ex) {
					// A client that throws is only logged; it stays in the list and the loop goes
					// on to the others.
					Log.v(LOG_TAG, "RemoteException occurred while trying to inform listeners", ex);
				}
			}
		}
	}
	
	/*
	 * Data classes to keep track of request states
	 */
	private class ApiRequestTuple {
		private final BaseApiCall apiCall;
		private final Bundle params;
		
		public ApiRequestTuple(BaseApiCall apiCall, Bundle params) {
			this.apiCall = apiCall;
			this.params = params;
		}
		
		public BaseApiCall getApiCall() {
			return apiCall;
		}
		
		public Bundle getParams() {
			return params;
		}
	}
	/**
	 * Runs rows of calls in order, where each row's calls run in parallel; currentRow is -1 until
	 * start(), and pendingRequests holds the codes the current row still awaits.
	 */
	private class ApiRequestSequence implements ApiMessengerListener {
		private final List<List<ApiRequestTuple>> apiRequests = new ArrayList<List<ApiRequestTuple>>();
		private int requestCode;
		private int answerCode = 0;
		
		private volatile int currentRow = -1;
		
		private boolean cancelled = false;
		private boolean failed = false;
		private Bundle failedBundleData = null;
		
		private final Set<Integer> pendingRequests = new HashSet<Integer>();
		
		/**
		 * Appends to the last row; for example, addSequentialRequest(A) then addParallelRequest(B)
		 * gives one row [A, B].
		 */
		public void addParallelRequest(BaseApiCall apiCall, Bundle params) {
			if (apiRequests.isEmpty()) {
				apiRequests.add(new ArrayList<ApiRequestTuple>());
			}
			
			apiRequests.get(apiRequests.size() - 1).add(new ApiRequestTuple(apiCall, params));
		}
		
		/**
		 * Always opens a new row, so this call waits for every earlier row to finish.
		 */
		public void addSequentialRequest(BaseApiCall apiCall, Bundle params) {
			List<ApiRequestTuple> tuple = new ArrayList<ApiRequestTuple>();
			tuple.add(new ApiRequestTuple(apiCall, params));
			apiRequests.add(tuple);
		}
		
		public void start() {
			startNextRow();
		}
		
		/**
		 * The flag only takes effect the next time startNextRow runs.
		 */
		public void cancel() {
			this.cancelled = true;
		}
		
		private void startNextRow() {
			// The sequence refuses to move on while codes are pending; the last result to arrive
			// triggers the next step instead.
			if (!pendingRequests.isEmpty()) {
				Log.e(LOG_TAG, "There are requests pending, and yet startNextRow() is called - this should never happen");
			} else {
				// we check the current row index and start the next one if possible
				currentRow++;
				if (isCancelled() || isFailed() || currentRow >= apiRequests.size()) {
					// if any of the steps required to stop the operation, we do this, otherwise we continue
					onApiRequestSequenceFinished(this);
				} else {
					// we start the next row
					List<ApiRequestTuple> rowRequests = apiRequests.get(currentRow);
					if (rowRequests.size() == 0) {
						// Empty rows are skipped by recursing to the next index.
						startNextRow();
					} else {
						synchronized (pendingRequests) {
							// we add the tuples to the request state
							for (ApiRequestTuple requestRow : rowRequests) {
								int code = startApiCallIfRequired(requestRow.getApiCall(), requestRow.getParams(), this);
								// -1 means the call was skipped because of the cache, so there is
								// nothing to wait for.
								if (code != -1) {
									pendingRequests.add(code);
								}
							}

							// every request of this row was served from cache, so nothing is pending
							if (pendingRequests.size() == 0) {
								startNextRow();
							}
						}
					}
				}
			}
		}
		
		@Override
		public void onApiCallResult(int requestCode, int resultCode, Bundle data) {
			Log.v(LOG_TAG, "Request finished: " + requestCode);

			// we get rid of the request
			synchronized (pendingRequests) {
				pendingRequests.remove(requestCode);
			}

			// we check the result, a failure determines the operation overall result
			if (resultCode != ParallelApiService.RESULT_SUCCESS) {
				Log.e(LOG_TAG, "Request FAILED - " + data.toString());
				
				// One failure marks the whole sequence, and its bundle becomes the data of the
				// error response.
				failed = true;
				failedBundleData = data;
			}
			
			// Once failed, every further result calls startNextRow, which ends the sequence only
			// after the last pending code has been removed.
			if (isFailed() || isCancelled() || pendingRequests.isEmpty()) {
				startNextRow();
			}
		}

		public boolean isFailed() {
			return failed;
		}
		
		public boolean isCancelled() {
			return cancelled;
		}

		public Bundle getFailedBundleData() {
			return failedBundleData;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public void setRequestCode(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getAnswerCode() {
			return answerCode;
		}

		public void setAnswerCode(int answerCode) {
			this.answerCode = answerCode;
		}
	}
	
	/*
	 * Message factory for building messages that will be used to communicate with the service
	 */
	public final static class MessageFactory {
		
		/**
		 * Each request's arg1 is a random int that comes back as arg2 of the response, which lets
		 * a client match a response to its request; arg2 is always 0.
		 */
		private final static Random rnd = new Random();
		
		/**
		 * Uses the now-playing code, so its response comes after both the broadcasters row and the
		 * now-playing row.
		 */
		public static Message requestNowOrLater() {
			return Message.obtain(null, MSG_REQUEST_NOW_PLAYING, rnd.nextInt(), 0);
		}
		
		public static Message requestBroadcasters() {
			return Message.obtain(null, MSG_REQUEST_BROADCASTERS, rnd.nextInt(), 0);
		}
		
		/**
		 * The broadcaster must be non-null, since its id is read; the date is stored as a
		 * Serializable under the key the service checks.
		 */
		public static Message requestEpgData(Broadcaster broadcaster, Date date) {
			Message msg = Message.obtain(null, MSG_REQUEST_EPG, rnd.nextInt(), 0);
			Bundle bundle = new Bundle();
			
			bundle.putString("broadcasterId", broadcaster.getId());
			bundle.putSerializable("programDay", date);
			
			msg.setData(bundle);
			return msg;
		}
		
		public static Message requestThemes() {
			return Message.obtain(null, MSG_REQUEST_THEMES, rnd.nextInt(), 0);
		}

        /**
         * Puts programId in the bundle, the key the service requires before it starts a detail
         * request.
         */
        public static Message requestProgramDetail(String programId) {
            Message msg = Message.obtain(null, MSG_REQUEST_PROGRAM_DETAIL, rnd.nextInt(), 0);
            Bundle bundle = new Bundle();

            bundle.putString("programId", programId);

            msg.setData(bundle);
            return msg;
        }

        /**
         * Uses the same key constant that the service checks and that the theme program call
         * receives.
         */
        public static Message requestThemeDetail(String themeID) {
            Message msg = Message.obtain(null, MSG_REQUEST_THEME_DETAIL, rnd.nextInt(), 0);
            Bundle bundle = new Bundle();

            bundle.putString(ThemeProgramApiCall.THEME_ID, themeID);

            msg.setData(bundle);
            return msg;
        }
	}
}
