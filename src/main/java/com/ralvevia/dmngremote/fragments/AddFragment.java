/*
 * Provides a form for registering a DMNG. On view creation it takes the Wi-Fi DHCP gateway as the
 * device address, starts an Abus service and requests device info, then fills the name, SSID,
 * password and IP fields after a short delay. The IP field accepts only prefixes of a dotted quad,
 * enforced by an input filter, and a text watcher inserts the dots. Saving checks the fields,
 * stores a DMNG through DmngDataBaseHelper and finishes the activity, and onDestroy stops the
 * service.
 */
package com.ralvevia.dmngremote.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.abus.fragments.AbusFragment;
import com.ralvevia.dmngremote.abus.services.AbusServiceHelper;
import com.ralvevia.dmngremote.model.objects.DMNG;
import com.ralvevia.dmngremote.model.objects.DmngDataBaseHelper;

import org.json.JSONObject;

/**
 * Creation of Dmng to add to the list
 */

public class AddFragment extends AbusFragment
        implements View.OnClickListener {

    private static final String DEFAULT_NAME = "New DMNG";
    private static final String DEFAULT_PASSWORD = "Password";
    private EditText mName, mSsid, mPassword, mIpAddress;
    private WifiInfo mWifiInfo;
    private WifiManager mWifiManager;
    private ImageButton mSaveButton;
    private String mDmngName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connection info is a snapshot taken once here; its SSID is read later when the
        // fields are filled.
        mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
        setHasOptionsMenu(true);
    }

    @Override
    protected void onAbusResult(String serviceName, String methodName, JSONObject response) {
        super.onAbusResult(serviceName, methodName, response);
        // Only the GET_DEVICE_INFO reply requested in onCreateView is handled; the service is
        // stopped once it arrives.
        if(serviceName.equals(AbusServiceHelper.CoreManager.SERVICE) &&
                methodName.equals(AbusServiceHelper.CoreManager.Method.GET_DEVICE_INFO.toString())) {
            // optString returns an empty string when "identifier" is absent, so the name field
            // then shows that empty value rather than DEFAULT_NAME.
            mDmngName = response.optString("identifier");
            mServiceHelper.stopService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = super.onCreateView(inflater, container, savedInstanceState);
        // The gateway of the current Wi-Fi network is published as the device address before the
        // service call below is made.
        ConnectionFragment.sDmngAddress = getWifiIpAddress(mWifiManager.getDhcpInfo().gateway);
        ConnectionFragment.sBooleanListener = null;
        mDmngName = null;
        mServiceHelper.startService();
        mServiceHelper.callMethod(AbusServiceHelper.CoreManager.SERVICE, AbusServiceHelper.CoreManager.Method.GET_DEVICE_INFO.toString());
        mName = (EditText) getActivity().findViewById(R.id.dmng_name);
        mSsid = (EditText) getActivity().findViewById(R.id.dmng_ssid);
        mPassword = (EditText) getActivity().findViewById(R.id.dmng_password);
        mIpAddress = (EditText) getActivity().findViewById(R.id.dmng_ipAddress);
        mSaveButton = (ImageButton) getActivity().findViewById(R.id.save_button);
        LinearLayout saveLayout = (LinearLayout) getActivity().findViewById(R.id.save_layout);
        mSaveButton.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        mIpAddress.setFilters(new InputFilter[] {mInputFilter});
        mIpAddress.addTextChangedListener(new TextWatcher() {
            boolean mDeleting = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A positive count means characters were inserted; a count of zero is a deletion,
                // so the watcher does not add a dot back while the user erases.
                if(count > 0)
                    mDeleting = false;
                else
                    mDeleting = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Automatically adds the dot once an IP address part is complete
                if(!mDeleting) {
                    String source = s.toString();
                    String[] splits = source.split("\\.");
                    String lastPart = splits[splits.length-1];
                    // A dot is added when the last part can grow no further: three digits, a lone
                    // "0", or two digits above 25. For example, "26" gets a dot because any third
                    // digit would exceed 255, while "25" does not because 250 to 255 are still
                    // possible.
                    if(lastPart.length() == 3 || lastPart.equalsIgnoreCase("0") || (lastPart.length() == 2 && (Integer.parseInt(lastPart)) > 25)) {
                        s.append('.');
                    }
                }
            }
        });


        Handler handler = new Handler();
        // The fields are filled after 500 ms so the device info reply has a chance to set
        // mDmngName; if it has not arrived, DEFAULT_NAME is used.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDmngName == null) {
                    mName.setText(DEFAULT_NAME);
                } else mName.setText(mDmngName);
                // Quote characters are stripped from the SSID before it is shown.
                mSsid.setText(mWifiInfo.getSSID().replaceAll("\"", ""));
                mPassword.setText(DEFAULT_PASSWORD);
                // This text goes through mInputFilter and the watcher like typed input.
                mIpAddress.setText(getWifiIpAddress(mWifiManager.getDhcpInfo().gateway));
            }
        }, 500);

        return fragmentLayout;
    }

    /**
     * In the InputFilter contract, returning null keeps the proposed edit and returning "" drops
     * the inserted text.
     */
    private InputFilter mInputFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only insertions are checked; deletions, where end equals start, always pass.
            if(end > start) {
                String destTxt = dest.toString();
                // This rebuilds the full text as it would read after the edit, so the whole value
                // is validated, not just the new characters.
                String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                // The pattern accepts any prefix of up to four dot-separated groups of one to
                // three digits, including a trailing dot. For example, "192.168." passes but
                // "1234" and "1..2" fail.
                if(!resultingTxt.matches ("^\\d{1,3}(\\."
                        + "(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                    return "";
                } else {
                    String[] splits = resultingTxt.split("\\.");
                    for (int i=0; i<splits.length; i++) {
                        // Each typed group must stay within 0 to 255, so inserting a digit that
                        // turns "25" into "256" is rejected.
                        if(Integer.valueOf(splits[i]) > 255) {
                            return "";
                        }
                    }
                }
            }
            return null;

        }

    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.save_button || id == R.id.save_layout) {
            addDmngToList();
        }
    }

    private void addDmngToList() {
        String dmngName = mName.getText().toString();
        String dmngSsid = mSsid.getText().toString();
        String dmngPassword = mPassword.getText().toString();
        String dmngIpAddress = mIpAddress.getText().toString();

        // Patterns.IP_ADDRESS requires a complete address, so a partial entry such as "192.168."
        // only shows a toast and nothing is saved.
        if(!Patterns.IP_ADDRESS.matcher(dmngIpAddress).matches() ) {
            Toast.makeText(getActivity(), R.string.error_invalid_ip_address, Toast.LENGTH_SHORT).show();
        }
        else {
            // The pressed image stays on the button until the save goes ahead or the empty-field
            // dialog is dismissed.
            mSaveButton.setBackgroundResource(R.drawable.ic_action_save_pressed);
            // All four fields must be non-empty before a record is stored; otherwise a dialog is
            // shown.
            if(!dmngName.isEmpty() && !dmngSsid.isEmpty() && !dmngPassword.isEmpty() && !dmngIpAddress.isEmpty()) {
                mSaveButton.setBackgroundResource(R.drawable.ic_action_save);
                DmngDataBaseHelper db = new DmngDataBaseHelper(getActivity());
                DMNG dmng = new DMNG();
                dmng.setName(dmngName);
                dmng.setSsid(dmngSsid);
                dmng.setPassword(dmngPassword);
                dmng.setIpAddress(dmngIpAddress);
                db.addDMNG(dmng);
                db.close();
                // Finishing the host activity closes the form once the record is written.
                getActivity().finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.field_empty_dialog_title);
                builder.setMessage(R.string.field_empty_dialog_message);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSaveButton.setBackgroundResource(R.drawable.ic_action_save);
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSaveButton.setBackgroundResource(R.drawable.ic_action_save);
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Failures while stopping the service are only logged, so super.onDestroy() always
            // runs.
            mServiceHelper.stopService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private String getWifiIpAddress(int ipAddress) {
        return String.format("%d.%d.%d.%d", (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
    }
}
