package com.ralvevia.dmngremote;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ralvevia.dmngremote.activities.DMNGListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app from the manifest's launcher activity, with Wi-Fi connected and the
 * stand-in device on this machine, and prints each screen it reaches. Run by the README's start
 * command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public Host host = new Host();

    @Test
    public void start() throws Exception {
        System.out.println("DMNG stand-in device: " + Host.DEVICE_ADDRESS + ", files in " + Host.device().root);
        host.screens = System.out;
        host.wifi("DMNG-PRO-0001");
        // Of the two launcher entries, the app's own bears the app's name; the other opens the phone's files.
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Stays null if no entry bears the app's name, and the run then stops at setClassName.
        ActivityInfo first = null;
        for (ResolveInfo info : manager.queryIntentActivities(launcher, 0)) {
            // If several entries bear the name, the last one wins.
            if (info.loadLabel(manager).toString().equals(RuntimeEnvironment.getApplication().getString(R.string.app_name))) first = info.activityInfo;
        }
        launcher.setClassName(first.packageName, first.name);
        // The activity is given the launcher intent with its component set.
        host.launch(Class.forName(first.name).asSubclass(android.app.Activity.class), launcher);
        if (!host.runUntil(() -> host.top() instanceof DMNGListActivity)) throw new AssertionError("the DMNG list was not reached");
    }
}
