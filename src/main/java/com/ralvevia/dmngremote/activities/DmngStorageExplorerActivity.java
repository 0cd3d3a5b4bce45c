/*
 * Lists the files on the device's mass storage by asking the device over the Abus service which
 * storages are mounted. The answer is handed to mMassStorageListener, which calls back
 * oneMassStorage or twoMassStorage on this activity. Each path ends in loadMassStorage. It resets
 * the shared static browsing state, fetches the root listing over HTTP in an AsyncTask, and puts a
 * fresh AllFilesInDmngFragment in the container. The static fields are read by that fragment while
 * it browses, so they must be set before it is shown.
 */
package com.ralvevia.dmngremote.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.abus.activities.AbusActivity;
import com.ralvevia.dmngremote.abus.services.AbusServiceHelper;
import com.ralvevia.dmngremote.fragments.AllFilesInDmngFragment;
import com.ralvevia.dmngremote.listeners.MassStorageListener;
import com.ralvevia.dmngremote.model.objects.DmngFiles;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Browser for the files on the device's SD card and USB key. The device tells which storages are
 * mounted; with two, each gets an action bar tab.
 */
public class DmngStorageExplorerActivity extends AbusActivity implements MassStorageListener.Listener, ActionBar.TabListener {

    /**
     * Keeps the launch intent in a static field, set in onCreate, so it can be read outside this
     * activity.
     */
    public static Intent sIntent;
    /**
     * Path of the folder shown, relative to the storage's root, where it is "".
     */
    public static String sDirectoryName = "";
    /**
     * "sdcard" or "usb".
     */
    public static String sFilesToDisplay = null;
    /**
     * True while this screen is up, so the fragment tells only once why the screen closes.
     */
    public static boolean sCanNotify = false;

    /**
     * The two constants below are both the JSON keys of the device's answer and the values stored
     * in sFilesToDisplay.
     */
    private static final String SD_CARD_FILES = "sdcard";
    private static final String USB_KEY_FILES = "usb";

    /**
     * The device's address comes from the "ipAddress" extra. It is used to build each listing URL
     * and is passed to the fragment.
     */
    private String mIpAddress;
    private ProgressBar mSpinner;
    private MassStorageListener mMassStorageListener = new MassStorageListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmng_storage_explorer);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        sIntent = getIntent();
        mIpAddress = sIntent.getStringExtra("ipAddress");
        mSpinner = (ProgressBar) findViewById(R.id.progressbar_spinner);

        // The listener is registered before the request goes out, so the answer handled in
        // onAbusResult has somewhere to go.
        mMassStorageListener.registerListener(this);
        mServiceHelper.callMethod(AbusServiceHelper.HardwareManager.SERVICE,
                AbusServiceHelper.HardwareManager.Method.GET_LIST_MASS_STORAGE.toString());
    }

    @Override
    protected void onAbusResult(String service, String method, JSONObject object) {
        super.onAbusResult(service, method, object);
        // Results of every Abus call arrive here, so only the mass-storage answer is handled.
        if (service.equals(AbusServiceHelper.HardwareManager.SERVICE)
                && method.equals(AbusServiceHelper.HardwareManager.Method.GET_LIST_MASS_STORAGE.toString())) {
            // The device answers which storages are mounted, e.g. {"sdcard":true,"usb":false}.
            boolean sdCard = object.optBoolean(SD_CARD_FILES);
            // optBoolean gives false for a missing key, so a storage the answer leaves out counts
            // as not mounted.
            boolean usbKey = object.optBoolean(USB_KEY_FILES);
            // Both mounted gives tabs, exactly one loads it directly, and none closes the screen.
            if (sdCard && usbKey) mMassStorageListener.taskTwo();
            else if (sdCard) mMassStorageListener.taskOne(SD_CARD_FILES);
            else if (usbKey) mMassStorageListener.taskOne(USB_KEY_FILES);
            else {
                // With nothing mounted, the toast is shown and the screen finishes, going back to
                // the one that opened it.
                Toast.makeText(this, R.string.no_mass_storage, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void oneMassStorage(String massStorage) {
        loadMassStorage(massStorage);
    }

    @Override
    public void twoMassStorage() {
        // When the first tab is added in tab mode, the action bar selects it and calls
        // onTabSelected. The SD card listing therefore loads without a tap.
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.title_fragment_sdCard).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.title_fragment_usbKey).setTabListener(this));
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab positions follow the order they are added: SD card, then USB key.
        loadMassStorage(tab.getPosition() == 0 ? SD_CARD_FILES : USB_KEY_FILES);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Reselecting the current tab does nothing, so the folder being browsed stays as it is and
     * does not return to the root.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Fetches the storage's root listing off the UI thread with the fragment's own parser, then
     * shows it in that fragment.
     */
    private void loadMassStorage(String massStorage) {
        // Every storage load starts at the root. The folder path is cleared and the fragment's
        // static depth is set back to 0.
        sFilesToDisplay = massStorage;
        sDirectoryName = "";
        AllFilesInDmngFragment.sDepthInSubFolders = 0;
        mSpinner.setVisibility(View.VISIBLE);
        final AllFilesInDmngFragment fragment = new AllFilesInDmngFragment();
        // Port 8888 is always used. The path is /media only for "sdcard", so any other value maps
        // to /usb.
        final String url = "http://" + mIpAddress + ":8888" + (massStorage.equals(SD_CARD_FILES) ? "/media" : "/usb");

        // getSubFolderFiles does network I/O, so it runs in doInBackground. The fragment is only
        // attached in onPostExecute, on the UI thread.
        new AsyncTask<Void, Void, ArrayList<DmngFiles>>() {
            @Override
            protected ArrayList<DmngFiles> doInBackground(Void... params) {
                return fragment.getSubFolderFiles(url);
            }

            @Override
            protected void onPostExecute(ArrayList<DmngFiles> files) {
                // The user may have left the screen while the listing loaded.
                if (isDestroyed()) {
                    return;
                }
                // The fragment gets the parsed files and the device address in its arguments
                // before it is committed.
                Bundle extra = new Bundle();
                extra.putParcelableArrayList(AllFilesInDmngFragment.DMNG_FILES, files);
                extra.putString(AllFilesInDmngFragment.IP_ADDRESS, mIpAddress);
                fragment.setArguments(extra);
                // commitAllowingStateLoss lets the swap go through even when the result arrives
                // after the state was saved. The isDestroyed check above does not cover a paused
                // or stopped screen.
                getFragmentManager().beginTransaction().replace(R.id.dmng_storage_container, fragment).commitAllowingStateLoss();
                // The spinner is hidden only on this path. A destroyed screen returns above it.
                mSpinner.setVisibility(View.GONE);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.storage_explorer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike AboutActivity, Up goes through onBackPressed, so back handling applies to the
        // home arrow too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume and cleared in onPause, so the flag follows whether the screen is in the
        // foreground.
        sCanNotify = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        sCanNotify = false;
    }
}
