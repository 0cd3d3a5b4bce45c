/*
 * Runs a foreground Android service that exchanges JSON-RPC messages with a device over one UDP
 * socket on port 4000. Start intents carrying one of the action strings become Command threads;
 * each builds a request, sends it and reports a status code to the ResultReceiver carried in that
 * intent. On creation an InitThread asks the device for its info, stores the reply in
 * ConnectionFragment statics, and only then starts the ReceiverThread, so the two never read the
 * socket at once. The ReceiverThread passes events to the static event receiver and matches call
 * results, in order, against a shared queue of pending calls. onDestroy waits for both threads
 * before closing the socket.
 */
package com.ralvevia.dmngremote.abus.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.activities.NotificationActivity;
import com.ralvevia.dmngremote.fragments.ConnectionFragment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AbusService extends Service {

    /**
     * Status codes passed to a ResultReceiver. RESULT_OK is -1, the same value as
     * Activity.RESULT_OK; the error codes come from the exception types caught in Command.run.
     */
    public static final int RESULT_OK = -1;
    public static final int ERROR_DEFAULT = 0;
    public static final int ERROR_SOCKET = 1;
    public static final int ERROR_JSON = 2;

    /**
     * ACTION_ABUS_INITIALIZED is broadcast by the service. The other actions are start-intent
     * actions handled in onStartCommand.
     */
    public static final String ACTION_ABUS_INITIALIZED = "com.ralvevia.dmngremote.intent.action.ABUS_INITIALIZED";
    public static final String ACTION_CALL_METHOD = "com.ralvevia.dmngremote.intent.action.CALL_METHOD";
    public static final String ACTION_CALL_METHOD_WITH_PARAMETERS = "com.ralvevia.dmngremote.intent.action.CALL_METHOD_WITH_PARAMETERS";
    public static final String ACTION_CALL_METHOD_FOR_RESULT = "com.ralvevia.dmngremote.intent.action.CALL_METHOD_FOR_RESULT";
    public static final String ACTION_CALL_METHOD_FOR_RESULT_WITH_PARAMETERS = "com.ralvevia.dmngremote.intent.action.CALL_METHOD_FOR_RESULT_WITH_PARAMETERS";
    public static final String ACTION_SUBSCRIBE_EVENT = "com.ralvevia.dmngremote.intent.action.SUBSCRIBE_EVENT";

    /**
     * Keys for extras in start intents and for the Bundles sent to the ResultReceivers.
     */
    public static final String EXTRA_RECEIVER = "com.ralvevia.dmngremote.intent.extra.RECEIVER";
    public static final String EXTRA_INTENT = "com.ralvevia.dmngremote.intent.extra.INTENT";
    public static final String EXTRA_SERVICE = "com.ralvevia.dmngremote.intent.extra.SERVICE";
    public static final String EXTRA_METHOD = "com.ralvevia.dmngremote.intent.extra.METHOD";
    public static final String EXTRA_KEYS = "com.ralvevia.dmngremote.intent.extra.KEYS";
    public static final String EXTRA_VALUES = "com.ralvevia.dmngremote.intent.extra.VALUES";
    public static final String EXTRA_OBJECT = "com.ralvevia.dmngremote.intent.extra.OBJECT";
    public static final String EXTRA_EVENT = "com.ralvevia.dmngremote.intent.extra.EVENT";

    /**
     * Static, so a client can set them before the service exists. Every ReceiverThread reads them,
     * and each one is read at the moment a packet arrives.
     */
    private static ResultReceiver mEventReceiver;
    private static ResultReceiver mResultReceiver;

    /**
     * One socket serves all sends, the InitThread's single read and the ReceiverThread's loop. Its
     * 500 ms read timeout lets both loops notice when to stop.
     */
    private DatagramSocket mSocket;
    private InetAddress mDmngAddress;
    private boolean mDebug;
    private Thread mReceiverThread;
    private Thread mInitThread;
    /**
     * Filled in by InitThread from the device-info reply, or with fallback text when no usable
     * reply arrives.
     */
    private String productType;
    private String productIdentifier;

    private static final int DEFAULT_PORT = 4000;

    private final IBinder mBinder = new AbusBinder();
    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy; it only logs.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDebug) {
                Log.d(getClass().getSimpleName(), "********************   DMNGAppUI mConnReceiver .onReceive called");
            }
        }
    };

    // Written by the receiver thread and read by bound clients.
    private volatile boolean mInitialized = false;

    /**
     * FIFO queue of calls that wait for a reply. Calls carry id 0, so replies are matched only by
     * order. It also serves as the lock that keeps the queue order and the send order the same.
     */
    private ArrayList<AbusResult> mPendingResults = new ArrayList<AbusResult>();

    /**
     * Sets the ResultReceiver that this Service will use to notify the Client
     * of events received from the DMNG container.
     * 
     * @param eventReceiver receiver for incoming events
     */
    public static void setEventReceiver(ResultReceiver eventReceiver) {
        mEventReceiver = eventReceiver;
    }


    /**
     * Sets the ResultReceiver that this Service will use to notify the Client
     * after a result has been received for a command sent to the
     * DMNG container.
     * 
     * @param resultReceiver receiver for method results
     */
    public static void setResultReceiver(ResultReceiver resultReceiver) {
        mResultReceiver = resultReceiver;
    }


    /**
     * Bound clients get an AbusBinder, whose getService returns this instance.
     */
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void onCreate() {
        if (mDebug) {
            Log.d(getClass().getSimpleName(), "DMNGAppUI ABUSService onCreate");
        }
        super.onCreate();

        try {
            // The device address is read once, from ConnectionFragment, when the service is
            // created. A bad address throws here and the service stops itself.
            mDmngAddress = InetAddress.getByName(ConnectionFragment.sDmngAddress);
            mSocket = new DatagramSocket();
            // Makes receive throw after 500 ms without data, so the receive loops return to their
            // checks instead of blocking forever.
            mSocket.setSoTimeout(500);
            mReceiverThread = new ReceiverThread();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return;
        }
        // mDebug becomes true only after setup succeeds, so the logs before this point are
        // skipped.
        mDebug = true;
        // The drawable resource id doubles as the id of the notification.
        startForeground(R.drawable.ic_stat_notify_service, getOngoingNotification());
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Get device info first, then start the receiver thread
        mInitThread = new InitThread();
        mInitThread.start();

        if (mDebug) {
            Log.d(getClass().getSimpleName(), "DMNGAppUI DMNG Service created");
        }
    }


    /**
     * Each recognised action starts its own Command thread and returns at once; unknown actions
     * and null intents are ignored. The same extras, EXTRA_SERVICE plus EXTRA_METHOD or
     * EXTRA_EVENT, are read for every action.
     */
    public int onStartCommand(Intent intent, int startMode, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                String service;
                String method;
                if (action.equals(ACTION_CALL_METHOD)) {
                    method = intent.getStringExtra(EXTRA_METHOD);
                    service = intent.getStringExtra(EXTRA_SERVICE);
                    callMethod(intent, service, method);
                } else if (action.equals(ACTION_CALL_METHOD_WITH_PARAMETERS)) {
                    method = intent.getStringExtra(EXTRA_METHOD);
                    service = intent.getStringExtra(EXTRA_SERVICE);
                    String[] keys = intent.getStringArrayExtra(EXTRA_KEYS);
                    String[] values = intent.getStringArrayExtra(EXTRA_VALUES);
                    callMethodWithParameters(intent, service, method, keys, values);
                } else if (action.equals(ACTION_CALL_METHOD_FOR_RESULT)) {
                    method = intent.getStringExtra(EXTRA_METHOD);
                    service = intent.getStringExtra(EXTRA_SERVICE);
                    callMethodForResult(intent, service, method);
                } else if (action.equals(ACTION_CALL_METHOD_FOR_RESULT_WITH_PARAMETERS)) {
                    method = intent.getStringExtra(EXTRA_METHOD);
                    service = intent.getStringExtra(EXTRA_SERVICE);
                    String[] keys = intent.getStringArrayExtra(EXTRA_KEYS);
                    String[] values = intent.getStringArrayExtra(EXTRA_VALUES);
                    callMethodForResultWithParameters(intent, service, method, keys, values);
                } else if (action.equals(ACTION_SUBSCRIBE_EVENT)) {
                    String event = intent.getStringExtra(EXTRA_EVENT);
                    service = intent.getStringExtra(EXTRA_SERVICE);
                    subscribeEvent(intent, service, event);
                }
            }
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }


    /**
     * True once the first event packet has arrived; it is reset to false in onDestroy.
     */
    public synchronized boolean isInitialized() {
        return mInitialized;
    }


    public void onDestroy() {
        Log.d(getClass().getSimpleName(), "DMNGAppUI ABUSService onDestroy");
        super.onDestroy();
        // The notification's own PendingIntent, the one built for NotificationActivity.
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        pendingIntent.cancel();
        // When onCreate stopped early, on an unresolved address or a failed socket, none of the
        // threads, the socket and the receiver below were started.
        if (mInitThread != null) {
            // InitThread starts the receiver thread as it ends, within the 500 ms socket timeout,
            // so it is waited for first.
            try {
                mInitThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The loop checks isInterrupted only between reads, so it stops at most about one 500
            // ms timeout later.
            mReceiverThread.interrupt();
            try {
                mReceiverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mReceiverThread = null;

            // The socket is closed only after the receiver thread has ended, so no read is using
            // it when it closes.
            mInitialized = false;
            stopForeground(true);
            mSocket.close();

            // This pairs with registerReceiver in onCreate.
            unregisterReceiver(mConnReceiver);
        }

        if (mDebug) {
            Log.d(getClass().getSimpleName(), "DMNGAppUI ABUSService destroyed");
        }

        try {
            // The listener may not be set; the NullPointerException is swallowed so destruction
            // still completes.
            ConnectionFragment.sBooleanListener.taskFalse();
        } catch (NullPointerException e) { }
    }


    private Notification.Builder getOngoingNotificationBuilder() {
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces its extras. Tapping
        // the notification opens NotificationActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(this).setContentIntent(pendingIntent).setContentTitle(getString(R.string.abus_service_notification_title)).setContentText(getString(R.string.abus_service_notification_text)).setSmallIcon(R.drawable.ic_stat_notify_service).setOngoing(true);
    }


    @SuppressWarnings("deprecation")
    private Notification getOngoingNotification() {
        // Notification.Builder.build() exists from Jelly Bean on; older releases use the
        // deprecated getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return getOngoingJellyBeanNotification();
        }
        return getOngoingPreJellyBeanNotification();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification getOngoingJellyBeanNotification() {
        return getOngoingNotificationBuilder().build();
    }


    @SuppressWarnings("deprecation")
    private Notification getOngoingPreJellyBeanNotification() {
        return getOngoingNotificationBuilder().getNotification();
    }


    /**
     * Sends a call request with no params and queues an AbusResult, so the ReceiverThread can
     * label the reply with this service and method.
     */
    private void callMethod(Intent intent, final String service, final String method) {
        new Command(intent) {
            protected int work() throws SocketException, JSONException, IOException {
                JSONObject json = new JSONObject();
                json.put("jsonrpc", "2.0"); // JSON RPC standard version
                json.put("type_rpc", 0); // Type 0 means it's a call rpc
                json.put("id", 0); // Call id, not relevant for Apps so keep it at 0
                json.put("method", service + "." + method);
                byte[] arr = json.toString().getBytes();
                DatagramPacket pack = new DatagramPacket(arr, arr.length, mDmngAddress, DEFAULT_PORT);
                // Adding to the queue and sending under the same lock keeps the queue order equal
                // to the send order across concurrent Command threads. For example, calls A then B
                // queue [A, B], and the first result packet is labelled A.
                synchronized (mPendingResults) {
                    mPendingResults.add(new AbusResult(service, method));
                    mSocket.send(pack);
                }
                return RESULT_OK;
            }
        }.start();
    }


    /**
     * Same as callMethod, with a "params" object built from key/value pairs. keys and values must
     * be non-null, and values must be at least as long as keys; ["a","b"] and ["1","2"] give
     * {"a":"1","b":"2"}. A repeated key keeps its last value.
     */
    private void callMethodWithParameters(Intent intent, final String provider, final String method, final String[] keys, final String[] values) {
        new Command(intent) {
            protected int work() throws SocketException, JSONException, IOException {
                JSONObject json = new JSONObject();
                json.put("jsonrpc", "2.0");
                json.put("type_rpc", 0);
                json.put("id", 0);
                json.put("method", provider + "." + method);
                JSONObject params = new JSONObject();
                for (int i = 0; i < keys.length; i++) {
                    params.put(keys[i], values[i]);
                }
                json.put("params", params);
                byte[] arr = json.toString().getBytes();
                DatagramPacket pack = new DatagramPacket(arr, arr.length, mDmngAddress, DEFAULT_PORT);
                synchronized (mPendingResults) {
                    mPendingResults.add(new AbusResult(provider, method));
                    mSocket.send(pack);
                }
                return RESULT_OK;
            }
        }.start();
    }


    /**
     * Builds exactly the same packet and queue entry as callMethod; the only difference is the
     * action that leads here.
     */
    private void callMethodForResult(Intent intent, final String service, final String method) {
        new Command(intent) {
            protected int work() throws SocketException, JSONException, IOException {
                JSONObject json = new JSONObject();
                json.put("jsonrpc", "2.0");
                json.put("type_rpc", 0);
                json.put("id", 0);
                json.put("method", service + "." + method);
                byte[] arr = json.toString().getBytes();
                DatagramPacket pack = new DatagramPacket(arr, arr.length, mDmngAddress, DEFAULT_PORT);
                synchronized (mPendingResults) {
                    mPendingResults.add(new AbusResult(service, method));
                    mSocket.send(pack);
                }
                return RESULT_OK;
            }
        }.start();
    }


    /**
     * Builds exactly the same packet and queue entry as callMethodWithParameters, under its own
     * action.
     */
    private void callMethodForResultWithParameters(Intent intent, final String service, final String method, final String[] keys, final String[] values) {
        new Command(intent) {
            protected int work() throws SocketException, JSONException, IOException {
                JSONObject json = new JSONObject();
                json.put("jsonrpc", "2.0");
                json.put("type_rpc", 0);
                json.put("id", 0);
                json.put("method", service + "." + method);
                JSONObject params = new JSONObject();
                for (int i = 0; i < keys.length; i++) {
                    params.put(keys[i], values[i]);
                }
                json.put("params", params);
                byte[] arr = json.toString().getBytes();
                DatagramPacket pack = new DatagramPacket(arr, arr.length, mDmngAddress, DEFAULT_PORT);
                synchronized (mPendingResults) {
                    mPendingResults.add(new AbusResult(service, method));
                    mSocket.send(pack);
                }
                return RESULT_OK;
            }
        }.start();
    }


    /**
     * Asks the device to send the named event, service.event, as type_rpc 4. It queues no pending
     * entry, so it takes no part in result matching.
     */
    private void subscribeEvent(Intent intent, final String service, final String event) {
        new Command(intent) {

            @Override
            protected int work() throws SocketException, JSONException, IOException {
                JSONObject json = new JSONObject();
                json.put("jsonrpc", "2.0");
                json.put("type_rpc", 4);// Type 4 means it's a connect event rpc
                json.put("v_event", service + "." + event);
                byte[] arr = json.toString().getBytes();
                DatagramPacket pack = new DatagramPacket(arr, arr.length, mDmngAddress, DEFAULT_PORT);
                mSocket.send(pack);
                return RESULT_OK;
            }
        }.start();

    }

    /**
     * One queued call awaiting its reply; the two fields label the result Bundle.
     */
    private class AbusResult {
        public String mService;
        public String mMethod;


        public AbusResult(String service, String method) {
            mService = service;
            mMethod = method;
        }
    }

    /**
     * A thread that runs one request. Subclasses put the build-and-send step in work, and run
     * turns its outcome into a status code for the caller.
     */
    private abstract class Command extends Thread {
        protected Intent mOriginalIntent; // there is no correspondent set method
                                          // that cares about this var
        protected ResultReceiver mResultReceiver;

        public Command(Intent intent) {
            mOriginalIntent = intent;
            if (intent != null) {
                // This field hides the outer static mResultReceiver. It is the per-intent receiver
                // and only learns whether the send succeeded, not the device's reply.
                mResultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            }
        }


        public void run() {
            // Stays RESULT_OK when work returns normally, since every work here returns RESULT_OK.
            int res = RESULT_OK;
            try {
                res = work();
            } catch (SocketException e) {
                res = ERROR_SOCKET;
                if (mDebug) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                res = ERROR_JSON;
                if (mDebug) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                res = ERROR_DEFAULT;
                if (mDebug) {
                    e.printStackTrace();
                }
            } finally {
                // Runs whatever the outcome, so a caller that supplied a receiver always gets one
                // status code, plus its original intent under EXTRA_INTENT.
                if (mResultReceiver != null) {
                    mResultReceiver.send(res, getOriginalIntentBundle());
                }
            }
        }


        protected abstract int work() throws SocketException, JSONException, IOException;


        /**
         * Returns the start intent so the caller can tell which request this status belongs to.
         */
        protected Bundle getOriginalIntentBundle() {
            Bundle bundle = new Bundle();
            bundle.putParcelable(AbusService.EXTRA_INTENT, mOriginalIntent);
            return bundle;
        }
    }


    /**
     * Runs until it is interrupted, reading packets and dispatching each one by its shape: a
     * "params" object means an event, otherwise a "result" object means a call reply.
     */
    private class ReceiverThread extends Thread {
        private static final String KEY_SERVICE = "service";
        private static final String KEY_EVENT = "event";
        private static final String KEY_PARAMETERS = "params";
        private static final String KEY_RESULT = "result";


        public void run() {
            // 8192 bytes is the largest datagram it reads; the packet object is reused for every
            // read.
            byte[] msg = new byte[8192];
            DatagramPacket packet = new DatagramPacket(msg, msg.length);
            while (!isInterrupted()) {
                try {
                    mSocket.receive(packet);
                    // The whole buffer is turned into a String; the JSON parser stops at the end
                    // of the first complete object.
                    JSONObject object = new JSONObject(new String(packet.getData()));
                    if (mDebug) {
                        Log.d(getClass().getSimpleName(), "DMNGAppUI DMNG  Received message with object:\n" + object.toString());
                    }
                    // Any packet with a "params" object is treated as an event, even if it also
                    // has a "result".
                    JSONObject eventParams = object.optJSONObject(KEY_PARAMETERS);
                    if (eventParams != null) {
                        String service = eventParams.optString(KEY_SERVICE, null);
                        String event = eventParams.optString(KEY_EVENT, null);

                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_SERVICE, service);
                        bundle.putString(EXTRA_EVENT, event);
                        bundle.putString(EXTRA_OBJECT, eventParams.toString());

                        // The first event of the session marks the link as working and broadcasts
                        // ACTION_ABUS_INITIALIZED exactly once.
                        if (!mInitialized) {
                            Log.d(getClass().getSimpleName(), "DMNGAppUI DMNGApp First Event received");
                            mInitialized = true;
                            sendBroadcast(new Intent(ACTION_ABUS_INITIALIZED));
                        }

                        if (mEventReceiver != null) {
                            mEventReceiver.send(RESULT_OK, bundle);
                        }
                    } else {
                        // A result with an empty queue is dropped; otherwise it is paired with the
                        // oldest pending call.
                        JSONObject resultParams = object.optJSONObject(KEY_RESULT);
                        if (resultParams != null) {
                            synchronized (mPendingResults) {
                                if (!mPendingResults.isEmpty()) {
                                    // The entry is removed even when no static result receiver is
                                    // set, so later replies still line up with later calls.
                                    AbusResult res = mPendingResults.remove(0);
                                    Bundle bundle = new Bundle();
                                    bundle.putString(EXTRA_SERVICE, res.mService);
                                    bundle.putString(EXTRA_METHOD, res.mMethod);
                                    bundle.putString(EXTRA_OBJECT, resultParams.toString());

                                    // Method Finished Send result if a receiver
                                    // is present
                                    if (mResultReceiver != null) {
                                        mResultReceiver.send(RESULT_OK, bundle);
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Receive timeouts and socket errors are ignored
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * getService is package-private, so only classes in this package can reach the service
     * instance through the binder.
     */
    public class AbusBinder extends Binder {
        AbusService getService() {
            return AbusService.this;
        }
    }

    /**
     * Makes one device-info call before event handling starts, then starts the ReceiverThread in
     * every outcome.
     */
    private class InitThread extends Thread {
        public void run() {

            try {
                JSONObject json = new JSONObject();
                json.put("jsonrpc", "2.0"); // JSON RPC standard version
                json.put("type_rpc", 0); // Type 0 means it's a call rpc
                json.put("id", 0); // Call id, not relevant for Apps so keep it at 0
                json.put("method", AbusServiceHelper.CoreManager.SERVICE + "." + AbusServiceHelper.CoreManager.Method.GET_DEVICE_INFO.toString());

                byte[] arr = json.toString().getBytes();
                DatagramPacket pack = new DatagramPacket(arr, arr.length, mDmngAddress, DEFAULT_PORT);
                Log.d(getClass().getSimpleName(), "DMNGAppUI DMNGApp Send First GetDeviceInfo");
                // This packet is not queued in mPendingResults; its reply is read directly below.
                mSocket.send(pack);

                byte[] msg = new byte[1024];
                DatagramPacket packet = new DatagramPacket(msg, msg.length);
                boolean responseReceived = false;

                // The finally block always sets responseReceived, so the loop body runs exactly
                // once: one packet or one timeout.
                while (!responseReceived) {
                    try {
                        // With the 500 ms timeout, no reply within that time throws an
                        // IOException, and both fallback values are set.
                        mSocket.receive(packet);
                        JSONObject jsonResult = new JSONObject(new String(packet.getData()));
                        JSONObject resultObj = jsonResult.optJSONObject("result");

                        try {
                            productType = resultObj.getString("product");
                            productIdentifier = resultObj.getString("identifier");
                        } catch (NullPointerException e) {
                            productType = "not a DMNG PRO";
                        }
                    } catch (IOException e) {
                        productType = "not a DMNG PRO";
                        productIdentifier = "no identifier";
                    } finally {
                        responseReceived = true;
                        ConnectionFragment.sProductType = productType;
                        ConnectionFragment.sProductIdentifier = productIdentifier;

                        try {
                            ConnectionFragment.sBooleanListener.taskTrue();
                        } catch (NullPointerException e) { }
                    }
                }
                Log.d(getClass().getSimpleName(), "DMNGAppUI DMNGApp First GetDeviceInfo response received");

            } catch (JSONException e1) {
                e1.printStackTrace();

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Start listening for events and results
            mReceiverThread.start();
        }
    }
}
