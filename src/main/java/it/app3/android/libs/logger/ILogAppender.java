/*
 * Destination to which Log hands every message passing its level and null checks.
 */
package it.app3.android.libs.logger;

public interface ILogAppender {

    void log(int level, String tag, String msg);
}
