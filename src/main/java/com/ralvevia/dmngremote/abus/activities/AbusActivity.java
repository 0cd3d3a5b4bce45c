/*
 * Base activity that wires a screen to the Abus service layer. onCreate gets the AbusServiceHelper
 * from getInstance and registers an event listener and a result listener, which pass their
 * callbacks to empty hook methods that subclasses override. Command-result broadcasts reach
 * onAbusCommandCompleted only between onResume and onPause, while the listeners stay registered
 * until onDestroy, so subclasses that override these lifecycle methods must call super.
 */
package com.ralvevia.dmngremote.abus.activities;

import android.app.Activity;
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

public class AbusActivity extends Activity {
    protected AbusServiceHelper mServiceHelper;
    protected final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast missing either extra yields 0 for the id or result code, so subclasses
            // cannot tell a missing value from a real zero.
            long commandId = intent.getLongExtra(AbusServiceHelper.EXTRA_COMMAND_ID, 0);
            int resultCode = intent.getIntExtra(AbusServiceHelper.EXTRA_RESULT_CODE, 0);

            AbusActivity.this.onAbusCommandCompleted(commandId, resultCode);
        }
    };
    protected final BroadcastReceiver mInitializationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AbusActivity.this.onAbusInitialized();
        }
    };
    /**
     * Declared before the two listeners because field initializers run in source order and the
     * listeners take this handler in their constructors; a Handler built with no arguments binds
     * to the creating thread's looper, normally the main thread, so listener callbacks run there.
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
        mServiceHelper = AbusServiceHelper.getInstance(this);
        mServiceHelper.registerEventListener(mEventListener);
        mServiceHelper.registerResultListener(mResultListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregisterReceiver in onPause; Android throws if a receiver is unregistered
        // without being registered, so moving only one of these calls to another lifecycle method
        // breaks the pairing.
        IntentFilter filter = new IntentFilter(AbusServiceHelper.ACTION_COMMAND_RESULT);
        registerReceiver(mCommandReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mCommandReceiver != null)
            unregisterReceiver(mCommandReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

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
