/*
 * Binds to a Service of type T and talks to it through Messenger objects. Messages passed to
 * sendMessage before the connection arrives wait in a queue and are flushed in order once
 * onServiceConnected runs, after an optional register message that carries the reply messenger.
 * destroy sends the matching unregister message and unbinds. Replies from the service arrive on
 * IncomingHandler and go first to the overridable handleMessage; any it does not consume go to the
 * listener, which also hears about failed sends.
 */
package mobi.zennotix.persgroep.tvapp.utils;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.ConcurrentLinkedQueue;

import mobi.zennotix.android.common.utils.Log;

public class ServiceMessenger<T extends Service> {
    private static final String LOG_TAG = ServiceMessenger.class.getSimpleName();
    /**
     * Holds messages sent while unbound, first in first out; it is emptied only in
     * onServiceConnected.
     */
    private final ConcurrentLinkedQueue<Message> messageQueue = new ConcurrentLinkedQueue<>();
    private final Context context;
    private final Class<T> clazz;
    private final Configuration configuration;
    private Messenger serviceMessenger;
    /**
     * Volatile so isBound can be read without the lock; it turns true only when the connection
     * arrives, not when create asks to bind.
     */
    private volatile boolean bound = false;
    /**
     * A Handler made with no Looper argument uses the Looper of the thread running the
     * constructor, so instances must be built on a thread that has one, and replies are handled on
     * that thread.
     */
    private final Messenger incomingMessenger = new Messenger(new IncomingHandler());
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The messenger is stored before the bound flag is raised, so code that sees bound
            // already finds a target to send to.
            setServiceMessenger(new Messenger(service));
            setBound(true);

            // If configuration is set to true, try to register the client
            if (getConfiguration().shouldRegisterClient()) {
                try {
                    Message msg = Message.obtain(null, getConfiguration().MSG_SERVICE_REGISTER);
                    msg.replyTo = getIncomingMessenger();
                    getServiceMessenger().send(msg);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Exception occurred while trying to register client", e);
                }
            }

            while (!messageQueue.isEmpty()) {
                Message msg = messageQueue.poll();
                try {
                    // A failed send is reported to the listener together with that message, and
                    // the loop moves on to the next one.
                    getServiceMessenger().send(msg);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception occurred while trying to send message", e);

                    // Dispatch error message
                    dispatchError(msg, e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, sendMessage falls back to queueing until the service connects
            // again.
            setBound(false);
            setServiceMessenger(null);
        }
    };
    private ServiceMessengerListener listener;

    /**
     * The listener may be null; incoming messages and errors are then dropped.
     */
    public ServiceMessenger(Context context, Class<T> clazz, Configuration configuration, ServiceMessengerListener listener) {
        this.context = context;
        this.clazz = clazz;
        this.configuration = configuration;
        this.listener = listener;
    }

    public ServiceMessenger(Context context, Class<T> clazz) {
        this(context, clazz, new Configuration());
    }

    public ServiceMessenger(Context context, Class<T> clazz, Configuration configuration) {
        this(context, clazz, configuration, null);
    }

    public ServiceMessenger(Context context, Class<T> clazz, ServiceMessengerListener listener) {
        this(context, clazz, new Configuration(), listener);
    }

    /**
     * Invoked to bind to the service
     */
    public final synchronized void create() {
        if (!isBound()) {
            Intent serviceIntent = new Intent(context, clazz);
            try {
                // Binding goes through the application context, and destroy unbinds through the
                // same context, as Android requires the pair to match.
                getContext().getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception occured while trying to bind to service", e);
            }
        }
    }

    /**
     * Invoked to unbind from the service
     */
    public final synchronized void destroy() {
        // Unregisters before unbinding, while the connection can still carry the message. A
        // binding whose connection has not come yet is let go too, and a later create binds again.
        if (isBound()) {
            // If configuration is set to true, try to unregister the client
            if (getConfiguration().shouldRegisterClient() && getServiceMessenger() != null) {
                try {
                    Message msg = Message.obtain(null, getConfiguration().MSG_SERVICE_UNREGISTER);
                    msg.replyTo = getIncomingMessenger();
                    getServiceMessenger().send(msg);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Received RemoteException when trying to unregister client", e);
                }
            }
        }

        // Unbinding is tried even when not bound; if no binding exists the platform throws, and
        // that is only logged here.
        try {
            getContext().getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Received exception while trying to unbind service", e);
        }
        setBound(false);
        setServiceMessenger(null);
    }

    public final void sendMessage(Message message) {
        if (message == null) {
            throw new NullPointerException("Message should not be NULL.");
        }

        // The caller's replyTo is always replaced by this client's incoming messenger, so replies
        // come back here.
        message.replyTo = getIncomingMessenger();

        if (isBound()) {
            try {
                getServiceMessenger().send(message);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception occurred while trying to send message", e);
                // Dispatch error message
                dispatchError(message, e);
            }
        } else {
            messageQueue.add(message);
        }
    }

    /**
     * A subclass sees each incoming message first through handleMessage; returning true keeps it
     * from the listener.
     */
    private final void onHandleMessage(Message msg) {
        if (!handleMessage(msg)) {
            // Unhandled messages are dispatched to the listener
            dispatchMessage(msg);
        }
    }

    protected boolean handleMessage(Message msg) {
        // By default nothing is consumed, so every incoming message reaches the listener.
        return false;
    }

    public boolean isBound() {
        return bound;
    }

    private synchronized void setBound(boolean bound) {
        this.bound = bound;
    }

    public Messenger getServiceMessenger() {
        return serviceMessenger;
    }

    private void setServiceMessenger(Messenger serviceMessenger) {
        this.serviceMessenger = serviceMessenger;
    }

    public Messenger getIncomingMessenger() {
        return incomingMessenger;
    }

    protected Configuration getConfiguration() {
        return configuration;
    }

    public Context getContext() {
        return context;
    }

    public ServiceMessengerListener getListener() {
        return listener;
    }

    public void setListener(ServiceMessengerListener listener) {
        this.listener = listener;
    }

    private void dispatchMessage(Message msg) {
        if (getListener() != null) {
            getListener().onServiceMessengerMessage(msg);
        }
    }

    private void dispatchError(Message outgoingMessage, Exception exception) {
        if (getListener() != null) {
            getListener().onServiceMessengerError(outgoingMessage, exception);
        }
    }

    public interface ServiceMessengerListener {
        void onServiceMessengerMessage(Message msg);
        void onServiceMessengerError(Message outgoingMessage, Exception exception);
    }

    /**
     * Handler of incoming messages from the service.
     */
    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    }

    /**
     * Defaults are register code 100, unregister code 200 and registration on. The codes are
     * public fields read on connect and in destroy, so set them before calling create.
     */
    public static class Configuration {

        public int MSG_SERVICE_REGISTER = 100;
        public int MSG_SERVICE_UNREGISTER = 200;

        private boolean shouldRegisterClient = true;

        public boolean shouldRegisterClient() {
            return shouldRegisterClient;
        }

        /**
         * Determines if the client should be registered. Some services do keep track of the different clients that got connected to it,
         * some don't need that
         * @param registerClient true if we should register the client
         */
        public void setRegisterClient(boolean registerClient) {
            this.shouldRegisterClient = registerClient;
        }
    }
}
