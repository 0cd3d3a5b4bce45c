/*
 * Shows the three actions for one DMNG device passed in the launch intent and routes each one to a
 * screen. onCreate asks the core service for device info, and the reply in onAbusResult fills
 * mDmngVersion, which checkVersion then uses both to grey the storage button and to gate its
 * click. Clicking that button asks the service for status, and that reply decides whether to open
 * the storage explorer or show why not. A live-preview path runs from status to elapsed time to
 * the preview screen. While the phone's Wi-Fi gateway is the device's own address, a receiver
 * registered in onResume and removed in onPause returns to the device list when Wi-Fi drops.
 */
package com.ralvevia.dmngremote.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.abus.activities.AbusActivity;
import com.ralvevia.dmngremote.abus.services.AbusServiceHelper;
import com.ralvevia.dmngremote.model.objects.DMNG;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class OptionsActivity extends AbusActivity implements View.OnClickListener {

    private Button mRemoteButton;
    private Button mWebButton;
    private Button mDmngButton;

    private BroadcastReceiver mConnectivityChangeReceiver;

    /**
     * Device being controlled, read from the launch intent's DMNG_CONTROLLED extra; onCreate needs
     * that extra to be present.
     */
    private DMNG mDmng;
    private String mCurrentWifiGateway;
    private String mIpAddress;
    /**
     * Major, minor and patch of the device firmware; it starts as 0.0.0, so checkVersion fails
     * until GET_DEVICE_INFO answers.
     */
    private int[] mDmngVersion;

    /**
     * Which screen the next GET_STATUS_FOR_SERVER reply should open; it is static, so it outlives
     * this instance and is read back in onAbusResult.
     */
    private static String sActivityToStart = null;
    /**
     * Non-null once a status reply has launched the storage screen, so repeated replies start it
     * only once until onResume clears it again.
     */
    private Intent mDmngStorageActivityIntent;
    private Intent mLivePreviewActivityIntent;

    public static final String DMNG_CONTROLLED = "dmngControlled";
    private static final String REMOTE = "remote";
    private static final String CONFIGURATOR = "webConfigurator";
    private static final String DMNG_ACTIVITY = "dmngFiles";
    private static final String LIVE_ACTIVITY = "livePreview";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

        mDmngVersion = new int[]{0,0,0};

        getActionBar().setDisplayHomeAsUpEnabled(true);
        mDmng = getIntent().getExtras().getParcelable(DMNG_CONTROLLED);
        setTitle(mDmng.getName());
        mIpAddress = mDmng.getIpAddress();

        // Read once here; onResume compares it with the device address to decide whether to watch
        // Wi-Fi.
        mCurrentWifiGateway = getCurrentWifiGateway();

        mRemoteButton = (Button) findViewById(R.id.remote_button);
        mWebButton = (Button) findViewById(R.id.web_button);
        mDmngButton = (Button) findViewById(R.id.dmng_button);

        mRemoteButton.setOnClickListener(this);
        mWebButton.setOnClickListener(this);
        mDmngButton.setOnClickListener(this);

        mDmngStorageActivityIntent = null;
        mLivePreviewActivityIntent = null;

        // The call is answered later in onAbusResult, so until then the storage button acts as if
        // the firmware were too old.
        mServiceHelper.callMethod(AbusServiceHelper.CoreManager.SERVICE, AbusServiceHelper.CoreManager.Method.GET_DEVICE_INFO.toString());
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.remote_button:
                // WebActivity reads this static field in its onCreate to choose the page, so it
                // must be set before startActivity below.
                WebActivity.sPageToLoad = REMOTE;
                intent = new Intent(this, WebActivity.class);
                intent.putExtra(WebActivity.DMNG_REMOTE,mDmng);
                break;
            case R.id.web_button:
                WebActivity.sPageToLoad = CONFIGURATOR;
                // The desktop configurator opens only on a large enough screen; otherwise nothing
                // is started and a toast explains why.
                if (checkResolution()) {
                    intent = new Intent(this, WebActivity.class);
                    intent.putExtra(WebActivity.DMNG_REMOTE,mDmng);
                }
                else Toast.makeText(this, R.string.action_not_available, Toast.LENGTH_SHORT).show();
                break;
            case R.id.dmng_button:
                sActivityToStart = DMNG_ACTIVITY;
                // The status request only records which screen to open; that screen is started
                // from the reply in onAbusResult.
                if (checkVersion()) mServiceHelper.callMethod(AbusServiceHelper.CoreManager.SERVICE, AbusServiceHelper.CoreManager.Method.GET_STATUS_FOR_SERVER.toString());
                else {
                    new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setIcon(R.drawable.ic_action_warning_pressed).setTitle(R.string.dmng_version_title).setMessage(R.string.dmng_version_message).setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
                }
                break;
        }
        if(intent != null) startActivity(intent);
    }

    /**
     * Accepts the display only if it is at least 1080 pixels high and 800 wide in the current
     * orientation: 1920x1080 in landscape gives height 1080 and width 1920 and passes, while
     * 1280x720 fails.
     */
    private boolean checkResolution() {
        boolean result = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        Log.i("size", "resolution "+height+" "+width);
        if (height >= 1080 && width >= 800) result = true;

        return result;
    }

    /**
     * Requires firmware 2.3 or later, looking at the minor part only when the major is exactly 2:
     * 3.0 passes on the major alone, while 2.2 and 1.9 fail; the patch part is never checked.
     */
    private boolean checkVersion () {
        boolean result = false;
        if (mDmngVersion[0] > 2) result = true;
        else if (mDmngVersion[0] == 2) {
            if (mDmngVersion[1] >= 3) result = true;
        }

        return result;
    }

    @Override
    protected void onAbusResult(String serviceName, String methodName, JSONObject result) {
        super.onAbusResult(serviceName, methodName, result);
        if(serviceName.equals(AbusServiceHelper.CoreManager.SERVICE) && methodName.equals(AbusServiceHelper.CoreManager.Method.GET_DEVICE_INFO.toString())) {
            String rawVersion = result.optString("version");
            // Each dot-separated part is read whole, so "2.10" is above 2.3, and a missing third
            // part reads as 0.
            String[] dmngVersion = (rawVersion + ".0.0").split("\\.");
            mDmngVersion = new int[3];
            mDmngVersion[0] = Integer.parseInt(dmngVersion[0]);
            mDmngVersion[1] = Integer.parseInt(dmngVersion[1]);
            mDmngVersion[2] = Integer.parseInt(dmngVersion[2]);

            // This only greys the button; the click still runs checkVersion itself and shows the
            // version dialog.
            if (!checkVersion()) mDmngButton.setBackgroundResource(R.drawable.rounded_button_grey);

        } else if(serviceName.equals(AbusServiceHelper.CoreManager.SERVICE) && methodName.equals(AbusServiceHelper.CoreManager.Method.GET_STATUS_FOR_SERVER.toString())) {
            if (sActivityToStart.equals(DMNG_ACTIVITY)) {
                String recordStatus = result.optString("recordStatus");
                String liveStatus = result.optString("liveStatus");
                // A reply lacking either field is dropped without a message, since optString gives
                // an empty string for a missing key.
                if (recordStatus.equals("") || liveStatus.equals("")) return;
                else if (recordStatus.equals("0") && liveStatus.equals("0")) {
                    if (mDmngStorageActivityIntent == null) {
                        mDmngStorageActivityIntent = new Intent(this, DmngStorageExplorerActivity.class);
                        mDmngStorageActivityIntent.putExtra("ipAddress", mIpAddress);
                        startActivity(mDmngStorageActivityIntent);
                    }
                } else {
                    if (!recordStatus.equals("0")) Toast.makeText(this, R.string.access_not_available_recording, Toast.LENGTH_LONG).show();
                    else if (!liveStatus.equals("0")) Toast.makeText(this, R.string.access_not_available_live, Toast.LENGTH_LONG).show();
                }
            } else if (sActivityToStart.equals(LIVE_ACTIVITY)) {
                String liveStatus = result.optString("liveStatus");
                if (mLivePreviewActivityIntent == null) {
                    // Status "5" leads to a second request whose reply decides the launch; "4" and
                    // every other value only show a toast.
                    if (liveStatus.equals("5")) mServiceHelper.callMethod(AbusServiceHelper.CoreManager.SERVICE, AbusServiceHelper.CoreManager.Method.GET_ELAPSED_TIME.toString());
                    else if (liveStatus.equals("4")) Toast.makeText(this, R.string.streaming_live_initializing, Toast.LENGTH_LONG).show();
                    else Toast.makeText(this, R.string.not_streaming_live, Toast.LENGTH_LONG).show();
                }
            }
        } else if(serviceName.equals(AbusServiceHelper.CoreManager.SERVICE) && methodName.equals(AbusServiceHelper.CoreManager.Method.GET_ELAPSED_TIME.toString())) {
            String elapsed = result.optString("elapsedSeconds");
            // The preview starts only after more than five seconds of streaming: 6 opens it, while
            // 5 shows the initialising toast.
            if (Integer.parseInt(elapsed) > 5) {
                mLivePreviewActivityIntent = new Intent(this, LivePreviewActivity.class);
                mLivePreviewActivityIntent.putExtra(LivePreviewActivity.IP_ADDRESS, mIpAddress);
                startActivity(mLivePreviewActivityIntent);
            } else Toast.makeText(this, R.string.streaming_live_initializing, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        else result = super.onOptionsItemSelected(item);
        return result;
    }

    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private String getCurrentWifiGateway() {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        DhcpInfo d = wifi.getDhcpInfo();
        // DhcpInfo keeps the first octet in the lowest byte, so the bytes are taken from low to
        // high: 0x0101A8C0 gives 192.168.1.1.
        byte[] ipAddress = new byte[] {(byte) (d.gateway & 0xff), (byte) (d.gateway >> 8 & 0xff), (byte) (d.gateway >> 16 & 0xff), (byte) (d.gateway >> 24 & 0xff)};
        String gatewayIpAddress = null;
        try {
            InetAddress address = InetAddress.getByAddress(ipAddress);
            gatewayIpAddress = address.getHostAddress();
        } catch (UnknownHostException e) {}

        return gatewayIpAddress;
    }

    @Override
    public void onResume() {
        // Clearing these lets a later status reply open the storage or preview screen again after
        // the user comes back here.
        mDmngStorageActivityIntent = null;
        mLivePreviewActivityIntent = null;
        super.onResume();
        // Wi-Fi is watched only when the phone's gateway address equals the device address.
        if (mCurrentWifiGateway != null && mCurrentWifiGateway.equals(mDmng.getIpAddress())) {
            mConnectivityChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (!networkInfo.isConnected()) {
                            Toast.makeText(OptionsActivity.this, R.string.error_wifi_network_shutdown, Toast.LENGTH_SHORT).show();
                            Intent noConnectivityIntent = new Intent(OptionsActivity.this, DMNGListActivity.class);
                            // These flags clear the task so the device list becomes its only
                            // screen, instead of stacking it above screens that need the lost
                            // network.
                            noConnectivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(noConnectivityIntent);
                        }
                    }
                }
            };
            registerReceiver(mConnectivityChangeReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the field is set only when that address check
        // passed.
        if (mConnectivityChangeReceiver != null) unregisterReceiver(mConnectivityChangeReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the device list rather than to the previous screen, and finish
        // removes this one.
        Intent intent = new Intent(this, DMNGListActivity.class);
        startActivity(intent);
        finish();
    }
}
