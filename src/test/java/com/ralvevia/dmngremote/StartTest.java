/*
 * Launches SplashScreenActivity through the Host rule, with Wi-Fi on or off, and checks where it
 * leads. With a network it installs CrashHandler as the default uncaught-exception handler and
 * gives way to DMNGListActivity. Without one it shows the Wi-Fi error toast and stays until Back.
 * Launching the splash replaces the process-wide default handler, so @After clears it after every
 * test.
 */
package com.ralvevia.dmngremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvevia.dmngremote.activities.DMNGListActivity;
import com.ralvevia.dmngremote.activities.SplashScreenActivity;
import com.ralvevia.dmngremote.crash.CrashHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The start: the splash screen, the crash handler it installs, and the way on to the DMNG list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public Host host = new Host();

    @After
    public void removeTheCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void withWifiTheSplashLeadsToTheList() {
        host.wifi("HomeNet");
        host.launch(SplashScreenActivity.class, null);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(host.runUntil(() -> host.top() instanceof DMNGListActivity));
        // A single activity on the stack means the splash finished itself rather than staying
        // under the list.
        assertEquals(1, host.stack.size());
    }

    @Test
    public void withoutWifiTheSplashSaysSoAndStays() {
        host.wifi(null);
        SplashScreenActivity splash = host.launch(SplashScreenActivity.class, null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_wifi_connection), ShadowToast.getTextOfLatestToast());
        // Even after this run of 3000, the splash is still on top; without Wi-Fi it never moves
        // on.
        host.run(3000);
        assertSame(splash, host.top());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aCrashIsWrittenToAFileAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // Set before launch, this recorder is the handler in place when CrashHandler is installed;
        // the crash must be passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        host.wifi(null);
        host.launch(SplashScreenActivity.class, null);
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        Field path = CrashHandler.class.getDeclaredField("CRASH_FILES_DIRECTORY_PATH");
        path.setAccessible(true);
        File[] files = new File((String) path.get(null)).listFiles((dir, name) -> name.endsWith(".crash"));
        assertNotNull(files);
        File newest = files[0];
        // Picks the most recently modified .crash file, since earlier runs may have left others;
        // >= lets a later entry win a tie.
        for (File file : files) if (file.lastModified() >= newest.lastModified()) newest = file;
        String trace = new String(Files.readAllBytes(newest.toPath()));
        // The exception was created in this test, so its trace must hold both the message and this
        // test's method name.
        assertTrue(trace, trace.contains("java.lang.RuntimeException: boom") && trace.contains("aCrashIsWrittenToAFileAndHandedOn"));
    }
}
