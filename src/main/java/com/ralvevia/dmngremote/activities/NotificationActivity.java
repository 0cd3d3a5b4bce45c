package com.ralvevia.dmngremote.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from the service's ongoing notification: finishing at once brings the app's task back
 * to the front.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set. Finishing right after super means nothing is drawn.
        finish();
    }
}
