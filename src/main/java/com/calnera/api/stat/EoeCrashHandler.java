/*
 * Records uncaught exceptions as "exception" rows in the stats database before passing them on.
 * init installs this object once as the process default handler and keeps the previous default.
 * uncaughtException then saves the throwable with device and app details, calls the optional crash
 * listener, and hands the crash to the previous handler. init must run before any crash so that
 * the context used by saveException is set.
 */
package com.calnera.api.stat;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.calnera.api.Constants;
import com.calnera.api.StatDatabase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class EoeCrashHandler implements Constants, Thread.UncaughtExceptionHandler {



    private String uniCode;
    private String sdkVersion;
    private long crashTime;
    private String osRelease;
    private String versionCode;
    private String deviceBoard;
    private String locale;
    private StatDatabase database = null;

    /**
     * Every path that returns gives true, including a null throwable and a RuntimeException while
     * saving, so uncaughtException always goes on to the listener and the previous handler.
     */
    private boolean saveException(final Throwable ex) {
        if (ex == null) {
            return true;
        }

        try {
            // used for print stack trace string in database
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            // used for get crash line
            StackTraceElement[] stack = ex.getStackTrace();
            StringBuffer sf = new StringBuffer();
            for (int i = 0; i < stack.length; i++) {
                sf.append(stack[i] + "\n");
            }

            // Must run before the record is built, because it refreshes the fields copied into
            // errRecord below.
            collectDeviceInfo(context);
            String crashTimes = com.calnera.api.res.DeviceInfo.formatDate("yyyy-MM-dd HH:mm:ss");
            crashTime = new Date().getTime();

            // collect stack trace message
            String stacks = sw.toString();
            StatRecord errRecord = new StatRecord();
            errRecord.setMessage("exception");
            // The package name goes in as the session id and the formatted crash time as the
            // category, while time holds epoch milliseconds.
            errRecord.setSessionId(context.getPackageName());
            errRecord.setTime(String.valueOf(crashTime));
            errRecord.setStackTrace(sf.toString());
            errRecord.setCause(stacks);
            errRecord.setBoard(deviceBoard);
            errRecord.setSdkVersion(sdkVersion);
            errRecord.setRelease(osRelease);
            errRecord.setVersionCode(versionCode);
            errRecord.setLocale(locale);
            errRecord.setUniqueCode(uniCode);
            errRecord.setCategory(crashTimes);

            // save exception message to database
            if (context != null) {
                database = new StatDatabase(context);
            }
            database.open();
            long recordNum = database.insertException(errRecord);
            Log.e("statSDK", "statSDK exception insert result : " + recordNum);
            database.close();
            return true;

        } catch (RuntimeException e) {
            // any failure to save still lets the crash go on to the default handler
            Log.e("statSDK", "statSDK exception not saved", e);
            // The database is closed only if it was created before the failure.
            if (database != null) {
                database.close();
            }
        }

        return true;
    }
    private void collectDeviceInfo(Context ctx) {
        // collect device board
        deviceBoard = android.os.Build.BOARD;
        // collect device sdk version
        sdkVersion = android.os.Build.VERSION.SDK;
        // collect os release version
        osRelease = String.valueOf(android.os.Build.VERSION.RELEASE);
        // collect app version code
        versionCode = String.valueOf(com.calnera.api.res.DeviceInfo.getVersionCode(context));
        // collect device uniCode
        uniCode = com.calnera.api.res.DeviceInfo.getDeviceId(ctx);
        // collect locale info
        locale = String.valueOf(ctx.getResources().getConfiguration().locale);
    }
    private Context context;
    private IUncaughtExceptionHandler crashListener;
    // System default exception handler
    private Thread.UncaughtExceptionHandler defaultHandler;
    private boolean initialized = false;
    /**
     * Only the first call stores the context and swaps in this handler; later calls change
     * nothing. A second swap would make getDefaultUncaughtExceptionHandler return this object, so
     * defaultHandler would point back at this handler.
     */
    public void init(Context ctx) {
        if (!this.initialized) {
            this.context = ctx;
            // get default exception handler
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        this.initialized = true;
    }

    public void setCrashListener(IUncaughtExceptionHandler crashListener) {
        this.crashListener = crashListener;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (ex != null && saveException(ex)) {
                if (crashListener != null) {
                    crashListener.doUncaughtException(thread, ex);
                }
                // Android SDK default catch
                defaultHandler.uncaughtException(thread, ex);
            }
        } catch (Exception e) {
            // Any Exception from saving, from the listener or from the previous handler is only
            // logged, so it does not escape this handler.
            Log.e("statSDK", "Error:", e);
        }
    }
}
