package com.ralvevia.dmngremote.abus.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Process-wide singleton that starts, binds and talks to AbusService. Commands are sent as
 * startService intents, and each one carries a per-call ResultReceiver and a command ID.
 * Completion is announced app-wide as an ACTION_COMMAND_RESULT broadcast holding the ID and the
 * result code.
 */
public class AbusServiceHelper {

    /**
     * The result code, contained in the ACTION_COMMAND_RESULT intent's extra
     * data, returned by the remote server for a command.
     */
    public static final String EXTRA_RESULT_CODE = "com.ralvevia.dmngremote.intent.extra.RESULT_CODE";

    /**
     * The command ID, contained in the ACTION_COMMAND_RESULT intent's extra
     * data, that this result is meant for.
     */
    public static final String EXTRA_COMMAND_ID = "com.ralvevia.dmngremote.intent.extra.COMMAND_ID";

    /**
     * Indicates a command to the AbusService has been completed.
     */
    public static final String ACTION_COMMAND_RESULT = "com.ralvevia.dmngremote.intent.action.COMMAND_RESULT";

    /**
     * When false, mPendingCommands is never read or written by the shown code.
     */
    private static final boolean USE_PENDING_COMMANDS = false;

    private static AbusServiceHelper mInstance;
    private static Object mLock = new Object();

    private Context mContext;
    AbusService mService;

