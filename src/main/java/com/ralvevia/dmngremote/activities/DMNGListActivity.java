package com.ralvevia.dmngremote.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.abus.activities.AbusActivity;
import com.ralvevia.dmngremote.abus.fragments.AbusFragment;
import com.ralvevia.dmngremote.adapters.DmngListAdapter;
import com.ralvevia.dmngremote.fragments.ConnectionFragment;
import com.ralvevia.dmngremote.model.objects.DMNG;
import com.ralvevia.dmngremote.model.objects.DmngDataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity form a list containing all the saved DMNGs.
 * The user can touch a DMNG in order to connect to it, 
 * or use the three buttons below in order to add, edit or delete a DMNG
 */
public class DMNGListActivity extends AbusActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
	private static final String ADD_FRAGMENT = "addFragment";
	private static final String EDIT_FRAGMENT = "editFragment";
	private ListView mListView;
	private DmngListAdapter mAdapter;
	private TextView mNoDmngs;
	private RelativeLayout mLayout;
	private WifiInfo mCurrentWifiInfo;
	private ImageButton addDmng, editDmng, deleteDmng;
	private LinearLayout addDmngLayout, editDmngLayout, deleteDmngLayout;
	private int[] mCheckedPositions;
	private Context mContext = this;
	private boolean mIsWifiAvailable;
	public static WifiManager mainWifi;
	private List<ScanResult> mWifiList;
	private WifiReceiver mWifiReceiver;
	private String mNetworkSsid, mNetworkPassword;
	private ProgressDialog mProgressDialog;
	private DMNG mDmng;
	/**
	 * indicates what fragment we're displaying : add or edit
	 * used when going to the modification activity
	 */
	public static String sFragmentToDisplay = null;
	
	/**
	 * indicates whether this should be enabled
	 * when a hotspot is / is not connected
	 * we don't want anything to be used while the hotspot is connected
	 * that's why it must be disabled
	 */
	public static boolean sEnabled = true;	
	
	private AbusFragment mFragment = null;
	
	/**
	 * Flag indicating that user deliberately asked to stop the connection to a hotspot
	 */
	private boolean mStopConnect = false;	
	
	/**
	 * A broadcast receiver for wifi related actions
	 */
	private BroadcastReceiver mWifiSupplicantReceiver = new BroadcastReceiver() {
		//we get a list of actions here in order to make sure to catch the end of the authentication process
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				// 0xFF is only a default for intents without the extra, so a missing error code
				// never matches ERROR_AUTHENTICATING.
				int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0xFF);
				if (error == WifiManager.ERROR_AUTHENTICATING) {
					Toast.makeText(context, "Wifi: authenticating error", Toast.LENGTH_LONG).show();
					unregisterReceiver(mWifiSupplicantReceiver);
					mProgressDialog.cancel();
					
				}
			}
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo nwInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// The extra info carries the SSID wrapped in double quotes, so the comparison adds
				// them, and a state without extra info does not match; the flow only completes once
				// the state is CONNECTED for the network chosen in onItemClick.
				if (ConnectivityManager.TYPE_WIFI == nwInfo.getType() && ("\"" + mNetworkSsid + "\"").equals(nwInfo.getExtraInfo()) && NetworkInfo.State.CONNECTED.equals(nwInfo.getState())) {
						Log.i("NETWORK_STATE_CHANGED_ACTION" + mNetworkSsid, " Wifi is CONNECTED nwInfo:" + nwInfo.toString());
						
						// The dialog is closed and the receiver dropped before the fragment is
						// shown, so later state broadcasts for the same network do not show the
						// fragment a second time.
						mProgressDialog.cancel();
						unregisterReceiver(mWifiSupplicantReceiver);
				
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								displayFragmentConnectionOk();
							}
						});
					}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dmnglist);
		
		mLayout = (RelativeLayout) findViewById(R.id.dmng_list_bar);
		setActionsAvailable();	
		mListView  = (ListView) findViewById(R.id.dmng_list);
		mListView.setOnItemClickListener(this);
		mNoDmngs = (TextView) findViewById(R.id.no_dmng);
		
		//get the WifiManager object
		mainWifi =  (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		//init WifiReceiver for use later
		mWifiReceiver = new WifiReceiver();
		
		mCurrentWifiInfo = mainWifi.getConnectionInfo();
		
	}
	
	/**
	 * Set the actions to the 3 buttons at the bottom of the activity
	 */
	private void setActionsAvailable(){
		addDmng = (ImageButton) findViewById(R.id.add_dmng_button);
		editDmng = (ImageButton) findViewById(R.id.edit_dmng_button);
		deleteDmng = (ImageButton) findViewById(R.id.delete_dmng_button);
		addDmngLayout = (LinearLayout) findViewById(R.id.add_dmng_layout);
		editDmngLayout = (LinearLayout) findViewById(R.id.edit_dmng_layout);
		deleteDmngLayout = (LinearLayout) findViewById(R.id.delete_dmng_layout);

		addDmng.setOnClickListener(this);
		editDmng.setOnClickListener(this);
		deleteDmng.setOnClickListener(this);
		addDmngLayout.setOnClickListener(this);
		editDmngLayout.setOnClickListener(this);
		deleteDmngLayout.setOnClickListener(this);
		
		addDmng.setOnLongClickListener(this);
		editDmng.setOnLongClickListener(this);
		deleteDmng.setOnLongClickListener(this);
		addDmngLayout.setOnLongClickListener(this);
		editDmngLayout.setOnLongClickListener(this);
		deleteDmngLayout.setOnLongClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mStopConnect = false;
		DMNG myDmng = (DMNG) parent.getItemAtPosition(position);
		String myDmngName = myDmng.getName();
		//we access the database in order to get the chosen DMNG from its name
		DmngDataBaseHelper db = new DmngDataBaseHelper(mContext);
		// The list row is only used for its name; the full record, including SSID and password, is
		// reloaded from the database.
		mDmng = db.getDmngByName(myDmngName);
		db.close();
		mNetworkSsid = mDmng.getSsid();
		mNetworkPassword = mDmng.getPassword();
		
		if (mainWifi.isWifiEnabled()) {
			//if we're already connected, no need to really scan , just display the connectionFragment
			// The connection's SSID comes in double quotes.
			if (mainWifi.getConnectionInfo().getSSID().equals("\"" + mNetworkSsid + "\"")) {
				displayFragmentConnectionOk();
			} else {
				//we start listening for wifi results
				scanWifiNetworks();
			}
		}
		else  {
			Toast.makeText(this, R.string.wifi_disabled, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * This method will display all the DMNGs saved in the Database in the form of a list
	 */
	private void displayDMNGs(){
		DmngDataBaseHelper db = new DmngDataBaseHelper(mContext);
		List<DMNG> allDmng = db.getAllDMNG();
		db.close();
		if(allDmng.size() != 0){
			mAdapter = new DmngListAdapter(mContext, allDmng, mCheckedPositions);
			mListView.setAdapter(mAdapter);
			mNoDmngs.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		else{
			mListView.setVisibility(View.GONE);
			mNoDmngs.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Get checked positions in the list
	 * @return an array of position
	 */
	private int[] getCheckedPositions(){
		int[] checkedPositions;
		if(mAdapter != null){
			ArrayList<Integer> list = new ArrayList<Integer>();
			SparseBooleanArray positions = mAdapter.getCheckedPositions();
			for(int i = 0; i < positions.size(); i++){
				if(positions.valueAt(i))
					list.add(positions.keyAt(i));
			}
			checkedPositions = new int[list.size()];
			for(int i =0; i < list.size(); i++)
				checkedPositions[i] = list.get(i);
		} else
			checkedPositions = new int[0];
		return checkedPositions;
	}
	
	/**
	 * Starts the modification activity in order to edit the DMNG.
	 * Pushes the DMNG to the activity via Bundle
	 */
	private void editDmng(){
		sFragmentToDisplay = EDIT_FRAGMENT;
		editDmng.setBackgroundResource(R.drawable.ic_action_edit_pressed);
		mCheckedPositions = getCheckedPositions();
		// Reached only when exactly one item is checked (see onClick), so index 0 always exists.
		DMNG dmngToEdit = (DMNG)mListView.getItemAtPosition(mCheckedPositions[0]);
		String dmngNameToEdit = dmngToEdit.getName();
		DmngDataBaseHelper db = new DmngDataBaseHelper(mContext);
		dmngToEdit = db.getDmngByName(dmngNameToEdit);
		db.close();
		Intent intent = new Intent(this, DmngModificationActivity.class);
		intent.putExtra(DmngModificationActivity.DMNG_TO_EDIT, dmngToEdit);
		startActivity(intent);
	}
	
	/**
	 * Asks the user to confirm, then deletes the checked DMNGs from the database
	 */
	private void deleteDmng(){
		deleteDmng.setBackgroundResource(R.drawable.ic_action_discard_pressed);
		mCheckedPositions = getCheckedPositions();
		// Dialog appears to confirm
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		deleteDialog.setCancelable(false);
		deleteDialog.setIcon(getResources().getDrawable(R.drawable.ic_action_warning_pressed));
		deleteDialog.setTitle(R.string.delete_dmng_dialog_title);
		deleteDialog.setMessage(R.string.delete_dmng_dialog_message);
		deleteDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DmngDataBaseHelper db = new DmngDataBaseHelper(mContext);
				// Positions are walked from last to first, so removing one row does not shift the
				// positions still to be handled.
				for(int i = mCheckedPositions.length -1 ; i >= 0 ; --i){
					final DMNG dmngToDelete = (DMNG)mAdapter.getItem(mCheckedPositions[i]);
					String dmngNameToDelete = dmngToDelete.getName();
		            db.deleteDMNG(db.getDmngByName(dmngNameToDelete));	
		            //loads the push animation
					// Child views exist only for the rows on screen, counted from the first visible
					// one; a row scrolled off screen gets no animation.
					View rowView = mListView.getChildAt(mCheckedPositions[i] - mListView.getFirstVisiblePosition());
					Animation animPush = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);				
					if (rowView != null) rowView.startAnimation(animPush);
					Handler handler = new Handler();
					// Removal waits 500 ms so the push-out animation can play; each checked row
					// posts its own task, and each task reloads the whole list.
					handler.postDelayed(new Runnable() {
						public void run() {
							mAdapter.remove(dmngToDelete);
							mAdapter.uncheckAll();
							mCheckedPositions = new int[0];
							deleteDmng.setBackgroundResource(R.drawable.ic_action_discard);
							displayDMNGs();
						}
					}, 500);
				}
				db.close();				
			}
		});
		deleteDialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDmng.setBackgroundResource(R.drawable.ic_action_discard);
				dialog.cancel();
			}
		});
		deleteDialog.show();
	}
	
	@Override
	public void onResume(){
		// Checks are cleared before the list is rebuilt, so the new adapter starts with nothing
		// selected.
		mCheckedPositions = new int[0];
		displayDMNGs();
		addDmng.setBackgroundResource(R.drawable.ic_action_new);
		editDmng.setBackgroundResource(R.drawable.ic_action_edit);
		mainWifi =  (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mCurrentWifiInfo = mainWifi.getConnectionInfo();		
		mLayout.setEnabled(true);
		// Returning here re-enables the list, the menu and the add button that direct connection
		// mode had disabled.
		sEnabled = true;
		invalidateOptionsMenu();
		try {
			mServiceHelper.stopService();
		} catch (Exception e) {}	
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dmng_list, menu);
		MenuItem directConnection = menu.getItem(0);
		if(sEnabled)
			directConnection.setEnabled(true);
		else
			directConnection.setEnabled(false);
		addDmng.setEnabled(sEnabled);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch(id){
		case R.id.direct_connection_button:
			// Direct connection disables the list bar and the add button until onResume runs
			// again.
			sEnabled = false;
			mLayout.setEnabled(false);
			invalidateOptionsMenu();
			mFragment = new ConnectionFragment();				
			Bundle extras = new Bundle();
			extras.putParcelable(ConnectionFragment.WIFI_INFO, mCurrentWifiInfo);
			mFragment.setArguments(extras);
			getFragmentManager().beginTransaction().replace(R.id.dmng_list_container, mFragment).commit();
			break;	
		case R.id.menu_about:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		default:
			break;		
		}
		return super.onOptionsItemSelected(item);	
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.add_dmng_button : case R.id.add_dmng_layout :
			addDmng.setBackgroundResource(R.drawable.ic_action_new_pressed);
			sFragmentToDisplay = ADD_FRAGMENT;
			Intent intent = new Intent(this, DmngModificationActivity.class);
			startActivity(intent);
			break;
		case R.id.edit_dmng_button: case R.id.edit_dmng_layout:
			if(mAdapter != null){
				if(mAdapter.getCheckedItemsCount() == 0)
					Toast.makeText(this, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
				else if(mAdapter.getCheckedItemsCount() == 1){
					editDmng();
				}else
					Toast.makeText(this, R.string.too_many_dmngs_to_edit, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.delete_dmng_button : case R.id.delete_dmng_layout:
			if(mAdapter !=  null){
				if(mAdapter.getCheckedItemsCount() == 0)
					Toast.makeText(this, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
				else
					deleteDmng();
			}
			break;
		}			
	}

	@Override
	public boolean onLongClick(View v) {
		switch(v.getId()){
		case R.id.add_dmng_button: case R.id.add_dmng_layout :
			Toast.makeText(this, R.string.add_a_dmng, Toast.LENGTH_SHORT).show();
			break;
		case R.id.edit_dmng_button: case R.id.edit_dmng_layout:
			Toast.makeText(this, R.string.edit_a_dmng, Toast.LENGTH_SHORT).show();
			break;
		case R.id.delete_dmng_button: case R.id.delete_dmng_layout:
			Toast.makeText(this, R.string.delete_a_dmng, Toast.LENGTH_SHORT).show();
			break;
		}	
		return false;
	}
	
	@Override
	public void onBackPressed(){
		try {
			mServiceHelper.stopService();
		} catch (Exception e){}					
		// The process is killed after stopping the service, so the super call that follows is not
		// relied on.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onBackPressed();

	}
	
	/**
	 * Start scanning for Wi-Fi networks
	 */
	private void scanWifiNetworks() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mWifiSupplicantReceiver, intentFilter);
		registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mainWifi.startScan();
		connectionDialog();	
		
	}
	
	/**
	 * Check if the DMNG is present within the results of the Wifi scan
	 * If it is, then try to connect to it or display a dialog
	 */
	private void checkIfCanConnect() {
		mIsWifiAvailable = false;
		// Only the first scan result whose SSID equals the stored one is used.
		for(int i = 0; i < mWifiList.size() ; i ++){
			if (mWifiList.get(i).SSID.equals(mNetworkSsid)) {
				mIsWifiAvailable = true;
				checkSecurityType(mWifiList.get(i));
				break;
			}
		}
		if (!mIsWifiAvailable) {
			Toast.makeText(mContext, R.string.wifi_not_available, Toast.LENGTH_SHORT).show();
			// The cancel button has already dropped the receiver.
			if (!mStopConnect) unregisterReceiver(mWifiSupplicantReceiver);
			try {
				// The dialog may not exist yet, so a NullPointerException here is ignored.
				mProgressDialog.cancel();
			} catch (NullPointerException e) {
			}
		}
	}
	
	/**
	 * Check the NG security key and try to connect
	 * @param result the one found within the ScanResult 
	 */
	private void checkSecurityType(ScanResult result) {
		//if no security, means we just gotta put the SSID in the config
		WifiConfiguration myConfiguration = new WifiConfiguration();
		// Capability strings are matched by substring, and WPA is checked first, so a network that
		// lists both WPA and WEP is treated as WPA.
		if(result.capabilities.contains("WPA")){
			myConfiguration.SSID = "\"" + mNetworkSsid + "\"";
			myConfiguration.preSharedKey = "\"" + mNetworkPassword + "\"";
			myConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		else if (result.capabilities.contains("WEP")){
			mProgressDialog.cancel();
			if (!mStopConnect) unregisterReceiver(mWifiSupplicantReceiver);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(R.string.wep_connection_title);
			builder.setMessage(R.string.wep_connection_message);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
		else {
			myConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		// WEP networks are never joined, and neither is any network after the user pressed cancel
		// in the progress dialog.
		if (!result.capabilities.contains("WEP") && mStopConnect == false)			
			connectWifi(myConfiguration);
	}
	
	/**
	 *  Try to connect to the hotspot
	 * @param myConfiguration the WifiConfiguration containing the info
	 */
	private void connectWifi(WifiConfiguration myConfiguration) {
		myConfiguration.status = WifiConfiguration.Status.ENABLED;
		// The current network is dropped before the new one is added and enabled with exclusive
		// priority, so the device moves to the DMNG hotspot.
		mainWifi.disconnect();
		int netId = mainWifi.addNetwork(myConfiguration);
		mainWifi.saveConfiguration();
		mainWifi.enableNetwork(netId, true);
		mainWifi.reconnect();
	}
	
	/**
	 * Displays a progress dialog saying that we are trying to connect to the desired Wifi
	 */
	private void connectionDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(R.string.connection_progress_title);		
		mProgressDialog.setMessage(getResources().getString(R.string.connection_progress_message));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Can only be closed through its own cancel button, which sets mStopConnect so that a late
		// scan result does not start a connection.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mStopConnect  = true;
				unregisterReceiver(mWifiSupplicantReceiver);
				mProgressDialog.cancel();
			}
		});
		mProgressDialog.show();
	}
	
	/**
	 * Displays a fragment telling that the connection to the Dmng was Ok
	 */
	private void displayFragmentConnectionOk(){
		mFragment = new ConnectionFragment();
		// Any value other than the add, edit or direct keys keeps DmngModificationActivity from
		// handling this as those modes.
		sFragmentToDisplay = "nothing";
		
		Bundle extras = new Bundle();
		extras.putParcelable(ConnectionFragment.DMNG_EXTRA, mDmng);
		mFragment.setArguments(extras);
		
		getFragmentManager().beginTransaction().replace(R.id.dmng_list_container, mFragment).commit();
	}
	
	/**
	 * This BroadcastReceiver is specially for results from Wifi scan
	 */
	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			// The receiver unregisters after the first result, so each scan request is handled
			// once.
			mWifiList = mainWifi.getScanResults();
			unregisterReceiver(mWifiReceiver);
			checkIfCanConnect();
		}
	}
}
