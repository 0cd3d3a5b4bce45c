/*
 * Shows the listing of one folder on the remote device's SD card or USB storage, which one set by
 * DmngStorageExplorerActivity.sFilesToDisplay, and sends forward, delete and rename requests
 * through the inherited service helper. Tapping a directory, or the first row inside a sub folder,
 * changes the activity's static directory name and the static depth, builds an HTTP listing URL,
 * and fetches and parses it in a background task. The task then replaces this fragment with a new
 * instance that holds the parsed rows. Forward state is a chain of service calls: a status reply
 * or event sets mIsForwarding and asks for the forward file list, which marks the matching rows
 * and asks for the forward status, which updates each row's progress. Static fields carry the IP
 * address and navigation state from one instance to the next. onPrepareOptionsMenu works out the
 * toolbar buttons from the selection count and forwarding flag, so most state changes end by
 * invalidating the options menu.
 */
package com.ralvevia.dmngremote.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.abus.fragments.AbusFragment;
import com.ralvevia.dmngremote.abus.services.AbusServiceHelper;
import com.ralvevia.dmngremote.activities.DmngStorageExplorerActivity;
import com.ralvevia.dmngremote.adapters.DmngFilesListAdapter;
import com.ralvevia.dmngremote.format.SrcGrabber;
import com.ralvevia.dmngremote.model.objects.DmngFiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to taps on the toolbar buttons and their layouts, to selection changes reported by the
 * list adapter, and to taps on list rows.
 */
