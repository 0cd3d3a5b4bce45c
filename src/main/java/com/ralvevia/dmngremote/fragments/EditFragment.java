/*
 * Edits a saved DMNG. onCreateView fills four fields in the host activity's layout from the DMNG
 * passed in the arguments. A click on the save button or the layout around it runs updateDmng.
 * That method checks the address, then the other fields. It then writes the row through
 * DmngDataBaseHelper and closes the activity, or shows an error and keeps the form open.
 */
package com.ralvevia.dmngremote.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.model.objects.DMNG;
import com.ralvevia.dmngremote.model.objects.DmngDataBaseHelper;

/**
 * Edition of a saved Dmng: the form is filled from the DMNG in the arguments and saving updates
 * its row.
 */
public class EditFragment extends Fragment implements View.OnClickListener {

    private EditText mName, mSsid, mPassword, mIpAddress;
    /**
     * The DMNG as it was passed in. Its name is the key for finding the database row on save, so
     * it must not be changed by the form.
     */
    private DMNG mDmng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = super.onCreateView(inflater, container, savedInstanceState);
        // The argument key is "DMNG_TO EDIT", with the space, and the caller must use the same
        // string.
        mDmng = getArguments().getParcelable("DMNG_TO EDIT");
        mName = (EditText) getActivity().findViewById(R.id.dmng_name);
        mSsid = (EditText) getActivity().findViewById(R.id.dmng_ssid);
        mPassword = (EditText) getActivity().findViewById(R.id.dmng_password);
        mIpAddress = (EditText) getActivity().findViewById(R.id.dmng_ipAddress);
        ImageButton saveButton = (ImageButton) getActivity().findViewById(R.id.save_button);
        LinearLayout saveLayout = (LinearLayout) getActivity().findViewById(R.id.save_layout);
        saveButton.setOnClickListener(this);
        saveLayout.setOnClickListener(this);

        mName.setText(mDmng.getName());
        mSsid.setText(mDmng.getSsid());
        mPassword.setText(mDmng.getPassword());
        mIpAddress.setText(mDmng.getIpAddress());
        return fragmentLayout;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The button and its surrounding layout both save, so a tap anywhere on the save area
        // works.
        if (id == R.id.save_button || id == R.id.save_layout) {
            updateDmng();
        }
    }

    private void updateDmng() {
        String dmngName = mName.getText().toString();
        String dmngSsid = mSsid.getText().toString();
        String dmngPassword = mPassword.getText().toString();
        String dmngIpAddress = mIpAddress.getText().toString();

        // The address is checked first, so a bad address gives the toast even when other fields
        // are empty. Patterns.IP_ADDRESS accepts only dotted IPv4 such as four numbers separated
        // by dots.
        if (!Patterns.IP_ADDRESS.matcher(dmngIpAddress).matches()) {
            Toast.makeText(getActivity(), R.string.error_invalid_ip_address, Toast.LENGTH_SHORT).show();
        } else if (!dmngName.isEmpty() && !dmngSsid.isEmpty() && !dmngPassword.isEmpty()) {
            // The helper is opened for this one update and closed right after the write.
            DmngDataBaseHelper db = new DmngDataBaseHelper(getActivity());
            // The parcel drops the id, so the row is found by the name it had before the edit.
            DMNG dmng = db.getDmngByName(mDmng.getName());
            dmng.setName(dmngName);
            dmng.setSsid(dmngSsid);
            dmng.setPassword(dmngPassword);
            dmng.setIpAddress(dmngIpAddress);
            // After updateDMNG the activity finishes, so the user lands back on the screen that
            // opened the editor.
            db.updateDMNG(dmng);
            db.close();
            getActivity().finish();
        } else {
            // Reached when the address is valid but the name, SSID or password is empty. OK only
            // closes the dialog, and the typed values stay in the form.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.field_empty_dialog_title)
                    .setMessage(R.string.field_empty_dialog_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