    boolean mBound = false;
    // True from bindService until unbindService, connected or not.
    private boolean mBindRequested = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service
            AbusService.AbusBinder binder = (AbusService.AbusBinder) service;
            mService = binder.getService();

            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onServiceDisconnected means the service process went away. mService still refers to
            // the old instance, but it is no longer used because mBound is false.
            mBound = false;
        }
    };


    /* Pending commands list */
    private HashMap<String, Long> mPendingCommands = new HashMap<String, Long>();
    /* ArrayList with callback requests to be used when events occur */
    private ArrayList<ResultReceiver> mEventListeners = new ArrayList<ResultReceiver>();
    /* ArrayList with callback requests to be used when command return results */
    private ArrayList<ResultReceiver> mResultListeners = new ArrayList<ResultReceiver>();

    /** The event receiver to be used with AbusService */
    private ResultReceiver mEventReceiver = new ResultReceiver(null) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Runs on whatever thread the service sends from, because the receiver has a null
            // handler. The fan-out and the register and unregister methods hold the helper's lock,
            // so the listener lists do not change while an event fans out.
            synchronized (AbusServiceHelper.this) {
                for (int i = 0; i < mEventListeners.size(); ++i) {
                    ResultReceiver callback = mEventListeners.get(i);
                    callback.send(resultCode, resultData);
                }
            }
        }
    };

    /** The result recevier to be used with AbusService */
    private ResultReceiver mResultReceiver = new ResultReceiver(null) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Has the same threading rule as the event fan-out. Every registered result listener
            // gets every result, whatever command it belongs to.
            synchronized (AbusServiceHelper.this) {
                for (int i = 0; i < mResultListeners.size(); ++i) {
                    ResultReceiver callback = mResultListeners.get(i);
                    callback.send(resultCode, resultData);
                }
            }
        }
    };

    /* #*#*#*#*#*#*#*#*#*#* METHODS *#*#*#*#*#*#*#*#*#*# */

    protected AbusServiceHelper(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();

        // Register receivers
        AbusService.setEventReceiver(mEventReceiver);
        AbusService.setResultReceiver(mResultReceiver);
    }

    /**
     * The lock guards creation and the read of the instance returned, and stopService clears
     * mInstance under the same lock.
     */
    public static AbusServiceHelper getInstance(Context context) {
        synchronized (mLock) {
            // The context passed in is used only on the first call. Later callers get the instance
            // bound to the first application context.
            if (mInstance == null) {
                mInstance = new AbusServiceHelper(context);
            }
            return mInstance;
        }
    }

    public void startService() {
        // Start the service
        Log.d(getClass().getSimpleName(), "DMNGAppUI Helper startService");
        Intent intent = new Intent(mContext, AbusService.class);
        mContext.startService(intent);

        // Bind service to this class
        bindAbusService();
    }

    /**
     * Unbinding has to come before stopService. Otherwise the bound connection would keep the
     * service alive.
     */
    public void stopService() {
        // Unbind service from this class
        unbindAbusService();

        // Unbind receivers
        AbusService.setEventReceiver(null);
        AbusService.setResultReceiver(null);

        // Destroy the service context
        Intent intent = new Intent(mContext, AbusService.class);
        mContext.stopService(intent);

        // Drops the singleton so the next getInstance builds a new helper and registers its
        // receivers again. Old references to this helper stay usable but are detached from the
        // service.
        synchronized (mLock) {
            mInstance = null;
        }
    }

    public boolean isServiceInitialized() {
        // mBound becomes true only after onServiceConnected has run, which happens asynchronously
        // after bindService. Until then this returns false even though the service may already be
        // running.
        if (mBound == true) {
            return mService.isInitialized();
        }

        return false;
    }

    /**
     * Duplicates are allowed. A listener added twice receives each callback twice, and one
     * unregister call removes only one of the copies.
     */
    public synchronized void registerEventListener(ResultReceiver listener) {
        mEventListeners.add(listener);
    }

    public synchronized void registerResultListener(ResultReceiver listener) {
        mResultListeners.add(listener);
    }

    public synchronized void unregisterEventListener(ResultReceiver listener) {
        mEventListeners.remove(listener);
    }

    public synchronized void unregisterResultListener(ResultReceiver listener) {
        mResultListeners.remove(listener);
    }

    /**
     * Returns the command ID right away. The outcome arrives later as an ACTION_COMMAND_RESULT
     * broadcast carrying that ID.
     */
    public long callMethod(final String service, final String method) {

        long commandId = generateCommandId();

        // Create on stack receiver
        ResultReceiver receiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                onAbusCommandCompleted(AbusService.ACTION_CALL_METHOD, resultCode, resultData);
            }
        };

        // Forge intent
        Intent intent = new Intent(mContext, AbusService.class);
        intent.setAction(AbusService.ACTION_CALL_METHOD);
        intent.putExtra(AbusService.EXTRA_SERVICE, service);
        intent.putExtra(AbusService.EXTRA_METHOD, method);
        intent.putExtra(AbusService.EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_COMMAND_ID, commandId);
        mContext.startService(intent);

        return commandId;
    }

    /**
     * arrKeys and arrValues are passed through unchecked. Matching their lengths and order is left
     * to the caller.
     */
    public long callMethodWithParameters(final String service, final String method, final String[] arrKeys, final String[] arrValues) {

        long commandId = generateCommandId();

        // Create on stack receiver
        ResultReceiver receiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                onAbusCommandCompleted(AbusService.ACTION_CALL_METHOD_WITH_PARAMETERS, resultCode, resultData);
            }
        };

        // Forge intent
        Intent intent = new Intent(mContext, AbusService.class);
        intent.setAction(AbusService.ACTION_CALL_METHOD_WITH_PARAMETERS);
        intent.putExtra(AbusService.EXTRA_SERVICE, service);
        intent.putExtra(AbusService.EXTRA_METHOD, method);
        intent.putExtra(AbusService.EXTRA_KEYS, arrKeys);
        intent.putExtra(AbusService.EXTRA_VALUES, arrValues);
        intent.putExtra(AbusService.EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_COMMAND_ID, commandId);
        mContext.startService(intent);

        return commandId;
    }

    /**
     * This differs from callMethod only in the action string. Any difference in handling happens
     * on the service side.
     */
    public long callMethodForResult(final String service, final String method) {

        long commandId = generateCommandId();

        // Create on stack receiver
        ResultReceiver receiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                onAbusCommandCompleted(AbusService.ACTION_CALL_METHOD_FOR_RESULT, resultCode, resultData);
            }
        };

        // Forge intent
        Intent intent = new Intent(mContext, AbusService.class);
        intent.setAction(AbusService.ACTION_CALL_METHOD_FOR_RESULT);
        intent.putExtra(AbusService.EXTRA_SERVICE, service);
        intent.putExtra(AbusService.EXTRA_METHOD, method);
        intent.putExtra(AbusService.EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_COMMAND_ID, commandId);
        mContext.startService(intent);

        return commandId;
    }

    /**
     * Subscribing only registers interest. The events themselves come through mEventReceiver to
     * the registered event listeners, not through the command-result broadcast.
     */
    public long subscribeEvent(final String service, final String event) {

        long commandId = generateCommandId();

        // Create on stack receiver
        ResultReceiver receiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                onAbusCommandCompleted(AbusService.ACTION_SUBSCRIBE_EVENT, resultCode, resultData);
            }
        };

        // Forge intent
        Intent intent = new Intent(mContext, AbusService.class);
        intent.setAction(AbusService.ACTION_SUBSCRIBE_EVENT);
        intent.putExtra(AbusService.EXTRA_SERVICE, service);
        intent.putExtra(AbusService.EXTRA_EVENT, event);
        intent.putExtra(AbusService.EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_COMMAND_ID, commandId);
        mContext.startService(intent);

        return commandId;
    }

    /**
     * Called on the ResultReceiver's thread, which is not the main looper because each receiver is
     * built with a null handler. A result with no echoed "INTENT" parcelable is dropped silently,
     * so no broadcast is sent and callers waiting on that command ID never hear back. A null
     * resultData throws here.
     */
    private void onAbusCommandCompleted(String action, int resultCode, Bundle resultData) {

        Intent originalIntent = resultData.getParcelable(AbusService.EXTRA_INTENT);
        if (originalIntent != null) {
            // A command ID is a random 64-bit value, so 0 is not reserved. A missing extra reads
            // as 0 and cannot be told apart from a real ID of 0.
            long commandId = originalIntent.getLongExtra(EXTRA_COMMAND_ID, 0L);

            Intent intent = new Intent(ACTION_COMMAND_RESULT);
            intent.putExtra(EXTRA_COMMAND_ID, commandId);
            intent.putExtra(EXTRA_RESULT_CODE, resultCode);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Takes the low 64 bits of a random UUID, so IDs are not sequential. Two commands could share
     * an ID, but that is unlikely in practice.
     */
    private long generateCommandId() {
        /*
         * Create a random UUID and use its least significant 64 bits as the
         * command ID.
         */
        return UUID.randomUUID().getLeastSignificantBits();
    }

    private void bindAbusService() {
        Log.d(getClass().getSimpleName(), "DMNGAppUI Helper bindService");
        Intent intent = new Intent(mContext, AbusService.class);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBindRequested = true;
    }

    private void unbindAbusService() {
    	// The guard skips unbindService when bindService was never called, since unbinding an
    	// unknown connection would throw. A binding not connected yet, or waiting to reconnect, is
    	// released too, or it would keep the service alive.
    	if(mBindRequested) {
	        Log.d(getClass().getSimpleName(), "DMNGAppUI Helper unbindService");
	        mContext.unbindService(mConnection);
	        mBound = false;
	        mBindRequested = false;
    	}
    }

    // CORE MANAGER // CORE MANAGER // CORE MANAGER // CORE MANAGER // CORE
    // MANAGER // CORE MANAGER // CORE MANAGER // CORE MANAGER // CORE MANAGER
    // CORE MANAGER // CORE MANAGER // CORE MANAGER
    // CORE MANAGER // CORE MANAGER // CORE MANAGER // CORE MANAGER // CORE
    // MANAGER // CORE MANAGER // CORE MANAGER // CORE MANAGER // CORE MANAGER
    // CORE MANAGER // CORE MANAGER // CORE MANAGER
    // CORE MANAGER // CORE MANAGER // CORE MANAGER // CORE MANAGER // CORE
    // MANAGER // CORE MANAGER // CORE MANAGER // CORE MANAGER // CORE MANAGER
    // CORE MANAGER // CORE MANAGER // CORE MANAGER

    public static final class CoreManager
    {
        /**
         * The string values of these enums are sent over the wire as method and event names.
         * Renaming one breaks compatibility with the remote side, while renaming the constant does
         * not.
         */
        public static final String SERVICE = "coremng";

        public enum Method {
            // Connection control
            CONNECT("connect"),
            DISCONNECT("disconnect"),
            // Recording & live view control
            START_LIVE("startLive"),
            STOP_LIVE("stopLive"),
            START_RECORD("startRecord"),
            STOP_RECORD("stopRecord"),
            START_INTERCOM("startIntercom"),
            STOP_INTERCOM("stopIntercom"),
            // Video forwarding control
            START_FORWARD("startForward"),
            STOP_FORWARD("stopForward"),
            GET_FORWARD_STATUS("statusForward"),
            GET_FORWARD_FILE_LIST("getForwardFileList"),
            // Device information retrieval
            GET_DEVICE_INFO("getDeviceInfo"),
            GET_STATUS("getStatus"),
            GET_STATUS_FOR_SERVER("getStatusForServer"),
            GET_ELAPSED_TIME("getElapsedTimeSinceStart");

            private final String mName;

            Method(String name) {
                mName = name;
            }

            @Override
            public String toString() {
                return mName;
            }
        }

        public enum Event {
            // Status, recording, forwarding and live status events
            STATUS_CHANGED("statusForServerChange"),
            FORWARD_STATUS_CHANGE("statusForwardChange"),
            /**
             * The text before "%" is kept in the event name exactly as shown. Any splitting of it
             * happens on the service or remote side.
             */
            RECORD_STATUS_STATE("attr_changed%recordStatus"),
            FORWARD_STATUS_STATE("attr_changed%forwardStatus"),
            LIVE_STATUS_STATE("attr_changed%liveStatus");

            private final String mName;

            Event(String name) {
                mName = name;
            }

            @Override
            public String toString() {
                return mName;
            }
        }
    }

    // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER
    // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER
    // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER // HARDWARE MANAGER

    public static final class HardwareManager
    {
        public static final String SERVICE = "hwmng";

        public enum Method {
            // Mass storage file methods
            DELETE_DMNG_FILE("deleteMassStorageFile"),
            RENAME_DMNG_FILE("renameMassStorageFile"),
            GET_LIST_MASS_STORAGE("getMassStorageListing");

            private final String mName;

            Method(String name) {
                mName = name;
            }

            @Override
            public String toString() {
                return mName;
            }
        }

        public enum Event {
            // Subscribable events
            MASS_STORAGE_CHANGE("MassStorageChange");

            private final String mName;

            Event(String name) {
                mName = name;
            }

            @Override
            public String toString() {
                return mName;
            }
        }
    }
}
