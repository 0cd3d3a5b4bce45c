/*
 * Forwards two events to a single listener: taskOne passes a mass storage string to
 * oneMassStorage, and taskTwo calls twoMassStorage. With no listener registered, both do nothing.
 */
package com.ralvevia.dmngremote.listeners;

public class MassStorageListener {

    private Listener mListener = null;

    public interface Listener {
        public void oneMassStorage(String massStorage);
        public void twoMassStorage();
    }
    
    /**
     * Replaces any earlier listener.
     */
    public void registerListener(Listener listener) { 
        mListener = listener;
    }
    
    public void taskOne(String massStorage ) {
        if (mListener != null) {
            mListener.oneMassStorage(massStorage);
        }
    }
    
    public void taskTwo() {
        if (mListener != null) {
            mListener.twoMassStorage();
        }
    }
}
