package com.ralvevia.dmngremote;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Host part: ResultReceiver runs as on Android, posting each result to its handler's thread;
 * Robolectric's own shadow would call back on the sender's thread.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverAsOnAndroid {
}
