/*
 * Holds a single listener and a boolean. taskTrue and taskFalse store the value and pass it to
 * onStateChange when a listener is registered; otherwise the call only stores it.
 */
package com.ralvevia.dmngremote.listeners;

public class BooleanListener {

	private Listener mListener = null;
	private boolean mBoolean = false;
	
	public interface Listener {
		public void onStateChange(boolean state);
	}
	
	/**
	 * Replaces any listener registered before.
	 */
	public void registerListener(Listener listener) { 
		mListener = listener;
	}

	/**
	 * Drops the listener only if it is still the one registered.
	 */
	public void unregisterListener(Listener listener) {
		if (mListener == listener) {
			mListener = null;
		}
	}
	
	public void taskTrue() {
		this.mBoolean = true;
		if (mListener != null) {
			mListener.onStateChange(this.mBoolean);
		}
	}
	
	public void taskFalse() {
		this.mBoolean = false;
		if (mListener != null) {
			mListener.onStateChange(this.mBoolean);
		}
	}
}
