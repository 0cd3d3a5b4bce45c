/*
 * Checks, under Robolectric with the Host rule, the contracts the app's jobs depend on. The
 * service helper must pair each device reply with the call that asked for it and pass parameters
 * by key. The service must stop without a crash before the device ever answers. The folder-listing
 * parser keeps only some entries, the DMNG database keeps rows by id and lists them by name, and
 * every R constant maps back to its own resource. The service tests work against the device at
 * Host.DEVICE_ADDRESS and its files under Host.device().root; the parser test serves its own page
 * from a local HTTP server.
 */
package com.ralvevia.dmngremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.ralvevia.dmngremote.abus.services.AbusServiceHelper;
import com.ralvevia.dmngremote.fragments.AllFilesInDmngFragment;
import com.ralvevia.dmngremote.fragments.ConnectionFragment;
import com.ralvevia.dmngremote.model.objects.DMNG;
import com.ralvevia.dmngremote.model.objects.DmngDataBaseHelper;
import com.ralvevia.dmngremote.model.objects.DmngFiles;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on: service replies, the listing parser, the database rows, R's numbers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * JUnit builds a new instance of the test class for each test, so each test gets a fresh Host;
     * the tests reach the device, the looper runs and the service through it.
     */
    @Rule
    public Host host = new Host();

    @Test
    public void serviceRepliesGoToTheirCallsInOrderAndParametersKeepTheirKeys() throws Exception {
        File sd = new File(Host.device().root, "mmcblk1p1");
        sd.mkdirs();
        Files.write(new File(sd, "a.mp4").toPath(), new byte[10]);
        ConnectionFragment.sDmngAddress = Host.DEVICE_ADDRESS;
        AbusServiceHelper helper = AbusServiceHelper.getInstance(RuntimeEnvironment.getApplication());
        List<String> results = new ArrayList<>();
        // The receiver is bound to the main looper. Each reply is recorded as its method name, a
        // space and the reply's JSON object, which the loop below splits again.
        helper.registerResultListener(new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                results.add(data.getString("com.ralvevia.dmngremote.intent.extra.METHOD") + " " + data.getString("com.ralvevia.dmngremote.intent.extra.OBJECT"));
            }
        });
        helper.startService();
        // Runs the host a while (700) so the service started above is up before the first call.
        host.run(700);
        helper.callMethod("coremng", "getDeviceInfo");
        // The first reply is awaited alone; the other three calls then go out together, so their
        // replies are in flight at once and must still reach the right calls.
        host.runUntil(() -> results.size() == 1);
        helper.callMethod("coremng", "getStatusForServer");
        helper.callMethod("hwmng", "getMassStorageListing");
        // Parameter names and values go as parallel arrays, path with path and name with name; the
        // paths carry a /tmp/media/ prefix and a doubled slash.
        helper.callMethodWithParameters("hwmng", "renameMassStorageFile", new String[]{"path", "name"},
                new String[]{"/tmp/media/mmcblk1p1//a.mp4", "/tmp/media/mmcblk1p1//b.mp4"});
        // runUntil reports false if the four replies never come, which fails the test here.
        assertTrue(host.runUntil(() -> results.size() == 4));
        // Each reply is checked by the method it came back under, so a reply joined to the wrong
        // call fails its field check. The expected values are the device's defaults (DMNG-PRO,
        // record status 0) and the SD folder made above; the rename is the only method left for
        // the else branch.
        for (String result : results) {
            // Method names hold no space, so the first space splits the name from the JSON.
            String method = result.substring(0, result.indexOf(' '));
            JSONObject object = new JSONObject(result.substring(result.indexOf(' ') + 1));
            if (method.equals("getDeviceInfo")) assertEquals("DMNG-PRO", object.getString("product"));
            else if (method.equals("getStatusForServer")) assertEquals("0", object.getString("recordStatus"));
            else if (method.equals("getMassStorageListing")) assertTrue(object.getBoolean("sdcard"));
            else assertTrue(object.getBoolean("done"));
        }
        // The rename must also take effect on the device's files, not only in the reply: a.mp4 is
        // gone and b.mp4 exists.
        assertTrue(new File(sd, "b.mp4").exists());
        assertFalse(new File(sd, "a.mp4").exists());
    }

    @Test
    public void theServiceStopsCleanlyWhileItWaitsForTheDevicesFirstReply() {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception on any thread is collected here instead of ending the run; the
        // old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crashes.add(ex));
        try {
            ConnectionFragment.sDmngAddress = "127.0.0.2"; // no device answers there
            AbusServiceHelper helper = AbusServiceHelper.getInstance(RuntimeEnvironment.getApplication());
            helper.startService();
            // The test stops the service only once it exists, while it is still waiting on an
            // address that never replies.
            assertTrue(host.runUntil(() -> host.service() != null));
            helper.stopService();
            // This run after stopping gives a late failure in the stopping service time to surface
            // before the checks.
            host.run(700);
            assertEquals(null, host.service());
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void theListingParserSkipsHiddenFilesAndStopsAtAShortLine() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress(). The
        // single context at / serves the same page for every path, /media and /media/sub alike.
        HttpServer server = HttpServer.create(new InetSocketAddress(Host.DEVICE_ADDRESS, 0), 0);
        server.createContext("/", exchange -> {
            // At depth 0, only clip.mp4 and the sub folder come back. Parent, .hidden, $RECYCLE,
            // REC.000 and fw.bin are left out. The line for short has no time, size or type, so
            // parsing ends there and late.mp4 is never reached.
            byte[] page = ("<a href=\"../\">Parent</a>/ 2026-01-01 10:00 - d\n"
                    + "<a href=\"clip.mp4\">clip.mp4</a> 2026-01-02 11:00 2.0K video/mp4\n"
                    + "<a href=\".hidden\">.hidden</a> 2026-01-02 11:00 1.0K text/plain\n"
                    + "<a href=\"$RECYCLE\">$RECYCLE</a>/ 2026-01-02 11:00 - d\n"
                    + "<a href=\"REC.000\">REC.000</a> 2026-01-02 11:00 1.0K data\n"
                    + "<a href=\"fw.bin\">fw.bin</a> 2026-01-02 11:00 1.0K data\n"
                    + "<a href=\"sub/\">sub</a>/ 2026-01-03 12:00 - d\n"
                    + "<a href=\"short\">short</a> 2026-01-03\n"
                    + "<a href=\"late.mp4\">late.mp4</a> 2026-01-04 13:00 3.0K video/mp4\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            // sDepthInSubFolders is static and affects the parse. At 0 the Parent line is dropped;
            // at 1 it comes back as the first entry. finally resets it to 0 for other tests.
            AllFilesInDmngFragment.sDepthInSubFolders = 0;
            List<DmngFiles> files = new AllFilesInDmngFragment().getSubFolderFiles("http://" + Host.DEVICE_ADDRESS + ":" + server.getAddress().getPort() + "/media");
            assertEquals(2, files.size());
            assertEquals("clip.mp4", files.get(0).getName());
            assertEquals("2026-01-02", files.get(0).getYearLastModified());
            assertEquals("11:00", files.get(0).getHourLastModified());
            assertEquals("2.0K", files.get(0).getLength());
            assertEquals("video/mp4", files.get(0).getType());
            // A folder line comes back with the type directory, not the page's one-character d.
            assertEquals("directory", files.get(1).getType());

            AllFilesInDmngFragment.sDepthInSubFolders = 1;
            files = new AllFilesInDmngFragment().getSubFolderFiles("http://" + Host.DEVICE_ADDRESS + ":" + server.getAddress().getPort() + "/media/sub");
            assertEquals("Parent", files.get(0).getName());
        } finally {
            AllFilesInDmngFragment.sDepthInSubFolders = 0;
            server.stop(0);
        }
    }

    @Test
    public void databaseRowsAreKeptByIdAndListedByName() {
        DmngDataBaseHelper db = new DmngDataBaseHelper(RuntimeEnvironment.getApplication());
        // A fresh database has no rows, so checkIfExist stays false until the first add.
        assertFalse(db.checkIfExist());
        db.addDMNG(new DMNG("Truck", "T-WIFI", "pw1", "10.0.0.1"));
        db.addDMNG(new DMNG("Studio", "S-WIFI", "pw2", "10.0.0.2"));
        assertTrue(db.checkIfExist());
        List<DMNG> all = db.getAllDMNG();
        // Studio, added second, lists first: the list is ordered by name, not by insertion.
        assertEquals("Studio", all.get(0).getName());
        assertEquals("Truck", all.get(1).getName());

        DMNG truck = db.getDmngByName("Truck");
        assertEquals("T-WIFI", truck.getSsid());
        assertEquals("pw1", truck.getPassword());
        assertEquals("10.0.0.1", db.getDmng(truck.getId()).getIpAddress());
        truck.setName("Van");
        // updateDMNG returns the count of rows changed; the truck read back from the database
        // matches exactly one.
        assertEquals(1, db.updateDMNG(truck));
        assertEquals("Van", db.getDmng(truck.getId()).getName());
        // This DMNG has the same fields but was never added, so it matches no row and its update
        // returns 0.
        DMNG parcelled = new DMNG("Van", "T-WIFI", "pw1", "10.0.0.1");
        assertEquals(0, db.updateDMNG(parcelled));

        // Deleting Studio leaves the renamed row as the only one.
        db.deleteDMNG(db.getDmngByName("Studio"));
        assertEquals(1, db.getAllDMNG().size());
        assertEquals("Van", db.getAllDMNG().get(0).getName());
    }

    @Test
    public void everyRNumberNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        // Walks each nested class of R, such as string, and each of its fields. Every constant
        // must resolve to a resource of the type its class is named after and to an entry of its
        // own name; the field name is the failure message.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                count++;
            }
        }
        // The total pins the number of resources: adding or removing one changes the count and
        // fails here until 308 is updated.
        assertEquals(308, count);
    }
}
