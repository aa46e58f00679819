/*
 * Forwards each log call to the Android system log at the matching priority; levels other than the
 * five Log constants are dropped.
 */
package it.app3.android.libs.logger;

public class AndroidConsoleLogAppender implements ILogAppender {

    @Override
    public void log(int level, String tag, String msg) {
        // TRACE maps to verbose, Android's lowest priority.
        switch (level) {
            case Log.TRACE:
                android.util.Log.v(tag, msg);
                break;

            case Log.DEBUG:
                android.util.Log.d(tag, msg);
                break;

            case Log.INFORMATION:
                android.util.Log.i(tag, msg);
                break;

            case Log.WARNING:
                android.util.Log.w(tag, msg);
                break;

            case Log.ERROR:
                android.util.Log.e(tag, msg);
                break;
        }
    }
}
