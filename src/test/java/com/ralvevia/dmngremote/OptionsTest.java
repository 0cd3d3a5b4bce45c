package com.ralvevia.dmngremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.ralvevia.dmngremote.activities.DMNGListActivity;
import com.ralvevia.dmngremote.activities.DmngStorageExplorerActivity;
import com.ralvevia.dmngremote.activities.NotificationActivity;
import com.ralvevia.dmngremote.activities.OptionsActivity;
import com.ralvevia.dmngremote.activities.WebActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The options screen: the device's web pages, the device files gate, Wi-Fi loss, the notification. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * Each test starts from the device fields Host.before sets: version 2.3.1 and both statuses
     * "0".
     */
    @Rule
    public Host host = new Host();

    /** Reaches the options screen as a user does, through the direct connection to the stand-in. */
    static OptionsActivity openOptions(Host host) {
        // The Wi-Fi is joined before the list opens so the direct connection uses it. run(300)
        // lets the options screen's start-up work go on, so the service it starts exists for
        // callers such as the notification test.
        host.wifi("DMNG-WIFI");
        DMNGListActivity list = host.launch(DMNGListActivity.class, null);
        shadowOf(list).clickMenuItem(R.id.direct_connection_button);
        assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity));
        host.run(300);
        return (OptionsActivity) host.top();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Opens the options, clicks the given button, waits until a WebActivity is top and returns its
     * WebView.
     */
    private WebView openWeb(int button) {
        openOptions(host).findViewById(button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof WebActivity));
        return host.top().findViewById(R.id.web_view);
    }

    @Test
    public void remotePageLoadsAndTheLoginGoesOnlyToTheDevice() throws Exception {
        WebView web = openWeb(R.id.remote_button);
        // The remote page is requested from the gateway address on port 8888.
        assertEquals("http://127.0.0.1:8888/index.html", shadowOf(web).getLastLoadedUrl());

        // One-element arrays let the anonymous handler record what it was given.
        String[] login = new String[2];
        boolean[] cancelled = new boolean[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                login[0] = username;
                login[1] = password;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // A request from any other host is cancelled, and no name or password is handed out.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "example.org", "DMNG");
        assertTrue(cancelled[0]);
        assertEquals(null, login[0]);
        // For the device's host and port the client proceeds. The name and password it gives are
        // sent as Basic auth to the device's page, which must answer 200, so they are the device's
        // own login.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1:8888", "DMNG");
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:8888/index.html").openConnection();
        page.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login[0] + ":" + login[1]).getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, page.getResponseCode());

        // The process is killed in the background, then the screen is restored from its state.
        ActivityController<? extends Activity> shown = host.stack.get(host.stack.size() - 1);
        // The saved state is kept and the static page is cleared, so the new WebActivity can take
        // its URL only from the intent or the saved bundle.
        Bundle state = new Bundle();
        shown.saveInstanceState(state);
        WebActivity.sPageToLoad = null;
        ActivityController<WebActivity> restored = Robolectric.buildActivity(WebActivity.class, shown.getIntent()).create(state);
        assertEquals("http://127.0.0.1:8888/index.html", shadowOf((WebView) restored.get().findViewById(R.id.web_view)).getLastLoadedUrl());
        // This activity was built outside Host's stack, so it is destroyed here rather than by
        // Host.after.
        restored.destroy();
    }

    @Test
    public void smallScreenRefusesTheConfigurator() {
        // At the default screen size the configurator is refused with a toast, and the options
        // screen stays on top.
        openOptions(host).findViewById(R.id.web_button).performClick();
        host.run(50);
        assertEquals(string(R.string.action_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof OptionsActivity);
    }

    /**
     * The configurator opens only on a 400 by 640 dp screen, where it loads the desktop page.
     */
    @Test
    @Config(qualifiers = "w400dp-h640dp-xxhdpi")
    public void largeScreenLoadsTheConfigurator() {
        WebView web = openWeb(R.id.web_button);
        assertEquals("http://127.0.0.1:8888/index-pc-desktop.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void oldFirmwareGetsTheVersionDialog() throws Exception {
        // 2.2.9 is below the default 2.3.1, which opens the files, so a version dialog appears and
        // no new screen opens.
        Host.device().version = "2.2.9";
        openOptions(host).findViewById(R.id.dmng_button).performClick();
        assertEquals(string(R.string.dmng_version_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        host.run(300);
        assertTrue(host.top() instanceof OptionsActivity);
    }

    @Test
    public void aNewerMajorFirmwareOpensTheFiles() throws Exception {
        // 3.0.0 has a lower minor part than 2.3.1 yet opens the files, so the major part decides
        // first.
        Host.device().version = "3.0.0";
        openOptions(host).findViewById(R.id.dmng_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DmngStorageExplorerActivity));
    }

    @Test
    public void aTwoPartVersionIsReadPartByPart() throws Exception {
        // "2.10" opens the files: 10 counts as above 3, so parts are compared as numbers, and a
        // missing third part is accepted.
        Host.device().version = "2.10";
        openOptions(host).findViewById(R.id.dmng_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DmngStorageExplorerActivity));
    }

    @Test
    public void deviceFilesOpenOnlyWhenNotRecordingNorLive() throws Exception {
        OptionsActivity options = openOptions(host);
        // The statuses change after the screen opened, so the app reads them again at each click.
        Host.device().recordStatus = "1";
        options.findViewById(R.id.dmng_button).performClick();
        assertTrue(host.runUntil(() -> string(R.string.access_not_available_recording).equals(ShadowToast.getTextOfLatestToast())));
        Host.device().recordStatus = "0";
        Host.device().liveStatus = "1";
        options.findViewById(R.id.dmng_button).performClick();
        assertTrue(host.runUntil(() -> string(R.string.access_not_available_live).equals(ShadowToast.getTextOfLatestToast())));
        Host.device().liveStatus = "0";
        options.findViewById(R.id.dmng_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DmngStorageExplorerActivity));
    }

    @Test
    public void losingWifiOnTheOptionsGoesBackToTheList() {
        openOptions(host);
        host.loseWifi();
        // The stack size check makes sure the screens above the list were closed, not only that
        // the list became top.
        assertTrue(host.runUntil(() -> host.top() instanceof DMNGListActivity && host.stack.size() == 1));
        assertEquals(string(R.string.error_wifi_network_shutdown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void losingWifiOnTheWebScreenGoesBackToTheList() {
        openWeb(R.id.remote_button);
        host.loseWifi();
        assertTrue(host.runUntil(() -> host.top() instanceof DMNGListActivity && host.stack.size() == 1));
    }

    @Test
    public void theServiceNotificationOpensAnActivityThatClosesAtOnce() throws Exception {
        openOptions(host);
        // Sending the service's foreground notification intent starts an activity through
        // Host.step.
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        notification.contentIntent.send();
        // NotificationActivity must appear in launched and then finish by itself, leaving the
        // options screen on top and itself gone from the stack.
        assertTrue(host.runUntil(() -> host.launched.get(host.launched.size() - 1) instanceof NotificationActivity));
        assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity));
        assertFalse(host.stack.stream().anyMatch(c -> c.get() instanceof NotificationActivity));
    }
}
