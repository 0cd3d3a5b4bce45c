/*
 * Screen for the device's live preview. It only sets its layout, and IP_ADDRESS names the intent
 * extra that carries the device address.
 */
package com.ralvevia.dmngremote.activities;

import android.app.Activity;
import android.os.Bundle;

import com.ralvevia.dmngremote.R;

/**
 * Live preview screen of the device at IP_ADDRESS.
 */
public class LivePreviewActivity extends Activity {

    public static final String IP_ADDRESS = "ipAddress";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_preview);
    }
}
