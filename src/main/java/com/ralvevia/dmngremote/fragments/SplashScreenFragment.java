/*
 * Splash screen shown at launch. It checks the Wi-Fi state once while the view is created. When
 * Wi-Fi is connected it posts a delayed start of DMNGListActivity and finishes the host. Otherwise
 * it shows a toast and nothing is scheduled.
 */
package com.ralvevia.dmngremote.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.activities.DMNGListActivity;

/**
 * Splash screen: opens the DMNG list after a short delay when Wi-Fi is connected, otherwise tells
 * the user and stays, so Back leaves the app.
 */
public class SplashScreenFragment extends Fragment {

    /**
     * Delay in milliseconds before moving on, so 1500 gives one and a half seconds.
     */
    private static final int SPLASH_DELAY = 1500;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splashscreen, container, false);

        // Same check as SplashScreenActivity.onBackPressed
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is checked. A connection over mobile data still counts as no
        // connection.
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi.getState() == NetworkInfo.State.CONNECTED) {
            // The Handler is created on the UI thread, so the Runnable runs there after
            // SPLASH_DELAY.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the user left during the delay, the fragment is detached and
                    // getActivity() is null. Nothing is then started.
                    if (getActivity() != null) {
                        startActivity(new Intent(getActivity(), DMNGListActivity.class));
                        // The splash activity finishes after starting the list, so Back from the
                        // list does not come back here.
                        getActivity().finish();
                    }
                }
            }, SPLASH_DELAY);
        } else {
            Toast.makeText(getActivity(), R.string.error_wifi_connection, Toast.LENGTH_LONG).show();
        }
        return view;
    }
}