public class AllFilesInDmngFragment extends AbusFragment implements
        View.OnClickListener, DmngFilesListAdapter.OnSelectionChangedListener,
        AdapterView.OnItemClickListener {

    /**
     * Rows passed in through the DMNG_FILES argument. The adapter is built over this list, and
     * setForwardFiles matches forwarded names against it by index.
     */
    private ArrayList<DmngFiles> mFilesList;
    /**
     * Filled by getNewDmngFiles on the background thread and read in onPostExecute to build the
     * arguments of the next fragment.
     */
    private ArrayList<DmngFiles> mNewDmngFilesList;
    private ListView mFilesListView;
    private DmngFilesListAdapter mAdapter;
    /**
     * True while a forward runs on the device. It is set by the forward button, the status reply
     * and STATUS_CHANGED events, and it disables editing, deleting and selecting in
     * onPrepareOptionsMenu.
     */
    private Boolean mIsForwarding = false;
    /**
     * The extension split off the name in the rename dialog, dot included, such as ".mp4". It is
     * empty when the name has no dot after its first character, and renameDmngFile appends it to
     * the new name.
     */
    private String mFileExtension;
    private static final String KEY_CHECKED_POSITIONS = "com.ralvevia.dmngremote.key.CHECKED_POSITIONS";
    private static final String TAG_DELETE_DIALOG_FRAGMENT = "com.ralvevia.dmngremote.tag.DELETE_DIALOG_FRAGMENT";
    private ImageButton mForwardFiles;
    private ImageButton mDeleteFiles;
    private ImageButton mSelectAllFiles;
    private ImageButton mDeselectAllFiles;
    private LinearLayout mForwardFilesLayout;
    private LinearLayout mDeleteFilesLayout;
    private LinearLayout mSelectAllFilesLayout;
    private LinearLayout mDeselectAllFilesLayout;
    /**
     * Argument keys read in onCreate and written in onPostExecute when the next folder's fragment
     * is built.
     */
    public static final String DMNG_FILES = "dmngFiles";
    public static final String IP_ADDRESS = "ipAddress";
    /**
     * Lets the connection error dialog show once per forward attempt. It is set in onCreate and by
     * the forward button, and cleared after the dialog is shown.
     */
    private boolean mNotify;
    /**
     * Static so that onItemClick can build listing URLs and onPostExecute can pass the address on
     * to the next fragment.
     */
    public static String sIpAddress;
    /**
     * Adapter positions of the rows an operation acts on. They are restored from saved state,
     * replaced by getCheckedPositions or getCheckedPositionsNoDirectory on delete and forward, and
     * replaced in setForwardFiles by the rows being forwarded. The value can be null until one of
     * these runs.
     */
    private int[] mCheckedPositions;
    private static final String SD_CARD_FILES = "sdcard";
    private static final String USB_KEY_FILES = "usb";
    /**
     * Set whenever folder navigation starts. setForwardStatus then marks checked rows other than
     * the reported file with progress -1.
     */
    public static boolean sLoadFromFragment = false;
    /**
     * Zero at the top folder, incremented on entering a directory and decremented on going back.
     * When it is non-zero, row 0 is the way back up. When it is zero, getSubFolderFiles drops the
     * first listing line.
     */
    public static int sDepthInSubFolders = 0;
    /**
     * Written on the main thread in onItemClick just before the background task starts, and read
     * by that task.
     */
    private String mNewUrl;

    /**
     * Reads the arguments, restores the saved selection, asks the server for its status and
     * subscribes to forward and status events, all before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DmngStorageExplorerActivity.sIntent = null;
        mNotify = true;
        if (savedInstanceState != null) {
            mCheckedPositions = savedInstanceState
                    .getIntArray(KEY_CHECKED_POSITIONS);
        }
        // A fragment created without arguments gets null here, and the next line throws a
        // NullPointerException.
        Bundle extras = getArguments();
        mFilesList = extras.getParcelableArrayList(DMNG_FILES);
        sIpAddress = extras.getString(IP_ADDRESS);

        // The reply arrives in onAbusResult, which switches to forwarding mode if a forward is
        // already running.
        mServiceHelper.callMethod(AbusServiceHelper.CoreManager.SERVICE,
                AbusServiceHelper.CoreManager.Method.GET_STATUS_FOR_SERVER
                        .toString());
        // Both subscriptions are handled in onAbusEvent. STATUS_CHANGED can also close the
        // activity while the device records or is live.
        mServiceHelper.subscribeEvent(
                AbusServiceHelper.CoreManager.SERVICE,
                AbusServiceHelper.CoreManager.Event.FORWARD_STATUS_CHANGE
                        .toString());
        mServiceHelper.subscribeEvent(
                AbusServiceHelper.CoreManager.SERVICE,
                AbusServiceHelper.CoreManager.Event.STATUS_CHANGED.toString());
    }

    /**
     * Finds the toolbar buttons and the list in the activity's layout, not in the returned view,
     * so those ids must already be in the activity when this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mForwardFiles = (ImageButton) getActivity().findViewById(
                R.id.forward_file_button);
        mForwardFilesLayout = (LinearLayout) getActivity().findViewById(
                R.id.forward_file_layout);
        mDeleteFiles = (ImageButton) getActivity().findViewById(
                R.id.delete_file_button);
        mDeleteFilesLayout = (LinearLayout) getActivity().findViewById(
                R.id.delete_file_layout);
        mSelectAllFiles = (ImageButton) getActivity().findViewById(
                R.id.select_all_files_button);
        mSelectAllFilesLayout = (LinearLayout) getActivity().findViewById(
                R.id.select_all_files_layout);
        mDeselectAllFiles = (ImageButton) getActivity().findViewById(
                R.id.deselect_all_files_button);
        mDeselectAllFilesLayout = (LinearLayout) getActivity().findViewById(
                R.id.deselect_all_files_layout);
        // Each button and its surrounding layout share one listener, and onClick maps both ids of
        // a pair to the same action.
        mForwardFiles.setOnClickListener(this);
        mDeleteFiles.setOnClickListener(this);
        mSelectAllFiles.setOnClickListener(this);
        mDeselectAllFiles.setOnClickListener(this);
        mForwardFilesLayout.setOnClickListener(this);
        mDeleteFilesLayout.setOnClickListener(this);
        mSelectAllFilesLayout.setOnClickListener(this);
        mDeselectAllFilesLayout.setOnClickListener(this);

        mFilesListView = (ListView) getActivity().findViewById(
                R.id.dmng_file_list);
        mFilesListView.setOnItemClickListener(this);

        // On a fresh start mCheckedPositions is null. After a restore it holds the positions saved
        // in onSaveInstanceState.
        mAdapter = new DmngFilesListAdapter(getActivity(), mFilesList,
                mCheckedPositions);
        getActivity().invalidateOptionsMenu();
        mAdapter.setOnSelectionChangedListener(this);
        // A new instance starts with false here. The GET_STATUS_FOR_SERVER reply turns it on later
        // if a forward is running.
        mAdapter.setForwarding(mIsForwarding);
        try {
            mFilesListView
                    .setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
                            : View.GONE);

            // This second assignment sets the final visibility: the list is shown only when the
            // adapter has at least one row.
            mFilesListView.setVisibility(mAdapter.getCount() > 0 ? View.VISIBLE
                    : View.GONE);
            mFilesListView.setAdapter(mAdapter);
        } catch (Exception e) {
        }

        // Needed for onPrepareOptionsMenu to run at all. The invalidation that follows rebuilds
        // the menu against the new adapter.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        return v;
    }

    /**
     * Saves the last recorded mCheckedPositions, not a fresh read of the adapter. A null field is
     * saved as null, and onCreate restores null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(KEY_CHECKED_POSITIONS, mCheckedPositions);
    }

    /**
     * Collects the keys whose value is true, because the adapter's sparse array can also hold
     * false entries for rows that were unchecked. Keys come out in ascending order, so {0:true,
     * 2:false, 5:true} gives [0, 5]. Without an adapter the result is an empty array.
     */
    private int[] getCheckedPositions() {
        int[] positions = new int[0];

        if (mAdapter != null) {
            ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

            SparseBooleanArray b = mAdapter.getCheckedPositions();
            for (int i = 0; i < b.size(); i++) {
                if (b.valueAt(i) == true) {
                    checkedPositions.add(b.keyAt(i));
                }
            }

            positions = new int[checkedPositions.size()];
            for (int i = 0; i < checkedPositions.size(); i++) {
                positions[i] = checkedPositions.get(i);
            }
        }

        return positions;
    }

    /**
     * Works like getCheckedPositions but skips rows whose type contains "directory". With row 2 a
     * directory, {1:true, 2:true, 4:true} gives [1, 4]. Delete and forward use it so that only
     * files are sent to the device.
     */
    private int[] getCheckedPositionsNoDirectory() {
        int[] positions = new int[0];

        if (mAdapter != null) {
            ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

            SparseBooleanArray b = mAdapter.getCheckedPositions();
            for (int i = 0; i < b.size(); i++) {
                if (b.valueAt(i) == true) {
                    DmngFiles dmngFile = mAdapter.getItem(b
                            .keyAt(i));

                    if (!dmngFile.getType().contains("directory")) {
                        checkedPositions.add(b.keyAt(i));
                    }
                }
            }

            positions = new int[checkedPositions.size()];
            for (int i = 0; i < checkedPositions.size(); i++) {
                positions[i] = checkedPositions.get(i);
            }
        }

        return positions;
    }

    /**
     * Returns the lowest checked position, since sparse array keys are ascending, or -1 when
     * nothing is checked or there is no adapter. The edit action uses it, and that action is
     * visible only with exactly one check.
     */
    private int getSelectedItemPosition() {
        if (mAdapter != null) {
            SparseBooleanArray b = mAdapter.getCheckedPositions();
            for (int i = 0; i < b.size(); i++) {
                if (b.valueAt(i) == true) {
                    return b.keyAt(i);
                }
            }
        }

        return -1;
    }

    /**
     * Dispatches each button and its layout to the same handler. Other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.forward_file_button:
        case R.id.forward_file_layout:
            onForwardButton();
            break;
        case R.id.delete_file_button:
        case R.id.delete_file_layout:
            onDeleteButton();
            break;
        case R.id.select_all_files_button:
        case R.id.select_all_files_layout:
            onSelectAllButton();
            break;
        case R.id.deselect_all_files_button:
        case R.id.deselect_all_files_layout:
            onDeselectAllButton();
            break;
        default:
            break;
        }
    }

    /**
     * Only the edit item is handled here. The return value always comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.edit_file:
            onEditFileButton();
            break;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the listing fetch off the main thread, then swaps in a new fragment for the folder on
     * the main thread.
     */
    private class getNewFiles extends AsyncTask {

        @Override
        protected Object doInBackground(Object... arg0) {
            // The return value is not used. getSubFolderFiles leaves the rows in
            // mNewDmngFilesList, and onPostExecute reads them from there.
            getSubFolderFiles(mNewUrl);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The user may have left the screen while the listing loaded: a detached fragment
            // shows nothing, and one whose state is saved still gets the new folder.
            if (!isAdded()) {
                return;
            }

            // The new instance gets only the rows and the address. Depth, directory name and
            // storage type stay in the static fields it shares with this one.
            Bundle extra = new Bundle();
            extra.putParcelableArrayList(DMNG_FILES, mNewDmngFilesList);
            extra.putString(IP_ADDRESS, sIpAddress);
            AllFilesInDmngFragment fragment = new AllFilesInDmngFragment();
            fragment.setArguments(extra);

            // After the replace, findFragmentById(R.id.dmng_storage_container) in renameDmngFile
            // and in the delete dialog returns the newest instance.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.dmng_storage_container, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Handles row taps as folder navigation only. The path always changes before the URL is built,
     * because the URL encodes the updated path.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        DmngFiles dmngFile = (DmngFiles) parent.getItemAtPosition(position);

        // Inside a sub folder, the first row leads back to the parent folder
        if (sDepthInSubFolders != 0 && position == 0) {
            // The depth drops before the fetch, so getSubFolderFiles sees the depth of the folder
            // being loaded. Back at depth 0 it drops that listing's first line.
            sLoadFromFragment = true;
            sDepthInSubFolders--;
            // Cuts the last "/segment" off the path. For example, "/DCIM/clips" becomes "/DCIM".
            DmngStorageExplorerActivity.sDirectoryName = DmngStorageExplorerActivity.sDirectoryName
                    .substring(
                            0,
                            DmngStorageExplorerActivity.sDirectoryName
                                    .lastIndexOf("/"));

            // The storage type picks the URL root, ":8888/media" for the SD card or ":8888/usb"
            // for USB. Uri.encode with "/" as an allowed character escapes spaces and other
            // characters but keeps the separators, so "/My clips" becomes "/My%20clips". With any
            // other storage value mNewUrl keeps its earlier value.
            if (DmngStorageExplorerActivity.sFilesToDisplay.equals(SD_CARD_FILES)) {

                mNewUrl = "http://"
                        + sIpAddress
                        + ":8888/media"
                        + Uri.encode(DmngStorageExplorerActivity.sDirectoryName, "/");
            }else if (DmngStorageExplorerActivity.sFilesToDisplay.equals(USB_KEY_FILES)){

                mNewUrl = "http://"
                        + sIpAddress
                        + ":8888/usb"
                        + Uri.encode(DmngStorageExplorerActivity.sDirectoryName, "/");

            }

            // The string argument is ignored by doInBackground.
            new getNewFiles().execute("");
        } else {
            // Taps on rows whose type is not exactly "directory" do nothing here.
            if (dmngFile.getType().equals("directory")) {
                sLoadFromFragment = true;
                sDepthInSubFolders++;

                // The folder keeps its own name, since the device's file paths are built from it;
                // the request URLs below encode it.
                DmngStorageExplorerActivity.sDirectoryName += "/" + dmngFile.getName();

                // Same URL rule as the back branch: the root follows the storage type, and the
                // path is encoded with "/" kept.
                if (DmngStorageExplorerActivity.sFilesToDisplay.equals(SD_CARD_FILES)) {

                    mNewUrl = "http://"
                            + sIpAddress
                            + ":8888/media"
                            + Uri.encode(DmngStorageExplorerActivity.sDirectoryName, "/");
                }else if (DmngStorageExplorerActivity.sFilesToDisplay.equals(USB_KEY_FILES)){

                    mNewUrl = "http://"
                            + sIpAddress
                            + ":8888/usb"
                            + Uri.encode(DmngStorageExplorerActivity.sDirectoryName, "/");

                }

                new getNewFiles().execute("");
            }
        }
    }

    /**
     * Fetches the listing lines for the URL and parses them into mNewDmngFilesList. The list is
     * both returned and kept in the field.
     */
    public ArrayList<DmngFiles> getSubFolderFiles(String url) {
        SrcGrabber sg = new SrcGrabber();

        ArrayList<String> listingLines = new ArrayList<String>();
        try {
            listingLines = sg.grabSource(url);
            // Here sDepthInSubFolders already holds the depth of the folder being loaded. Only the
            // top folder's first line is dropped. Inside sub folders that line stays as row 0,
            // which onItemClick treats as the way back.
            if (sDepthInSubFolders == 0) {
                listingLines.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getNewDmngFiles(listingLines);
        return mNewDmngFilesList;
    }

    /**
     * Each line is split on spaces with "/" tokens removed, and five tokens become a DmngFiles: the
     * name, then the last four. A name that contains spaces takes all the tokens before those four.
     * A line with fewer than five tokens stops the whole parse and keeps only the rows built so far.
     */
    private void getNewDmngFiles(ArrayList<String> listingLines) {
        // A fresh list for each call, so rows from an earlier folder are never mixed in.
        mNewDmngFilesList = new ArrayList<DmngFiles>();
        try {
            for (int i = 0; i < listingLines.size(); i++) {
                // Splitting on single spaces keeps empty tokens where spaces are doubled, and
                // those empty tokens count toward the five.
                String[] tmp = listingLines.get(i).split(" ");

                ArrayList<String> tokenList = new ArrayList<String>();
                for (int k = 0; k < tmp.length; k++) {
                    if (!tmp[k].equals("/")) {
                        tokenList.add(tmp[k]);
                    }
                }
                // Joins tokens from the front until five are left. [My, clip, 01.mp4, a, b, c, d]
                // becomes [My clip, 01.mp4, a, b, c, d] and then [My clip 01.mp4, a, b, c, d], so
                // a name's spaces come back as single spaces.
                while (tokenList.size() > 5) {
                    tokenList.set(0, tokenList.get(0) + " " + tokenList.remove(1));
                }

                // Skip hidden and system files
                if (!tokenList.get(0).startsWith(".")
                        && !tokenList.get(0).startsWith("$")
                        && !tokenList.get(0).endsWith(".000")
                        && !tokenList.get(0).endsWith(".bin")) {
                    // The order of tokens 1 to 4 follows the listing's columns. DmngFiles receives
                    // them unchanged as strings.
                    mNewDmngFilesList.add(new DmngFiles(tokenList.get(0),
                            tokenList.get(1), tokenList.get(2),
                            tokenList.get(3), tokenList.get(4)));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The adapter calls this when checks change, and the menu is rebuilt so that the buttons match
     * the new count. The guard skips fragments no longer attached to an activity.
     */
    @Override
    public void onSelectionChanged() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Reacts to the two subscribed events. In both cases the payload is handled only when it has
     * no integer "code".
     */
    @Override
    protected void onAbusEvent(String serviceName, String eventName,
            JSONObject result) {
        super.onAbusEvent(serviceName, eventName, result);

        if (serviceName.equals(AbusServiceHelper.CoreManager.SERVICE)
                && eventName
                        .equals(AbusServiceHelper.CoreManager.Event.FORWARD_STATUS_CHANGE
                                .toString())) {
            // A payload with an integer "code" is ignored. The real handling sits in the catch,
            // which runs when "code" is missing or not a number.
            try {
                result.getInt("code");
            } catch (JSONException e) {
                // A forward change only refreshes the forwarded file list. The chain in
                // onAbusResult then fetches the per-file status.
                mServiceHelper
                        .callMethod(
                                AbusServiceHelper.CoreManager.SERVICE,
                                AbusServiceHelper.CoreManager.Method.GET_FORWARD_FILE_LIST
                                        .toString());
            }
        } else if (serviceName.equals(AbusServiceHelper.CoreManager.SERVICE)
                && eventName
                        .equals(AbusServiceHelper.CoreManager.Event.STATUS_CHANGED
                                .toString())) {
            try {
                result.getInt("code");
            } catch (JSONException e) {
                // optString gives "" for a missing key, and "" is not "0". A payload without
                // recordStatus or liveStatus therefore closes the activity like an active
                // recording would.
                String recordingStatus = result.optString("recordStatus");
                String liveStatus = result.optString("liveStatus");
                String forwardStatus = result.optString("forwardStatus");

                // Storage access is not allowed while recording or live
                if (!recordingStatus.equals("0") || !liveStatus.equals("0")) {
                    // At most one toast is shown, and recording wins over live. The static
                    // sCanNotify flag gates both toasts.
                    if (!recordingStatus.equals("0")
                            && DmngStorageExplorerActivity.sCanNotify) {
                        try {
                            Toast.makeText(getActivity(),
                                    R.string.access_not_available_recording, Toast.LENGTH_SHORT)
                                    .show();
                        } catch (NullPointerException e1) {
                        }
                    } else if (!liveStatus.equals("0")
                            && DmngStorageExplorerActivity.sCanNotify) {
                        try {
                            Toast.makeText(getActivity(),
                                    R.string.access_not_available_live, Toast.LENGTH_SHORT)
                                    .show();
                        } catch (NullPointerException e1) {
                        }
                    }

                    // The activity closes, and sCanNotify is cleared so that later events on this
                    // closing screen show no more toasts. The return skips the forward handling.
                    try {
                        getActivity().finish();
                        DmngStorageExplorerActivity.sCanNotify = false;
                        return;
                    } catch (NullPointerException e1) {
                    }
                }

                // An empty or missing forwardStatus leaves mIsForwarding as it was.
                if (!forwardStatus.equals("")) {
                    // "0" means no forward is running. The rows that were being forwarded lose
                    // their progress and status.
                    if (forwardStatus.equals("0")) {
                        mIsForwarding = false;
                        resetItemsStatus();
                    } else {
                        // A negative value shows the connection error dialog once per attempt and
                        // ends forwarding. A positive value such as "3" keeps forwarding on and
                        // asks for the file list.
                        if (Integer.parseInt(forwardStatus) < 0) {
                            if (mNotify) {
                                AlertDialog.Builder b = new AlertDialog.Builder(
                                        getActivity(),
                                        AlertDialog.THEME_HOLO_DARK);
                                b.setCancelable(false);
                                b.setTitle(R.string.connection_error_dialog_title);
                                b.setMessage(R.string.connection_error_dialog_message);
                                b.setIcon(getResources().getDrawable(
                                        R.drawable.ic_action_warning));
                                b.setPositiveButton(android.R.string.ok,
                                        null);
                                b.show();
                                mNotify = false;
                            }
                            mIsForwarding = false;
                        } else {
                            Log.i("ok", "OK");
                            mIsForwarding = true;
                            mServiceHelper
                                    .callMethod(
                                            AbusServiceHelper.CoreManager.SERVICE,
                                            AbusServiceHelper.CoreManager.Method.GET_FORWARD_FILE_LIST
                                                    .toString());
                        }
                    }
                }

                // Runs for every handled status payload that did not close the activity, so the
                // adapter and menu follow the updated flag.
                mAdapter.setForwarding(mIsForwarding);
                try {
                    getActivity().invalidateOptionsMenu();
                } catch (NullPointerException e1) {
                }
            }
        }
    }

    /**
     * Handles the chain of replies: the server status can start the forward list request, and the
     * forward list reply always requests the forward status.
     */
    @Override
    protected void onAbusResult(String serviceName, String methodName,
            JSONObject result) {
        super.onAbusResult(serviceName, methodName, result);

        if (serviceName.equals(AbusServiceHelper.CoreManager.SERVICE)
                && methodName
                        .equals(AbusServiceHelper.CoreManager.Method.GET_STATUS_FOR_SERVER
                                .toString())) {
            // When the status reply shows a forward already running, the UI switches to forwarding
            // mode and asks for the file list. A reply without the field means no forward.
            if (!result.optString("forwardStatus", "0").equals("0")) {
                mIsForwarding = true;

                mAdapter.setForwarding(mIsForwarding);
                mServiceHelper
                        .callMethod(
                                AbusServiceHelper.CoreManager.SERVICE,
                                AbusServiceHelper.CoreManager.Method.GET_FORWARD_FILE_LIST
                                        .toString());
            }
        } else if (serviceName.equals(AbusServiceHelper.CoreManager.SERVICE)
                && methodName
                        .equals(AbusServiceHelper.CoreManager.Method.GET_FORWARD_FILE_LIST
                                .toString())) {
            // Marks the forwarded rows first, so that setForwardStatus finds them in
            // mCheckedPositions when the status reply comes back.
            setForwardFiles(result);
            mServiceHelper
                    .callMethod(
                            AbusServiceHelper.CoreManager.SERVICE,
                            AbusServiceHelper.CoreManager.Method.GET_FORWARD_STATUS
                                    .toString());
        } else if (serviceName.equals(AbusServiceHelper.CoreManager.SERVICE)
                && methodName
                        .equals(AbusServiceHelper.CoreManager.Method.GET_FORWARD_STATUS
                                .toString())) {
            setForwardStatus(result);
        }
    }

    /**
     * Applies one file's forward status to the rows in mCheckedPositions, then redraws the list.
     * When no adapter exists yet, it builds one.
     */
    private void setForwardStatus(JSONObject result) {
        if (result != null) {
            String fileName = result.optString("fileName", null);

            // The reply names a single file. Among the checked rows only the row with that name is
            // updated, and when sLoadFromFragment is set the others get progress -1.
            if (fileName != null && mCheckedPositions != null) {
                for (int i = 0; i < mCheckedPositions.length; i++) {
                    DmngFiles dmngFile = mAdapter
                            .getItem(mCheckedPositions[i]);

                    if (dmngFile.getName().equals(fileName) == false) {
                        if (sLoadFromFragment) {
                            dmngFile.setForwardProgress(-1);
                        }
                    } else {
                        if (dmngFile.getName().equals(fileName)) {
                            dmngFile.setForwardStatus(DmngFiles.FORWARD_STATUS_FORWARDING);

                            String status = result.optString("status", null);

                            if (status != null) {
                                // The status is either a progress value or a state label
                                try {
                                    // A number such as "42" becomes progress 42. "Success" and
                                    // "Already forwarded" become the success status, "Validating"
                                    // becomes progress 100 and "Error" becomes the error status.
                                    // Any other label leaves only the FORWARDING status set above.
                                    int progress = Integer.parseInt(status);

                                    dmngFile.setForwardProgress(progress);
                                } catch (NumberFormatException e) {
                                    if (status.equalsIgnoreCase("Success")) {
                                        dmngFile.setForwardStatus(DmngFiles.FORWARD_STATUS_SUCCESS);
                                    } else if (status
                                            .equalsIgnoreCase("Validating")) {
                                        dmngFile.setForwardProgress(100);
                                    } else if (status
                                            .equalsIgnoreCase("Already forwarded")) {
                                        dmngFile.setForwardStatus(DmngFiles.FORWARD_STATUS_SUCCESS);
                                    } else if (status
                                            .equalsIgnoreCase("Error")) {
                                        dmngFile.setForwardStatus(DmngFiles.FORWARD_STATUS_ERROR);
                                    }

                                    // Only a label status refreshes the menu. Numeric progress
                                    // just redraws the rows.
                                    getActivity().invalidateOptionsMenu();
                                }
                            }
                        }
                    }
                }
            }
        }

        // The adapter is built here when no adapter exists yet. Otherwise the redraw shows the new
        // progress and status.
        if (mAdapter == null) {
            mAdapter = new DmngFilesListAdapter(getActivity(), mFilesList,
                    mCheckedPositions);
            mAdapter.setOnSelectionChangedListener(this);
            mFilesListView.setVisibility(mAdapter.getCount() > 0 ? View.VISIBLE
                    : View.GONE);
            mFilesListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns the device's forward file list into the adapter positions of the matching rows and
     * makes them the adapter's checked positions.
     */
    private void setForwardFiles(JSONObject result) {
        String fileList = result.optString("fileList");
        ArrayList<String> arrayList = new ArrayList<String>();

        // An empty array stands in for null so that the adapter never gets null from this method.
        if (mCheckedPositions == null) {
            mCheckedPositions = new int[0];
        }

        if (result != null && fileList != null) {
            // The extra ";" ends the last path so that the pattern matches it too. For
            // "/media/sda1/a.mp4;/media/sda1/b.mp4;" the groups are "media/sda1/a.mp4" and
            // "media/sda1/b.mp4", which give the names "a.mp4" and "b.mp4".
            fileList += ";";

            // Paths are separated by ';', keep only the file names
            Pattern pattern = Pattern.compile("/(.*?);");
            Matcher matcher = pattern.matcher(fileList);

            while (matcher.find()) {
                String tmp = matcher.group(1);
                String fileName = tmp.substring(tmp.lastIndexOf("/") + 1);
                arrayList.add(fileName);
            }

            // An empty list leaves mCheckedPositions as it was.
            if (arrayList.size() > 0) {
                ArrayList<Integer> positions = new ArrayList<Integer>();

                // Each forwarded name is matched against the full file list; a name that is not in
                // the shown folder marks no row.
                for (int i = 0; i < arrayList.size(); i++) {
                    // Matching is by name only, so every row that shares a forwarded name is
                    // added. Positions come out in the order of the forwarded list, not sorted.
                    for (int j = 0; j < mFilesList.size(); j++) {
                        DmngFiles dmngFile = mFilesList.get(j);

                        if (dmngFile.getName().equals(arrayList.get(i))) {
                            positions.add(j);
                        }
                    }
                }
                mCheckedPositions = new int[positions.size()];
                for (int i = 0; i < positions.size(); i++) {
                    mCheckedPositions[i] = positions.get(i);
                }
            }
        }

        // Pushes the positions into the adapter so that the forwarded rows show as checked.
        if (mAdapter != null) {
            mAdapter.setCheckedPositions(mCheckedPositions);
        }
    }

    /**
     * Clears progress and status of the rows in mCheckedPositions. A null array or a position
     * outside the adapter ends the loop silently through the catch.
     */
    private void resetItemsStatus() {
        try {
            for (int i = 0; i < mCheckedPositions.length; i++) {
                DmngFiles dmngFile = mAdapter
                        .getItem(mCheckedPositions[i]);

                dmngFile.setForwardProgress(0);
                dmngFile.setForwardStatus(DmngFiles.FORWARD_STATUS_NONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records the selection first, because the delete dialog reads it again through
     * getCheckedPositionsNoDirectory.
     */
    private void onDeleteButton() {
        if (mAdapter != null) {
            mCheckedPositions = getCheckedPositions();
            // Only a single selected directory is refused. A mixed selection opens the dialog, and
            // the dialog then deletes just the files.
            if (mCheckedPositions.length == 1
                    && mAdapter.getItem(mCheckedPositions[0])
                            .getType().contains("directory")) {
                Toast.makeText(getActivity(), R.string.cannot_delete_directory,
                        Toast.LENGTH_SHORT).show();
            } else {
                DialogFragment dialog = new DeleteDialogFragment();
                dialog.show(getFragmentManager(), TAG_DELETE_DIALOG_FRAGMENT);
            }
        }
    }

    /**
     * Renaming is blocked while a forward runs, and needs a checked row, which is the lowest
     * checked position.
     */
    private void onEditFileButton() {
        if (!mIsForwarding) {
            final int position = getSelectedItemPosition();
            if (position != -1) {
                ContextThemeWrapper wrapper = new ContextThemeWrapper(
                        getActivity(), android.R.style.Theme_Holo_Dialog);

                final DmngFiles dmngFile = mAdapter
                        .getItem(position);

                final EditText et = new EditText(wrapper);
                et.setSingleLine(true);

                String fileName = dmngFile.getName();
                mFileExtension = "";
                // The split is at the last dot, so "clip.final.mp4" gives "clip.final" to edit and
                // ".mp4" kept aside. A dot at index 0, as in ".cfg", keeps the whole name editable
                // with no extension.
                int start = fileName.lastIndexOf('.');

                if (start > 0) {
                    mFileExtension = fileName.substring(start, fileName.length());
                    fileName = fileName.substring(0, start);
                }

                et.setText(fileName);

                new AlertDialog.Builder(getActivity(),
                        AlertDialog.THEME_HOLO_DARK)
                        .setTitle(R.string.edit_file_name_dialog_title)
                        .setView(et)

                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // An empty name shows a toast and renames nothing.
                                        if (!et.getText().toString()
                                                .equalsIgnoreCase("")) {
                                            boolean nameTaken = false;

                                            for (int i = 0; i < mFilesList
                                                    .size(); i++) {

                                                final DmngFiles fileToCheck = mAdapter
                                                        .getItem(i);
                                                String nameToCheck = fileToCheck
                                                        .getName();

                                                // A new name that matches another existing file asks
                                                // to overwrite; if the user agrees, the rename runs and
                                                // the row for the old file is removed.
                                                if (fileToCheck != dmngFile && (et.getText().toString() + mFileExtension)
                                                        .equals(nameToCheck)) {
                                                    // A taken name blocks the direct rename below. The
                                                    // rename then runs only if the user confirms the
                                                    // overwrite dialog.
                                                    nameTaken = true;

                                                    AlertDialog.Builder deleteFileDialog = new AlertDialog.Builder(
                                                            getActivity(),
                                                            AlertDialog.THEME_HOLO_DARK);
                                                    deleteFileDialog
                                                            .setTitle(R.string.file_name_already_exists_title)
                                                            .setMessage(
                                                                    getResources()
                                                                            .getString(
                                                                                    R.string.file_name_already_exists_message))
                                                            .setPositiveButton(
                                                                    android.R.string.ok,
                                                                    new DialogInterface.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            renameDmngFile(et
                                                                                    .getText()
                                                                                    .toString());

                                                                            // The row of the overwritten file is removed
                                                                            // locally. The renamed row keeps its place with the
                                                                            // new name.
                                                                            mAdapter.remove(fileToCheck);
                                                                            mAdapter.notifyDataSetChanged();
                                                                        }
                                                                    })
                                                            .setNegativeButton(
                                                                    R.string.dialog_cancel,
                                                                    null).show();
                                                }
                                            }

                                            // With no clash, the rename is sent at once.
                                            if (!nameTaken) {
                                                renameDmngFile(et.getText()
                                                        .toString());
                                            }
                                        } else {
                                            Toast.makeText(getActivity(),
                                                    R.string.name_not_correct,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).setNegativeButton(R.string.dialog_cancel,
                                null).show();
            }
        }
    }

    /**
     * Finds the fragment currently in the container and renames the row at its lowest checked
     * position. Paths are "/tmp/media/" plus "sda1/" for USB or "mmcblk1p1/" for the SD card, then
     * sDirectoryName, "/" and the name.
     */
    private void renameDmngFile(String text) {
        AllFilesInDmngFragment fragment = ((AllFilesInDmngFragment) getActivity()
                .getFragmentManager().findFragmentById(
                        R.id.dmng_storage_container));

        int[] positions = fragment.getCheckedPositions();
        Arrays.sort(positions);

        StringBuilder sb = new StringBuilder();
        DmngFiles dmngFile = fragment.mAdapter
                .getItem(positions[0]);

        String filePath = null;
        if (DmngStorageExplorerActivity.sFilesToDisplay.equals(USB_KEY_FILES)) {
            filePath = "sda1/";
        } else if (DmngStorageExplorerActivity.sFilesToDisplay.equals(SD_CARD_FILES)) {
            filePath = "mmcblk1p1/";
        }

        sb.append("/tmp/media/" + filePath
                + DmngStorageExplorerActivity.sDirectoryName + "/" + dmngFile.getName());

        String newPath = "/tmp/media/" + filePath
                + DmngStorageExplorerActivity.sDirectoryName + "/" + text
                + mFileExtension;

        // Keys and values are parallel arrays: "path" is the current file and "name" is the full
        // new path with the kept extension.
        String[] keys = new String[] { "path", "name" };
        String[] values = new String[] { sb.toString(), newPath };

        fragment.mServiceHelper
                .callMethodWithParameters(
                        AbusServiceHelper.HardwareManager.SERVICE,
                        AbusServiceHelper.HardwareManager.Method.RENAME_DMNG_FILE
                                .toString(), keys, values);

        // The row shows the new name at once, without waiting for the device's reply.
        dmngFile.setName(text + mFileExtension);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Select and deselect act only on the adapter's checks, and do nothing before the adapter
     * exists.
     */
    private void onSelectAllButton() {
        if (mAdapter != null) {
            mAdapter.checkAll();
        }
    }

    private void onDeselectAllButton() {
        if (mAdapter != null) {
            mAdapter.uncheckAll();
        }
    }

    /**
     * Starts a forward of the selected files, or, while a forward runs, asks the user to confirm
     * stopping it.
     */
    private void onForwardButton() {
        if (mAdapter != null) {
            // Re-arms the one-time connection error dialog for this attempt.
            mNotify = true;
            mCheckedPositions = getCheckedPositions();
            // A lone selected directory is refused with a toast. In mixed selections, directories
            // are dropped on the next line.
            if (mCheckedPositions.length == 1
                    && mAdapter.getItem(mCheckedPositions[0])
                            .getType().contains("directory")) {
                Toast.makeText(getActivity(),
                        R.string.cannot_forward_directory, Toast.LENGTH_SHORT)
                        .show();
            } else {
                mCheckedPositions = getCheckedPositionsNoDirectory();
                // Starts only when idle with at least one file selected. If the files were all
                // directories, nothing is sent.
                if (mIsForwarding == false && mCheckedPositions.length > 0) {
                    mIsForwarding = true;
                    mAdapter.setForwarding(mIsForwarding);

                    // After sorting, paths are added from the highest position down, joined by
                    // ";". Positions [1, 4] give "/media/…/name4;/media/…/name1". These paths
                    // start with "/media/", whereas rename and delete use "/tmp/media/".
                    Arrays.sort(mCheckedPositions);
                    StringBuilder sb = new StringBuilder();

                    for (int i = mCheckedPositions.length - 1; i > -1; i--) {
                        if (i < mCheckedPositions.length - 1) {
                            sb.append(";");
                        }
                        String filePath = null;

                        if (DmngStorageExplorerActivity.sFilesToDisplay.equals(USB_KEY_FILES)) {
                            filePath = "sda1/";
                        } else if (DmngStorageExplorerActivity.sFilesToDisplay.equals(SD_CARD_FILES)) {
                            filePath = "mmcblk1p1/";
                        }

                        sb.append("/media/" + filePath
                                + DmngStorageExplorerActivity.sDirectoryName + "/"
                                + mAdapter.getItem(mCheckedPositions[i])
                                .getName());
                    }

                    String[] keys = new String[] { "fileList" };
                    String[] values = new String[] { sb.toString() };

                    mServiceHelper
                            .callMethodWithParameters(
                                    AbusServiceHelper.CoreManager.SERVICE,
                                    AbusServiceHelper.CoreManager.Method.START_FORWARD
                                            .toString(), keys, values);
                    // Requests the forwarded list straight away, so the rows are marked without
                    // waiting for an event.
                    mServiceHelper
                            .callMethod(
                                    AbusServiceHelper.CoreManager.SERVICE,
                                    AbusServiceHelper.CoreManager.Method.GET_FORWARD_FILE_LIST
                                            .toString());

                } else if (mIsForwarding) {
                    new AlertDialog.Builder(getActivity(),
                            AlertDialog.THEME_HOLO_DARK)
                            .setCancelable(false)
                            .setTitle(
                                    getResources().getString(
                                            R.string.stop_forward_title))
                            .setMessage(R.string.stop_forward_message)
                            .setIcon(
                                    getResources().getDrawable(
                                            R.drawable.ic_action_warning))
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            mIsForwarding = false;
                                            mAdapter.setForwarding(mIsForwarding);
                                            mServiceHelper
                                                    .callMethod(
                                                            AbusServiceHelper.CoreManager.SERVICE,
                                                            AbusServiceHelper.CoreManager.Method.STOP_FORWARD
                                                                    .toString());
                                        }
                                    }).show();
                }

                // Runs on every forward press except the single-directory case, so the button icon
                // follows the new flag.
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the toolbar from the selection and forwarding state. menu.getItem(0) is taken to be the
     * edit item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem editButton = menu.getItem(0);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        if (mAdapter != null) {
            // With nothing checked, only "select all" shows and delete and forward are disabled.
            // With any checks, "deselect all" shows and both are enabled.
            if (mAdapter.getCheckedItemsCount() == 0) {
                mSelectAllFiles.setVisibility(View.VISIBLE);
                mSelectAllFilesLayout.setVisibility(View.VISIBLE);
                mDeselectAllFiles.setVisibility(View.GONE);
                mDeselectAllFilesLayout.setVisibility(View.GONE);
                mDeleteFiles.setEnabled(false);
                mDeleteFilesLayout.setEnabled(false);
                mForwardFiles.setEnabled(false);
                mForwardFilesLayout.setEnabled(false);
            } else if (mAdapter.getCheckedItemsCount() != 0) {
                mDeleteFiles.setEnabled(true);
                mDeleteFilesLayout.setEnabled(true);
                mForwardFiles.setEnabled(true);
                mForwardFilesLayout.setEnabled(true);
                mDeselectAllFiles.setVisibility(View.VISIBLE);
                mDeselectAllFilesLayout.setVisibility(View.VISIBLE);
                mSelectAllFiles.setVisibility(View.GONE);
                mSelectAllFilesLayout.setVisibility(View.GONE);
            }

            // Edit is visible only when exactly one row is checked, which matches
            // getSelectedItemPosition taking a single row.
            if (mAdapter.getCheckedItemsCount() == 1) {
                editButton.setVisible(true);
            } else {
                editButton.setVisible(false);
            }
        }

        // Forwarding overrides the selection state: selection, delete and edit are disabled.
        // Forward keeps the enabled state set above and switches to the checked icon, because
        // pressing it then offers to stop.
        if (mIsForwarding) {
            mSelectAllFiles.setEnabled(false);
            mSelectAllFilesLayout.setEnabled(false);
            mDeselectAllFiles.setEnabled(false);
            mDeselectAllFilesLayout.setEnabled(false);
            mDeleteFiles.setEnabled(false);
            mDeleteFilesLayout.setEnabled(false);
            mForwardFiles
                    .setBackgroundResource(R.drawable.ic_btn_forward_checked);
            editButton.setEnabled(false);
        } else {
            mSelectAllFiles.setEnabled(true);
            mSelectAllFilesLayout.setEnabled(true);
            mDeselectAllFiles.setEnabled(true);
            mDeselectAllFilesLayout.setEnabled(true);
            mForwardFiles
                    .setBackgroundResource(R.drawable.ic_btn_forward_unchecked);
            editButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        onStop();
        onDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static nested class, so the system can recreate it. It reaches the list fragment through the
     * container id rather than a stored reference.
     */
    public static class DeleteDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity(),
                    AlertDialog.THEME_HOLO_DARK)
                    .setIcon(
                            getResources().getDrawable(
                                    R.drawable.ic_action_warning))
                    .setTitle(R.string.delete_files_dialog_title)
                    .setMessage(R.string.delete_files_dialog_message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    final AllFilesInDmngFragment fragment = ((AllFilesInDmngFragment) getActivity()
                                            .getFragmentManager()
                                            .findFragmentById(
                                                    R.id.dmng_storage_container));
                                    // Takes only file positions, sorts them, and walks from the
                                    // highest position down, sending one DELETE_DMNG_FILE call for
                                    // each file.
                                    int[] positions = fragment
                                            .getCheckedPositionsNoDirectory();
                                    Arrays.sort(positions);

                                    for (int i = positions.length - 1; i >= 0; i--) {
                                        StringBuilder sb = new StringBuilder();
                                        String filePath = null;
                                        final DmngFiles dmngFile = fragment.mAdapter
                                                .getItem(positions[i]);

                                        if (DmngStorageExplorerActivity.sFilesToDisplay
                                                .equals(USB_KEY_FILES)) {
                                            filePath = "sda1/";
                                        } else if (DmngStorageExplorerActivity.sFilesToDisplay
                                                .equals(SD_CARD_FILES)) {
                                            filePath = "mmcblk1p1/";
                                        }

                                        sb.append("/tmp/media/" + filePath
                                                + DmngStorageExplorerActivity.sDirectoryName
                                                + "/" + dmngFile.getName());

                                        String[] keys = new String[] { "path" };
                                        String[] values = new String[] { sb
                                                .toString() };

                                        fragment.mServiceHelper
                                                .callMethodWithParameters(
                                                        AbusServiceHelper.HardwareManager.SERVICE,
                                                        AbusServiceHelper.HardwareManager.Method.DELETE_DMNG_FILE
                                                                .toString(),
                                                        keys, values);

                                        // Turns the adapter position into an index among the
                                        // visible child views. With no headers and the first
                                        // visible row at 10, position 12 is child 2. Rows scrolled
                                        // off screen return null and get no animation.
                                        final int firstVisiblePosition = fragment.mFilesListView
                                                .getFirstVisiblePosition()
                                                - fragment.mFilesListView
                                                        .getHeaderViewsCount();
                                        final int wantedChild = positions[i]
                                                - firstVisiblePosition;

                                        View v = fragment.mFilesListView
                                                .getChildAt(wantedChild);
                                        if (v != null) {
                                            Animation anim = AnimationUtils
                                                    .loadAnimation(
                                                            getActivity(),
                                                            R.anim.push_left_out);
                                            v.startAnimation(anim);
                                        }

                                        // Remove the row once the slide-out animation has played
                                        Handler handler = new Handler();
                                        // Rows are removed by object, not by index, so earlier
                                        // removals in this loop do not shift later targets. Each
                                        // removal runs 500 ms after the request is sent.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                fragment.mAdapter
                                                        .remove(dmngFile);
                                            }
                                        }, 500);
                                    }
                                }
                            })
                    .setNegativeButton(R.string.dialog_cancel, null).create();
        }
    }
}
