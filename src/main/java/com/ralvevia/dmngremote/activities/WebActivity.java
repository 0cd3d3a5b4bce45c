/*
 * Shows one of two web pages served by the DMNG on port 8888, picked by the static sPageToLoad:
 * the remote page, or the desktop configurator in landscape with zoom. The device comes from the
 * DMNG_REMOTE extra, and its address both builds the URL and decides which HTTP login requests get
 * the stored credentials. A spinner is shown when a download starts and hidden when a page
 * finishes. A Wi-Fi receiver sends the user back to the device list if the device's network drops,
 * and here it lives from onCreate to onDestroy.
 */
package com.ralvevia.dmngremote.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.model.objects.DMNG;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WebActivity extends Activity {

    private BroadcastReceiver mConnectivityChangeReceiver;

    private String mCurrentWifiGateway;

    private WebView webView;
    private DMNG controlledDmng;

    private ProgressBar spinner;

    public static final String DMNG_REMOTE = "remoteDMNG";

    /**
     * Set by OptionsActivity before launch; it is null if this screen is started any other way,
     * and then onCreate throws. The saved state keeps it for a screen restored after its process
     * was killed.
     */
    public static String sPageToLoad = null;

    /**
     * Bundle key under which sPageToLoad is saved and restored.
     */
    private static final String KEY_PAGE_TO_LOAD = "com.ralvevia.dmngremote.key.PAGE_TO_LOAD";

    private static final String REMOTE = "remote";
    private static final String CONFIGURATOR = "webConfigurator";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Restoring here, before the page choice below, gives a recreated screen the same page.
        if (savedInstanceState != null) {
            sPageToLoad = savedInstanceState.getString(KEY_PAGE_TO_LOAD);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        controlledDmng = getIntent().getExtras().getParcelable(DMNG_REMOTE);

        spinner = (ProgressBar) findViewById(R.id.web_loading_spinner);

        webView = (WebView) findViewById(R.id.web_view);
        // Scripts must be enabled for the header-hiding javascript: URLs run in onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());

        mCurrentWifiGateway = getCurrentWifiGateway();

        // The receiver is registered here and removed in onDestroy, so it stays active while the
        // screen is stopped.
        if (mCurrentWifiGateway != null && mCurrentWifiGateway.equals(controlledDmng.getIpAddress())) {
            mConnectivityChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (!networkInfo.isConnected()) {
                            Toast.makeText(WebActivity.this, R.string.error_wifi_network_shutdown, Toast.LENGTH_SHORT).show();
                            Intent noConnectivityIntent = new Intent(WebActivity.this, DMNGListActivity.class);
                            noConnectivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(noConnectivityIntent);
                        }
                    }
                }
            };
            registerReceiver(mConnectivityChangeReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }

        // If sPageToLoad holds neither value, no page is loaded, though the download listener
        // below is still set.
        if (sPageToLoad.equals(REMOTE)) {
            setTitle(getResources().getString(R.string.title_activity_remote)+" ("+controlledDmng.getName()+")");
            webView.loadUrl("http://"+controlledDmng.getIpAddress()+":8888/index.html");
        } else if (sPageToLoad.equals(CONFIGURATOR)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setTitle(getResources().getString(R.string.title_activity_web_configuration)+" ("+controlledDmng.getName()+")");
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(true);
            webView.setHorizontalScrollBarEnabled(true);
            webView.setVerticalScrollBarEnabled(true);
            webView.loadUrl("http://" + controlledDmng.getIpAddress() + ":8888/index-pc-desktop.html");
        }
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Shown when a download starts; only onPageFinished hides it again.
                spinner.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The static field is copied into the saved state so onCreate can restore it if the
        // process was restarted.
        outState.putString(KEY_PAGE_TO_LOAD, sPageToLoad);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mConnectivityChangeReceiver != null) unregisterReceiver(mConnectivityChangeReceiver);
        // The cache and history are cleared before destroy, because the WebView can't be used
        // after it is destroyed.
        webView.clearCache(true);
        webView.clearHistory();
        webView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen through onBackPressed, yet the super result is still returned.
        if(item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only finishing, so the previous screen in the task shows again.
        finish();
    }

    private String getCurrentWifiGateway() {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        DhcpInfo d = wifi.getDhcpInfo();
        // The first octet sits in the lowest byte, so 0x0101A8C0 gives 192.168.1.1.
        byte[] ipAddress = new byte[] {(byte) (d.gateway & 0xff), (byte) (d.gateway >> 8 & 0xff), (byte) (d.gateway >> 16 & 0xff), (byte) (d.gateway >> 24 & 0xff)};
        String gatewayIpAddress = null;
        try {
            InetAddress address = InetAddress.getByAddress(ipAddress);
            gatewayIpAddress = address.getHostAddress();
        } catch (UnknownHostException e) {}

        return gatewayIpAddress;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials from resources are given only to the device's own address; any other
            // host gets WebViewClient's default handling, which sends none.
            if (isControlledDmngHost(host)) {
                handler.proceed(getResources().getString(R.string.remote_user), getResources().getString(R.string.remote_password));
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        private boolean isControlledDmngHost(String host) {
            String dmngAddress = controlledDmng.getIpAddress();
            if (host == null || dmngAddress == null) return false;
            return host.equals(dmngAddress) || host.equals(dmngAddress + ":8888");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // On the configurator page, two injected scripts hide its top and bottom headers, and
            // the page is then set to 100 percent scale.
            if (sPageToLoad.equals(CONFIGURATOR)) {
                webView.loadUrl("javascript:(function(){" + "document.getElementById('topheader').style.display ='none';" + "})()");
                webView.loadUrl("javascript:(function(){" + "document.getElementById('bottomheader').style.display ='none';" + "})()");
                webView.setInitialScale(100);
            }
            // Runs after every page, so any spinner shown for a download is hidden here too.
            spinner.setVisibility(View.GONE);
        }
    }
}
