/*
 * Plays the Android system's part as a JUnit rule that owns the activity stack, the single
 * AbusService instance and the Wi-Fi state the app reads. Tests set Wi-Fi through wifi,
 * scanResults and loseWifi, open the first screen with launch, and then drive the app with run,
 * runUntil or step. Each step idles the main looper and then stops, starts and binds the service
 * the app asked for. It also joins any network the app enabled, starts requested activities and
 * closes finished ones. before clears static app state and resets the shared DmngDevice; after
 * destroys the open activities from the top down and then the service.
 */
package com.ralvevia.dmngremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;

import com.ralvevia.dmngremote.abus.services.AbusService;
import com.ralvevia.dmngremote.abus.services.AbusServiceHelper;
import com.ralvevia.dmngremote.fragments.ConnectionFragment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import dmng.DmngDevice;

/**
 * Plays the Android system's part for the app under Robolectric, and no more: Wi-Fi state, scan
 * results and network broadcasts, starting each activity from the intent the app started,
 * creating, binding and stopping AbusService, and the clock. The DMNG is the stand-in in stubs/,
 * on this machine.
 */
public class Host extends ExternalResource {

    /** The device's address: this machine. */
    public static final String DEVICE_ADDRESS = "127.0.0.1";
    /**
     * Created on first use and kept for the rest of the JVM. Each test's before empties its folder
     * and resets its fields instead of creating a new device.
     */
    private static DmngDevice sDevice;

    /**
     * When set, launch prints each opened screen's class and title to it.
     */
    public PrintStream screens;
    /** The Wi-Fi's DHCP gateway, first byte lowest: 127.0.0.1, where the stand-in device is. */
    public int gateway = 0x0100007f;
    /**
     * Activity intents with no component or another package's component, which startActivity
     * records instead of starting.
     */
    public final List<Intent> outsideIntents = new ArrayList<>();
    /**
     * Every activity opened, in order, including ones already closed. Unlike stack, this list
     * never shrinks.
     */
    public final List<Activity> launched = new ArrayList<>();
    /**
     * The back stack, bottom first. Its last element is what top() returns.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Controllers that startActivity paused and stopped when another opened over them. An identity
     * set is used so the exact controller is found again to resume or destroy.
     */
    private final Set<ActivityController<?>> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Connections that have already received the binder, so step calls onServiceConnected only
     * once per connection.
     */
    private final Set<ServiceConnection> connected = Collections.newSetFromMap(new IdentityHashMap<>());
    private ServiceController<AbusService> service;
    /**
     * The last enable acted on. Comparing against it stops the same enable from being joined and
     * broadcast again on every step.
     */
    private Pair<Integer, Boolean> lastEnabled;
    private Application app;

