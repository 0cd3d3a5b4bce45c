/*
 * Runs the connection step for a DMNG. It reads one or two DMNGs from its arguments, starts the
 * background service with an address taken from them, shows a spinner, and then waits for a true
 * or false state through the static BooleanListener. On true, a product type equal to DMNG_TYPE
 * opens OptionsActivity. Any other type shows an error dialog that can stop the service, or, for a
 * DMNG not from the list, retry by replacing this fragment with a new one carrying an edited IP
 * address. On false, the activity container is shown again and the spinner is hidden.
 */
package com.ralvevia.dmngremote.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.abus.fragments.AbusFragment;
import com.ralvevia.dmngremote.activities.DMNGListActivity;
import com.ralvevia.dmngremote.activities.OptionsActivity;
import com.ralvevia.dmngremote.listeners.BooleanListener;
import com.ralvevia.dmngremote.model.objects.DMNG;

public class ConnectionFragment extends AbusFragment implements
        BooleanListener.Listener {

    /**
     * Argument key read into mDmngFList; a DMNG here is preferred for the address the service is
     * started with.
     */
    public static final String DMNG_EXTRA = "mDmng";

    /**
     * Argument key under which a retried fragment receives the DMNG with the edited IP address;
     * onCreate reads it only when the WIFI_INFO path fails.
     */
    public static final String NEW_DMNG_EXTRA = "newDmng";

    /**
     * Argument key for the WifiInfo of a direct connection; when it is present, mDmngFDirect is
     * built from the DHCP gateway address and this network's SSID.
     */
    public static final String WIFI_INFO = "wifiInfo";

    /**
     * Static, so every instance shares them: onCreateView writes sDmngAddress before starting the
     * service, onStateChange compares sProductType with DMNG_TYPE, and startNextActivity names the
     * direct DMNG after sProductIdentifier; this class assigns neither of the last two.
     */
    public  static String sDmngAddress = null,
    sProductType = null, sProductIdentifier = null;

    /**
     * Static and replaced in every onCreate, so only the most recently created fragment receives
     * state changes, and only until it is detached.
     */
    public static BooleanListener sBooleanListener;

    /**
     * On a true state, any other sProductType leads to the error dialog instead of
     * OptionsActivity.
     */
    private final static String DMNG_TYPE = "DMNG-PRO";

    private WifiInfo mWifiInfo = null;
    /**
     * mDmngFList comes from DMNG_EXTRA, and mDmngFDirect from the gateway or from NEW_DMNG_EXTRA;
     * either or both may be null.
     */
    private DMNG mDmngFList = null, mDmngFDirect = null;
    private View mView;
    private ProgressBar mSpinner;
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before setActivityLayoutBehaviour, which looks up the container through
        // mActivity.
        mActivity = getActivity();
        sBooleanListener = new BooleanListener();
        sBooleanListener.registerListener(this);
        // Hides the activity's list container while the connection is made; a false state shows it
        // again.
        setActivityLayoutBehaviour(false);
        final Bundle extras = getArguments();
        // Control flow relies on NullPointerException. With no arguments, extras is null, every
        // lookup throws, and both DMNGs stay null. With arguments but no WIFI_INFO, mWifiInfo is
        // null, getSSID throws, and the catch reads NEW_DMNG_EXTRA instead.
        try {
            mWifiInfo = extras.getParcelable(ConnectionFragment.WIFI_INFO);
            // for a direct connection to a wifi network
            // we create a new DMNG from the gateway address
            mDmngFDirect = new DMNG();
            // The DMNG is reached at the gateway of the current Wi-Fi network, read from the DHCP
            // info of DMNGListActivity.mainWifi.
            mDmngFDirect.setIpAddress(getWifiIpAddress(DMNGListActivity.mainWifi
                    .getDhcpInfo().gateway));
            mDmngFDirect.setSsid(mWifiInfo.getSSID());
        } catch (NullPointerException e) {
            // Drops the half-built DMNG, which may already hold the gateway address, before trying
            // NEW_DMNG_EXTRA.
            mDmngFDirect = null;
            try {
                // Gives null when the key is absent; then onCreateView stops the service unless
                // DMNG_EXTRA supplied a DMNG.
                mDmngFDirect = extras
                        .getParcelable(ConnectionFragment.NEW_DMNG_EXTRA);
            } catch (NullPointerException e1) {
                mDmngFDirect = null;
            }
        }
        // Read independently of the branch above, so a list DMNG and a direct DMNG can both be
        // set.
        try {
            mDmngFList = extras
                    .getParcelable(ConnectionFragment.DMNG_EXTRA);
        } catch (NullPointerException e) {
            mDmngFList = null;
        }
    }

    /**
     * A removed fragment, or one whose screen is gone, takes no more state changes.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (sBooleanListener != null) {
            sBooleanListener.unregisterListener(this);
        }
    }

    /**
     * Called through BooleanListener.taskTrue or taskFalse. The true branch moves its dialog and
     * view work onto the UI thread with runOnUiThread; the false branch runs on the calling
     * thread.
     */
    @Override
    public void onStateChange(boolean state) {
        if (state) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only an exact match with DMNG_TYPE goes on to OptionsActivity. The dialog is
                    // not cancelable, so it can be left only through its buttons.
                    if(!sProductType.equals(DMNG_TYPE)) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.error_dmng_pro_connection);
                        builder.setMessage(R.string.not_connected_dmng_pro);
                        builder.setIcon(getResources().getDrawable(
                                R.drawable.ic_action_warning_pressed));
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Sets the list activity's static flag back to true,
                                        // rebuilds its options menu, then stops the service;
                                        // Cancel in the IP dialog repeats these steps.
                                        DMNGListActivity.sEnabled = true;
                                        getActivity().invalidateOptionsMenu();
                                        stopAbusService();
                                        onDestroy();
                                    }
                                });
                        // The IP change button is offered only when no list DMNG was given, so the
                        // DMNG being edited is the one built from the gateway or passed back under
                        // NEW_DMNG_EXTRA.
                        if (mDmngFList == null) {
                            builder.setNegativeButton(
                                    R.string.change_ip_address_title,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialogInterface, int i) {
                                            // Let the user change the IP address of the DMNG.
                                            builder.setTitle(R.string.change_ip_address_title);
                                            // The same builder is reused: it keeps the icon and
                                            // the non-cancelable flag, while the title, message,
                                            // view and both buttons are replaced before it is
                                            // shown again.
                                            builder.setMessage(R.string.change_ip_address);
                                            final EditText input = new EditText(getActivity());
                                            // The field starts from the current address of the
                                            // direct DMNG.
                                            input.setText(mDmngFDirect.getIpAddress());
                                            input.setSingleLine();
                                            builder.setView(input);

                                            builder.setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialogInterface,
                                                                int i) {
                                                            try {
                                                                mDmngFDirect.setIpAddress(input
                                                                        .getText().toString());
                                                            } catch (NullPointerException e) {
                                                                // Fall back to our own Ip Address.
                                                                mDmngFDirect
                                                                        .setIpAddress(getWifiIpAddress(
                                                                                mWifiInfo.getIpAddress()));
                                                            } finally {
                                                                // Runs whether or not the setter threw. The service
                                                                // is stopped, and after 1000 ms this fragment is
                                                                // replaced by a new ConnectionFragment that carries
                                                                // the edited DMNG.
                                                                stopAbusService();
                                                                // Created on the UI thread inside the click handler,
                                                                // so the delayed runnable also runs there.
                                                                Handler handler = new Handler();
                                                                handler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Let's remove this fragment and reload it again with the new IP Address
                                                                        Fragment fragment = new ConnectionFragment();
                                                                        final Bundle extras = new Bundle();
                                                                        // These arguments hold no WIFI_INFO or DMNG_EXTRA,
                                                                        // so the new fragment's onCreate takes the
                                                                        // NEW_DMNG_EXTRA path. If the service is no longer
                                                                        // running, its onCreateView starts it with this
                                                                        // DMNG's address.
                                                                        extras.putParcelable(ConnectionFragment.NEW_DMNG_EXTRA,
                                                                                mDmngFDirect);
                                                                        fragment.setArguments(extras);
                                                                        // This fragment's onDetach unregisters it only if it
                                                                        // is still the listener held by sBooleanListener, so
                                                                        // the new fragment's registration is kept.
                                                                        getFragmentManager()
                                                                                .beginTransaction()
                                                                                .replace(R.id.dmng_list_container, fragment)
                                                                                .commit();
                                                                    }
                                                                }, 1000);
                                                            }
                                                        }
                                                    });

                                            builder.setNegativeButton(R.string.dialog_cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialogInterface, int i) {
                                                            DMNGListActivity.sEnabled = true;
                                                            getActivity().invalidateOptionsMenu();
                                                            stopAbusService();
                                                            onDestroy();
                                                        }
                                                    });
                                            builder.show();
                                        } // end of OnClick
                                    });
                        } // end of if
                        // Shows the first dialog; the IP dialog is shown later, from the negative
                        // button's handler.
                        builder.show();

                    } else {
                        startNextActivity();
                    }
                    // Runs in both cases, after the dialog is shown or the next activity is
                    // started.
                    mSpinner.setVisibility(View.GONE);
                }
            });
        } else if (!state) {
            // Restores the container hidden in onCreate.
            setActivityLayoutBehaviour(true);
            mSpinner.setVisibility(View.GONE);
        }
    } // end of onStateChange

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_connection, container,
                false);
        mSpinner = (ProgressBar) mView.findViewById(R.id.connection_loading_spinner);
        // Stays visible until onStateChange hides it.
        mSpinner.setVisibility(View.VISIBLE);
        // With no DMNG there is no address to connect to, so the service is stopped instead of
        // started.
        if (mDmngFDirect == null && mDmngFList == null) {
            stopAbusService();
        } else if (!mServiceHelper.isServiceInitialized()) {
            // when a service is not running we pick the DMNG address and start it
            try {
            // The list DMNG is preferred over the direct one as the source of the address.
            if (mDmngFList != null)
                sDmngAddress = mDmngFList.getIpAddress();
            else if (mDmngFDirect != null)
                sDmngAddress = mDmngFDirect.getIpAddress();
            else
                sDmngAddress = getWifiIpAddress(
                        DMNGListActivity.mainWifi.getDhcpInfo().gateway);
            } catch (Exception e) {
                // A failure here is only printed; the service is still started, with sDmngAddress
                // left as it was.
                e.printStackTrace();
            }
            mServiceHelper.startService();
        }

        return mView;
    }

    /**
     * Opens OptionsActivity with the direct DMNG if one is set, otherwise with the list DMNG, and
     * finishes the host activity. With neither set, nothing happens. This is the reverse of
     * onCreateView, where the list DMNG supplies the address.
     */
    private void startNextActivity() {
        Intent i = null;
        if (mDmngFDirect != null) {
            // Only the direct DMNG is renamed, taking the identifier held in sProductIdentifier.
            mDmngFDirect.setName(ConnectionFragment.sProductIdentifier);
            i = new Intent(getActivity(),
                    OptionsActivity.class);
            i.putExtra(OptionsActivity.DMNG_CONTROLLED, mDmngFDirect);
        } else if (mDmngFList != null) {
            i = new Intent(getActivity(),
                    OptionsActivity.class);
            i.putExtra(OptionsActivity.DMNG_CONTROLLED, mDmngFList);
        }
        if (i != null) {
            startActivity(i);
            getActivity().finish();
        }
    }

    // formats an int IP address (low byte first) as a dotted string
    private String getWifiIpAddress(int value) {
        return String.format("%d.%d.%d.%d", (value & 0xff),
                (value >> 8 & 0xff), (value >> 16 & 0xff), (value >> 24 & 0xff));
    }

    // called when we want to stop the background service
    private void stopAbusService() {
        // Hides the container and shows the spinner, then stops the service through the inherited
        // mServiceHelper.
        setActivityLayoutBehaviour(false);
        mSpinner.setVisibility(View.VISIBLE);
        mServiceHelper.stopService();
    }

    /**
     * true makes dmng_list_container visible; false makes it invisible, and it keeps its space in
     * the layout.
     */
    private void setActivityLayoutBehaviour(boolean behaviour) {
        final LinearLayout layout = (LinearLayout) mActivity.findViewById(R.id.dmng_list_container);
        if(behaviour) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.INVISIBLE);
        }
    }
} // end of ConnectionFragment
