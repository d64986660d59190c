/*
 * Lets an app component run ApiCalls in ApiService, or in a service given by intent, through
 * Messenger IPC. create binds the service. startApiCallForResult packs the call's class name and
 * optional parameter bundles into an execute message. That message is sent at once when bound, or
 * queued in pendingMessages until onServiceConnected registers this client and flushes the queue.
 * Replies come back through replyMessenger and reach the listener. destroy undoes create: it drops
 * queued calls, unregisters and unbinds.
 */
package mobi.zennotix.android.common.http.api.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.http.api.ApiCall;
import mobi.zennotix.android.common.http.api.services.ApiService;
import mobi.zennotix.android.common.utils.Log;

/**
 * Client side of an API service: binds the service, registers for its results and asks it to run
 * ApiCalls by class. Calls asked for before the service is bound are sent once it is. Every result
 * the service sends reaches the listener with the call's request code.
 */
public class ApiMessenger {

	private static final String LOG_TAG = ApiMessenger.class.getSimpleName();

	/**
	 * Held as the application context (see the constructor), so the binding is not tied to a
	 * caller's activity object.
	 */
	private final Context context;
	private final ApiMessengerListener listener;
	/**
	 * Execute messages asked for while no service messenger is set; its lock is also taken by
	 * onServiceConnected, destroy and startApiCallForResult.
	 */
	private final List<Message> pendingMessages = new ArrayList<Message>();
	/**
	 * The handler runs on the main looper, so listener callbacks arrive on the UI thread. Only
	 * success and failure messages are passed on, with arg1 given as the request code.
	 */
	private final Messenger replyMessenger = new Messenger(new android.os.Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message inMessage) {
			if (listener != null && (inMessage.what == ApiService.RESULT_SUCCESS || inMessage.what == ApiService.RESULT_FAILED)) {
				listener.onApiCallResult(inMessage.arg1, inMessage.what, inMessage.getData());
			}
		}
	});
	private Messenger serviceMessenger;
	/**
	 * True only when bindService reported success, so destroy unbinds just a binding that exists.
	 */
	private boolean bindRequested;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName inName, IBinder inBinder) {
			synchronized (pendingMessages) {
				serviceMessenger = new Messenger(inBinder);
				// Registration is sent before the queued calls, and those go out in the order they
				// were asked for.
				send(Message.obtain(null, ApiService.MSG_REGISTER_CLIENT));
				for (Message message : pendingMessages) {
					send(message);
				}
				pendingMessages.clear();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName inName) {
			// Calls asked for after this are queued until onServiceConnected runs again.
			serviceMessenger = null;
		}
	};

	public ApiMessenger(Context inContext) {
		this(inContext, null);
	}

	public ApiMessenger(Context inContext, ApiMessengerListener inListener) {
		context = inContext.getApplicationContext();
		listener = inListener;
	}

	/**
	 * Binds the sequential ApiService.
	 */
	public void create() {
		create(new Intent(context, ApiService.class));
	}

	public void create(Intent inServiceIntent) {
		// bindService returns false when the service cannot be bound; then nothing connects and
		// calls stay queued.
		bindRequested = context.bindService(inServiceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	public void destroy() {
		// Queued calls are dropped, and a bound service is told to forget this client before the
		// messenger is cleared.
		synchronized (pendingMessages) {
			pendingMessages.clear();
			if (serviceMessenger != null) {
				send(Message.obtain(null, ApiService.MSG_UNREGISTER_CLIENT));
				serviceMessenger = null;
			}
		}
		if (bindRequested) {
			bindRequested = false;
			context.unbindService(connection);
		}
	}

	public void startApiCallForResult(int inRequestCode, Class<? extends ApiCall<?>> inApiCallClass) {
		startApiCallForResult(inRequestCode, inApiCallClass, null, null);
	}

	public void startApiCallForResult(int inRequestCode, Class<? extends ApiCall<?>> inApiCallClass, Bundle inHttpRequestParams, Bundle inConstructorParams) {
		Bundle data = new Bundle();
		// Only the class name crosses to the service; a null bundle is simply left out of the
		// data.
		data.putString("class_name", inApiCallClass.getName());
		if (inHttpRequestParams != null) {
			data.putBundle("http_request_params", inHttpRequestParams);
		}
		if (inConstructorParams != null) {
			data.putBundle("contructor_params", inConstructorParams);
		}
		// arg1 carries the request code, and what marks the message as an execute request.
		Message message = Message.obtain(null, ApiService.MSG_EXECUTE, inRequestCode, 0);
		message.setData(data);

		synchronized (pendingMessages) {
			if (serviceMessenger != null) {
				send(message);
			} else {
				pendingMessages.add(message);
			}
		}
	}

	private void send(Message inMessage) {
		// Every outgoing message names replyMessenger as its reply target, so answers come back to
		// this instance.
		inMessage.replyTo = replyMessenger;
		try {
			serviceMessenger.send(inMessage);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "could not reach the API service", e);
		}
	}

	/**
	 * Called on the main thread with the request code given to startApiCallForResult,
	 * RESULT_SUCCESS or RESULT_FAILED, and the reply's data bundle.
	 */
	public interface ApiMessengerListener {
		void onApiCallResult(int inRequestCode, int inResultCode, Bundle inData);
	}
}
