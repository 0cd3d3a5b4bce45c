/*
 * Adapts a ResultReceiver so that method-result bundles from the service reach subclasses as a
 * service name, a method name and a parsed JSONObject.
 */
package com.ralvevia.dmngremote.abus.listeners;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.ralvevia.dmngremote.abus.services.AbusService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbusResultListener extends ResultReceiver {

	public AbusResultListener(Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// The result code is ignored; if the object extra is not valid JSON the exception is
		// swallowed and onResult is not called.
		try {
			JSONObject item = new JSONObject(resultData.getString(AbusService.EXTRA_OBJECT));
			onResult(resultData.getString(AbusService.EXTRA_SERVICE), resultData.getString(AbusService.EXTRA_METHOD), item);
		} catch (JSONException e) {
		}
	}

	public abstract void onResult(String service, String method, JSONObject object);

}
