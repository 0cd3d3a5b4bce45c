/*
 * Adapts a ResultReceiver so that event bundles sent by the service reach subclasses as a service
 * name, an event name and a parsed JSONObject.
 */
package com.ralvevia.dmngremote.abus.listeners;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.ralvevia.dmngremote.abus.services.AbusService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbusEventListener extends ResultReceiver {

	public AbusEventListener(Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// The result code is ignored; if the object extra is not valid JSON the exception is
		// swallowed and onEvent is not called.
		try {
			JSONObject item = new JSONObject(resultData.getString(AbusService.EXTRA_OBJECT));
			onEvent(resultData.getString(AbusService.EXTRA_SERVICE),resultData.getString(AbusService.EXTRA_EVENT), item);
		} catch (JSONException e) {
		}
	}

	public abstract void onEvent(String service, String event, JSONObject object);

}
