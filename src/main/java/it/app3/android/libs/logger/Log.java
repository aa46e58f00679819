package it.app3.android.libs.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class Log {

    public static final int TRACE = 0;
    public static final int DEBUG = 1;
    public static final int INFORMATION = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;

    private static final String TAG = "log";

    /**
     * Lower values are more verbose. The default INFORMATION drops trace and debug until setLevel
     * lowers it.
     */
    private static int level = INFORMATION;
    private static List<ILogAppender> appenders = new ArrayList<>();

    /**
     * Imposta il livello di filtraggio dei log
     */
    public static void setLevel(int val) {
        // Values outside 0..4 are ignored and the previous level is kept.
        if (val >= TRACE && val <= ERROR)
            level = val;
    }

    /**
     * Restituisce il livello di filtraggio dei log
     */
    public static int getLevel() {
        return level;
    }

    /**
     * Restituisce la lista di appender configurati per i log
     */
    public static List<ILogAppender> getAppenders() {
        // Returns the live list. Output is configured by adding appenders to it, and with no
        // appenders logging does nothing.
        return appenders;
    }

    /**
     * Restituisce true se il livello scelto comprende la visualizzazione del livello di traccia
     */
    public static boolean isTrace() {
        return (level <= TRACE);
    }

    /**
     * Restituisce true se il livello scelto comprende la visualizzazione del livello di debug
     */
    public static boolean isDebug() {
        return (level <= DEBUG);
    }

    /**
     * Restituisce true se il livello scelto comprende la visualizzazione del livello di info
     */
    public static boolean isInformation() {
        return (level <= INFORMATION);
    }

    /**
     * Restituisce true se il livello scelto comprende la visualizzazione del livello di warning
     */
    public static boolean isWarning() {
        return (level <= WARNING);
    }

    /**
     * Restituisce true se il livello scelto comprende la visualizzazione del livello di errore
     */
    public static boolean isError() {
        return (level <= ERROR);
    }

    public static void t(String tag, String msg) {
        log(TRACE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(INFORMATION, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(WARNING, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(ERROR, tag, msg);
    }

    public static void e(String tag, Exception e) {
        // The "" + concatenation turns a null message into "null". Each stack frame is logged as
        // its own entry.
        log(ERROR, tag, "" + e.getMessage());
        for (StackTraceElement element : e.getStackTrace()) {
            log(ERROR, tag, element.toString());
        }
    }

    public static void t(String tag, Exception e) {
        log(TRACE, tag, "" + e.getMessage());
        for (StackTraceElement element : e.getStackTrace()) {
            log(TRACE, tag, element.toString());
        }
    }

    public static void deviceInfo(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            // A failure to read the package info is swallowed, and the device lines below are
            // still logged.
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            Log.i(TAG, "Package name: " + info.packageName);
            Log.i(TAG, "Version code: " + info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Unexpected behavior...
        }

        Log.i(TAG, "Device Model Info: "
                + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.DEVICE);

        Log.i(TAG, "Device OS Info: "
                + android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.CODENAME
                + ", SDK " + android.os.Build.VERSION.SDK_INT);

        Log.i(TAG, "Device ROM Info: " +
                android.os.Build.FINGERPRINT);
    }

    private static void log(int level, String tag, String msg) {
        // A message passes when its level is at least the configured one. A null tag or msg is
        // dropped.
        if (Log.level <= level && tag != null && msg != null)
            for (ILogAppender appender : appenders) {
                appender.log(level, tag, msg);
        }
    }
}