    /** The stand-in device, started once, with empty storages and default state for each test. */
    public static DmngDevice device() throws IOException {
        if (sDevice == null) {
            sDevice = new DmngDevice(Files.createTempDirectory("dmng").toFile(), InetAddress.getByName(DEVICE_ADDRESS));
            sDevice.start();
        }
        return sDevice;
    }

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        // A new process: the app's static service helper starts anew.
        java.lang.reflect.Field instance = AbusServiceHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Cleared so a listener left by an earlier test is not called in this one.
        ConnectionFragment.sBooleanListener = null;
        // With AbusService declared unbindable, the service binding this rule relies on is the one
        // step performs, using the service created here.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AbusService.class));
        DmngDevice device = device();
        // Only the folder's contents are removed; the root folder itself stays for the device to
        // use.
        deleteContents(device.root);
        // Every test starts from these fields. A test may change them afterwards, as OptionsTest
        // does with version and the two statuses.
        device.product = "DMNG-PRO";
        device.version = "2.3.1";
        device.recordStatus = "0";
        device.liveStatus = "0";
    }

    @Override
    protected void after() {
        // Closes from the top down, as the system would, so each activity is destroyed before the
        // one under it.
        for (int i = stack.size() - 1; i >= 0; i--) close(stack.get(i));
        ConnectionFragment.sBooleanListener = null;
        if (service != null) service.destroy();
    }

    /**
     * Recursive. listFiles returns null for a plain file, which ends the descent, and each entry
     * is deleted after its contents.
     */
    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }

    /** The media store's rows: the phone's videos (with their durations in ms, or none) and photos. */
    public void mediaStore(File[] videos, Long[] durations, File[] photos) {
        // Registered under MediaStore.AUTHORITY, this provider answers any query. A URI whose path
        // contains "video" gets the videos and any other URI gets the photos. In each row, _ID is
        // the index plus one, DATA is the path and DURATION is the matching durations entry, which
        // may be null. Other asked columns stay null. durations needs an entry for each video
        // whenever DURATION is asked for.
        ContentProvider media = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                boolean video = uri.getPath().contains("video");
                // The cursor's columns are the projection exactly as given, so the query must pass
                // one.
                MatrixCursor rows = new MatrixCursor(projection);
                File[] files = video ? videos : photos;
                for (int i = 0; i < files.length; i++) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        if (projection[c].equals(MediaStore.MediaColumns._ID)) row[c] = i + 1;
                        else if (projection[c].equals(MediaStore.MediaColumns.DATA)) row[c] = files[i].getPath();
                        else if (projection[c].equals(MediaStore.Video.VideoColumns.DURATION)) row[c] = durations[i];
                    }
                    rows.addRow(row);
                }
                return rows;
            }

            @Override
            public String getType(Uri uri) {
                // Type, insert, delete and update are not served; they return null or zero.
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        };
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    public WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi joined to ssid, with this machine as its DHCP gateway; null: no Wi-Fi connection. */
    public Host wifi(String ssid) {
        // A non-null ssid makes the Wi-Fi NetworkInfo CONNECTED and null makes it DISCONNECTED.
        // The ssid goes into extra info in quotes.
        NetworkInfo info = ShadowNetworkInfo.newInstance(ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(info).setExtraInfo("\"" + ssid + "\"");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // With no network, the connection info reports "<unknown ssid>".
        shadowOf(wifiInfo).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(wifiManager()).setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        // Only a joined network gets the gateway. Otherwise every DhcpInfo field stays 0.
        if (ssid != null) dhcp.gateway = gateway;
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
        return this;
    }

    /** The networks a scan finds: ssid and capabilities in pairs. */
    public void scanResults(String... ssidAndCapabilities) {
        List<ScanResult> results = new ArrayList<>();
        // Entries are read in pairs by index, so an odd count throws on the last ssid. BSSIDs end
        // in 10 plus the pair's start index (10, 12, 14…), with a fixed level of -40 and frequency
        // 2412.
        for (int i = 0; i < ssidAndCapabilities.length; i += 2) {
            results.add(ShadowScanResult.newInstance(ssidAndCapabilities[i], "00:11:22:33:44:" + (10 + i), ssidAndCapabilities[i + 1], -40, 2412));
        }
        shadowOf(wifiManager()).setScanResults(results);
    }

    /** The Wi-Fi connection drops, as the system broadcasts it. */
    public void loseWifi() {
        // The state is changed before the broadcast, so receivers that query the managers see the
        // disconnected state.
        wifi(null);
        broadcastNetworkState();
    }

    private void broadcastNetworkState() {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The extra carries the same NetworkInfo that ConnectivityManager now returns for Wi-Fi.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        app.sendBroadcast(intent);
    }

    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup runs create, start and resume, so the returned activity is resumed and laid out.
        // It is pushed without stopping the activity below; startActivity does that first for
        // intents the app sends.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        stack.add(controller);
        launched.add(controller.get());
        if (screens != null) screens.println("screen: " + activity.getSimpleName() + " \"" + controller.get().getTitle() + "\"");
        return controller.get();
    }

    public AbusService service() {
        // Null until the app starts the service, and null again after a stop.
        return service == null ? null : service.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app, as the system would, until the condition holds (at most 15 s); tells whether it does. */
    public boolean runUntil(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, while each step advances the looper clock by only 10
        // ms. The condition is first checked after one step, and false means it never held.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Runs the app for a while of the clock's time. */
    public void run(long millis) {
        // One step per 10 ms, so run(50) makes 5 steps. A value that is not a multiple of 10
        // rounds up, so 15 makes 2 steps.
        for (long t = 0; t < millis; t += 10) step();
    }

    public void step() {
        ShadowApplication shadowApp = shadowOf(app);
        // Runs every main-looper task already due, so clicks and posts from the test take effect
        // before services and activities are handled.
        shadowOf(Looper.getMainLooper()).idle();
        // Stop requests are handled before start requests, so a stop followed by a start in the
        // same step destroys the old service and builds a new one.
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            if (service != null) service.destroy();
            service = null;
        }
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            // Only one AbusService exists at a time. Every further start command goes to that
            // instance's onStartCommand, with start id 1 each time.
            if (service == null) service = Robolectric.buildService(AbusService.class, intent).create();
            service.get().onStartCommand(intent, 0, 1);
        }
        // Connections bound before the service exists wait for a later step. Once it exists, each
        // connection gets onServiceConnected once, with the binder from onBind(null).
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            if (service != null && connected.add(connection)) {
                connection.onServiceConnected(new ComponentName(app, AbusService.class), service.get().onBind(null));
            }
        }
        joinEnabledNetwork();
        List<Intent> started = new ArrayList<>();
        // Each intent is put at the front, reversing the order getNextStartedActivity hands them
        // out. All are drained before any starts, so an activity that starts another while
        // launching is handled on the next step.
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) started.add(0, intent);
        for (Intent intent : started) startActivity(intent);
        // Finishing activities are removed and destroyed from the top down; this is how a screen
        // that calls finish leaves the stack.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) close(stack.remove(i));
        }
        // If the new top was stopped when something opened over it, it is started and resumed
        // again, as when returning to it.
        if (!stack.isEmpty() && stopped.remove(stack.get(stack.size() - 1))) stack.get(stack.size() - 1).start().resume();
        try {
            // The real sleep gives the app's and the device's background threads time to progress
            // between looper turns. Then the looper clock moves 10 ms so delayed posts become due.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents with no component or another package's component are only recorded, so implicit
        // intents the app sends reach nothing.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outsideIntents.add(intent);
            return;
        }
        // With FLAG_ACTIVITY_CLEAR_TASK the whole stack is closed from the top. Otherwise the
        // current top is paused and stopped once, unless it is already stopped or finishing, and
        // step resumes it when it becomes top again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) close(stack.remove(i));
        } else if (!stack.isEmpty() && !stopped.contains(stack.get(stack.size() - 1))) {
            ActivityController<?> top = stack.get(stack.size() - 1);
            if (!top.get().isFinishing()) {
                top.pause().stop();
                stopped.add(top);
            }
        }
        try {
            // The class is loaded by the component's name and launched with the same intent, so it
            // reads the extras the app put in.
            launch((Class<? extends Activity>) Class.forName(component.getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(ActivityController<?> controller) {
        // Controllers already destroyed are skipped, so closing one twice does nothing more.
        if (controller.get().isDestroyed()) return;
        // A controller that is already stopped goes straight to destroy; any other is paused and
        // stopped first, keeping the lifecycle order.
        if (!stopped.remove(controller)) controller.pause().stop();
        controller.destroy();
    }

    /** When the app enables a network, the system joins it and broadcasts the new state. */
    private void joinEnabledNetwork() {
        // Comparing the whole pair with lastEnabled means only a new enable leads to a join.
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager()).getLastEnabledNetwork();
        if (enabled == null || enabled.equals(lastEnabled)) return;
        lastEnabled = enabled;
        // A configuration must exist for the enabled id. Its SSID carries quotes, which are
        // stripped before wifi sets it.
        WifiConfiguration configuration = shadowOf(wifiManager()).getWifiConfiguration(enabled.first);
        String ssid = configuration.SSID.replace("\"", "");
        wifi(ssid);
        broadcastNetworkState();
    }
}
