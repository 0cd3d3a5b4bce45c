/*
 * Robolectric tests of connecting to a DMNG from the list screen, driven through the Host rule.
 * Each test sets the phone's Wi-Fi state, scan results or device answers through host. It then
 * clicks a saved row or the direct-connection menu item and polls with host.runUntil for the
 * expected screen, toast or dialog. A saved DMNG is reached through its own Wi-Fi network. A
 * direct connection takes the gateway's address, with a dialog to type another one when no DMNG
 * Pro answers.
 */
package com.ralvevia.dmngremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvevia.dmngremote.activities.DMNGListActivity;
import com.ralvevia.dmngremote.activities.OptionsActivity;
import com.ralvevia.dmngremote.fragments.ConnectionFragment;
import com.ralvevia.dmngremote.model.objects.DMNG;
import com.ralvevia.dmngremote.model.objects.DmngDataBaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Connecting to a saved DMNG through its Wi-Fi, and the direct connection. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * The rule gives each test its own host, which launches activities, steers the Wi-Fi manager
     * and runs pending work.
     */
    @Rule
    public Host host = new Host();

    /**
     * Saves a DMNG named "Truck" whose network is DMNG-WIFI with password "secret", puts the phone
     * on HomeNet, and opens the list. The saved network therefore differs from the current one.
     */
    private DMNGListActivity openList() {
        new DmngDataBaseHelper(RuntimeEnvironment.getApplication()).addDMNG(new DMNG("Truck", "DMNG-WIFI", "secret", "127.0.0.1"));
        host.wifi("HomeNet");
        return host.launch(DMNGListActivity.class, null);
    }

    /**
     * The list fills after launch, so the test waits for a first child before clicking row 0, the
     * only saved DMNG.
     */
    private void pickTheDmng(DMNGListActivity activity) {
        ListView list = activity.findViewById(R.id.dmng_list);
        host.runUntil(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void joinsTheSavedDmngsWpaNetworkAndReachesItsOptions() {
        // Scan results come as SSID and capability pairs. Both networks here are WPA2, so the
        // saved network can be joined.
        host.scanResults("HomeNet", "[WPA2-PSK-CCMP][ESS]", "DMNG-WIFI", "[WPA2-PSK-CCMP][ESS]");
        pickTheDmng(openList());
        // The old network drops first: its state comes without extra info.
        Intent dropped = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        dropped.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(dropped);
        // runUntil returns whether the condition came true, so the assert fails if the options
        // screen never comes up.
        assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity));
        assertEquals("Truck", host.top().getTitle().toString());
        // The joined network is the last one enabled. Its pre-shared key is the saved password
        // wrapped in double quotes, the form WifiConfiguration takes for a text passphrase.
        int network = shadowOf(host.wifiManager()).getLastEnabledNetwork().first;
        assertEquals("\"secret\"", shadowOf(host.wifiManager()).getWifiConfiguration(network).preSharedKey);
    }

    @Test
    public void wifiOffAMissingNetworkAndWepAreRefused() {
        DMNGListActivity activity = openList();
        host.wifiManager().setWifiEnabled(false);
        pickTheDmng(activity);
        assertEquals(string(R.string.wifi_disabled), ShadowToast.getTextOfLatestToast());

        host.wifiManager().setWifiEnabled(true);
        host.scanResults("HomeNet", "[WPA2-PSK-CCMP][ESS]");
        pickTheDmng(activity);
        // A short run lets the click's scan handling finish before the latest toast is read.
        host.run(100);
        assertEquals(string(R.string.wifi_not_available), ShadowToast.getTextOfLatestToast());

        host.scanResults("DMNG-WIFI", "[WEP][ESS]");
        pickTheDmng(activity);
        host.run(100);
        assertEquals(string(R.string.wep_connection_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With WEP, only the dialog appears and no network is enabled.
        assertNull(shadowOf(host.wifiManager()).getLastEnabledNetwork());
    }

    @Test
    public void aDeviceThatIsNotADmngProGivesTheErrorDialog() throws Exception {
        // The device reports a product other than the one the app accepts. The error dialog
        // appears and the list stays on top.
        Host.device().product = "DMNG-LITE";
        host.scanResults("DMNG-WIFI", "[WPA2-PSK-CCMP][ESS]");
        pickTheDmng(openList());
        assertTrue(host.runUntil(() -> string(R.string.error_dmng_pro_connection).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(host.top() instanceof DMNGListActivity);
    }

    @Test
    public void directConnectionTakesTheGatewayAsTheDevice() throws Exception {
        // The phone is already on the DMNG's network, so the direct connection uses the Wi-Fi
        // gateway as the device and titles the options screen with its identifier.
        host.wifi("DMNG-WIFI");
        DMNGListActivity activity = host.launch(DMNGListActivity.class, null);
        shadowOf(activity).clickMenuItem(R.id.direct_connection_button);
        assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity));
        assertEquals(Host.device().identifier, host.top().getTitle().toString());
    }

    @Test
    public void directConnectionRetriesWithTheTypedAddress() throws Exception {
        host.gateway = 0x0200007f; // 127.0.0.2, where no device answers
        host.wifi("DMNG-WIFI");
        DMNGListActivity activity = host.launch(DMNGListActivity.class, null);
        shadowOf(activity).clickMenuItem(R.id.direct_connection_button);
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.error_dmng_pro_connection), shadowOf(error).getTitle());
        // The negative button of the error dialog opens a second dialog whose text field holds the
        // address that failed.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(50);

        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) shadowOf(change).getView();
        assertEquals("127.0.0.2", address.getText().toString());
        address.setText(Host.DEVICE_ADDRESS);
        // Confirming the typed address retries the connection. On success,
        // ConnectionFragment.sDmngAddress keeps that address.
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity));
        assertEquals(Host.device().identifier, host.top().getTitle().toString());
        assertEquals(Host.DEVICE_ADDRESS, ConnectionFragment.sDmngAddress);
    }
}
