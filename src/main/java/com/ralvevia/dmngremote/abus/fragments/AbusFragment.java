/*
 * Fragment counterpart of the activity base class: it gets the AbusServiceHelper through the host
 * activity in onCreate and routes service events, method results and command-result broadcasts to
 * empty hooks for subclasses to override. Unlike the activity version, the broadcast receiver is
 * registered on the host activity in onResume and removed only in onDestroy, so command results
 * keep arriving while the fragment is paused.
 */
package com.ralvevia.dmngremote.abus.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.ralvevia.dmngremote.abus.listeners.AbusEventListener;
import com.ralvevia.dmngremote.abus.listeners.AbusResultListener;
import com.ralvevia.dmngremote.abus.services.AbusServiceHelper;

import org.json.JSONObject;

public abstract class AbusFragment extends Fragment {
    protected AbusServiceHelper mServiceHelper;
    protected final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0, so a command id or result code of 0 may mean the extra
            // was absent.
            long commandId = intent.getLongExtra(AbusServiceHelper.EXTRA_COMMAND_ID, 0);
            int resultCode = intent.getIntExtra(AbusServiceHelper.EXTRA_RESULT_CODE, 0);

            AbusFragment.this.onAbusCommandCompleted(commandId, resultCode);
        }
    };
    protected final BroadcastReceiver mInitializationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AbusFragment.this.onAbusInitialized();
        }
    };
    /**
     * Initialised before the listeners below, which take it in their constructors; with no
     * arguments the Handler uses the looper of the thread that built the fragment.
     */
    protected Handler mHandler = new Handler();
    protected final AbusEventListener mEventListener = new AbusEventListener(mHandler) {
        @Override
        public void onEvent(String service, String event, JSONObject object) {
            onAbusEvent(service, event, object);
        }
    };
    protected final AbusResultListener mResultListener = new AbusResultListener(mHandler) {
        @Override
        public void onResult(String service, String method, JSONObject object) {
            onAbusResult(service, method, object);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() supplies the Context because a fragment is not one itself; it is attached
        // to its activity by the time onCreate runs.
        mServiceHelper = AbusServiceHelper.getInstance(getActivity());
        mServiceHelper.registerEventListener(mEventListener);
        mServiceHelper.registerResultListener(mResultListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any exception from these registrations is caught and only printed, so a failed
        // registration does not propagate out of onResume.
        try {
            IntentFilter filter = new IntentFilter(AbusServiceHelper.ACTION_COMMAND_RESULT);
            getActivity().registerReceiver(mCommandReceiver, filter);

            mServiceHelper.registerEventListener(mEventListener);
            mServiceHelper.registerResultListener(mResultListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        IntentFilter filter = new IntentFilter(AbusServiceHelper.ACTION_COMMAND_RESULT);
        getActivity().registerReceiver(mCommandReceiver, filter);

        if (mCommandReceiver != null)
            getActivity().unregisterReceiver(mCommandReceiver);

        // Detaching the listeners stops further service callbacks from reaching this fragment
        // after it is destroyed.
        mServiceHelper.unregisterEventListener(mEventListener);
        mServiceHelper.unregisterResultListener(mResultListener);
    }

    protected void onAbusEvent(String service, String event, JSONObject object) {
    }

    protected void onAbusResult(String service, String method, JSONObject object) {
    }

    protected void onAbusCommandCompleted(long commandId, int result) {
    }

    protected void onAbusInitialized() {
    }
}
