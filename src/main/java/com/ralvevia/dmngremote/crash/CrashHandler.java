/*
 * Writes the stack trace of any uncaught exception to a new file under a fixed external-storage
 * directory, then passes the exception on to the handler that was the default when this object was
 * constructed.
 */
package com.ralvevia.dmngremote.crash;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String CRASH_FILES_DIRECTORY_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/ralvevia/dmng-app/crash";

    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    public CrashHandler() {
        // The previous default is captured here, so the handler must be constructed before it is
        // installed as the default.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        createCrashFilesDirectory();
        createCrashFile(ex);
        // Forwarding happens only after the crash file is written, so the trace is saved before
        // the previous handler takes over.
        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    private void createCrashFilesDirectory() {
        File crashDirectory = new File(CRASH_FILES_DIRECTORY_PATH);
        if(!crashDirectory.exists()) {
            crashDirectory.mkdirs();
        }
    }


    private void createCrashFile(Throwable ex) {
        // The file name is the current time in milliseconds plus ".crash", so each crash gets its
        // own file.
        File crashFile = new File(CRASH_FILES_DIRECTORY_PATH, System.currentTimeMillis() + ".crash");
        try {
            crashFile.createNewFile();
            PrintStream printStream = new PrintStream(crashFile);
            ex.printStackTrace(printStream);
            printStream.close();
        } catch (IOException e) {
            // Write failures are only logged, so the exception still reaches the previous handler.
            e.printStackTrace();
        }
    }
}
