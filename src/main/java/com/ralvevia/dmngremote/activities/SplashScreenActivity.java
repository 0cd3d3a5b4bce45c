/*
 * Entry screen that installs the app's crash handler and hosts SplashScreenFragment.
 */
package com.ralvevia.dmngremote.activities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.crash.CrashHandler;
import com.ralvevia.dmngremote.fragments.SplashScreenFragment;

public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instanceof check keeps the handler from being replaced each time this activity is
        // created.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        setContentView(R.layout.activity_splash_screen);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would duplicate it.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(R.id.splash_container, new SplashScreenFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Back is ignored while Wi-Fi is connected and leaves the splash only when it is not.
        if (wifi.getState() != NetworkInfo.State.CONNECTED) super.onBackPressed();
    }
}
