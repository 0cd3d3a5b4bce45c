/*
 * Shows the installed version name in a text view. Up is enabled in the action bar, and the home
 * arrow closes the screen.
 */
package com.ralvevia.dmngremote.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.ralvevia.dmngremote.R;

/**
 * Shows the application's version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView version = (TextView) findViewById(R.id.application_version);
        try {
            // The version is read from this app's own package info and put into the
            // application_version string. If the lookup throws, only the stack trace is printed
            // and the view keeps the text from its layout.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(getString(R.string.application_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes, which returns to whichever screen opened this one. The item is still
        // passed to super, and super's result is returned.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
