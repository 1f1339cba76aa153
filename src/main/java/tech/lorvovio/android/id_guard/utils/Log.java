/*
 * Mirrors the android.util.Log call style on top of tinylog. Each method tags the entry with the
 * given tag and logs at a matching level: v as trace, d as debug, i as info, w as warn and e as
 * error.
 */
package tech.lorvovio.android.id_guard.utils;

import org.tinylog.Logger;

public class Log {

    public static void v(String tag, String msg) {
        Logger.tag(tag).trace(msg);
    }

    public static void v(String tag, String msg, Throwable throwable) {
        // The message and the throwable are written as two separate entries at the same level, not
        // as one combined entry.
        Logger.tag(tag).trace(msg);
        Logger.tag(tag).trace(throwable);
    }

    public static void d(String tag, String msg) {
        Logger.tag(tag).debug(msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        Logger.tag(tag).debug(msg);
        Logger.tag(tag).debug(throwable);
    }

    public static void i(String tag, String msg) {
        Logger.tag(tag).info(msg);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        Logger.tag(tag).info(msg);
        Logger.tag(tag).info(throwable);
    }

    public static void w(String tag, String msg) {
        Logger.tag(tag).warn(msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        Logger.tag(tag).warn(msg);
        Logger.tag(tag).warn(throwable);
    }

    /**
     * This is the only overload without a message, so just the throwable is logged.
     */
    public static void w(String tag, Throwable throwable) {
        Logger.tag(tag).warn(throwable);
    }

    public static void e(String tag, String msg) {
        Logger.tag(tag).error(msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Logger.tag(tag).error(msg);
        Logger.tag(tag).error(throwable);
    }
}
