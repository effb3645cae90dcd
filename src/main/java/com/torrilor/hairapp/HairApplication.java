/*
 * Sets up the application object: onCreate builds the shared Picasso loader, records the previous
 * default uncaught-exception handler and creates a crash handler that callers obtain through
 * getCrashHandler. That handler logs the throwable, turns its stack trace into a report with the
 * SDK level, passes it to DebugHelper, finishes the activity given to setActivity and exits.
 */
package com.torrilor.hairapp;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import app.debug.DebugHelper;

import com.talvatia.activity.DeviceUtils;
import com.torrilor.hairapp.util.AppLog;
import com.squareup.picasso.Picasso;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HairApplication extends Application {

    private static Thread.UncaughtExceptionHandler defaultUncaughtHandler;
    /**
     * Null until onCreate runs, so getCrashHandler returns null before then.
     */
    private static Thread.UncaughtExceptionHandler crashHandler;
    /**
     * The object the crash handler finishes; it stays null until setActivity is called.
     */
    private DeviceUtils activity = null;

    public Thread.UncaughtExceptionHandler getCrashHandler() {
        return crashHandler;
    }

    public void setActivity(DeviceUtils activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d("AAAA", "onCreate");

        // Registers this instance globally; Picasso rejects the call once a singleton already
        // exists.
        Picasso.setSingletonInstance(new Picasso.Builder(this).build());

        defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        Log.d("CA", "mDefaultUncaughtExceptionHandler : " + defaultUncaughtHandler);
        crashHandler = new CrashHandler();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppLog.d("AAAA", "onTerminate");
    }

    private class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable th) {
            AppLog.d("CA", "crash");
            AppLog.e("CA", th.getMessage(), th);

            // Printing into a StringWriter yields the whole trace, causes included, as one string.
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            th.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();

            String crashReport = "AppVersion : 0.10.21\n" +
                    "Device version : " + android.os.Build.VERSION.SDK_INT + "\n\n" +
                    stacktrace;
            DebugHelper.log(crashReport);

            // Close the registered activity and terminate the process
            activity.finish();
            // Status 2 ends the process at once, so nothing runs on after the crash.
            System.exit(2);
        }

    }

}
