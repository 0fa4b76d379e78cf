/*
 * Each method hands its argument straight to one Timber call, so several names share a level.
 * log(String), debug and logEvent log at debug level; error, logError, log(Throwable) and
 * logException log at error level.
 */
package app.log;

import timber.log.Timber;

/**
 * Static facade over Timber, so every message reaches the planted trees.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String message) {
        Timber.d(message);
    }

    public static void log(Throwable t) {
        // Timber.e with only a throwable logs it with its stack trace and no separate message.
        Timber.e(t);
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void warn(String message) {
        Timber.w(message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static void logError(String message) {
        Timber.e(message);
    }

    public static void logException(Throwable t) {
        Timber.e(t);
    }

    public static void logEvent(String event) {
        Timber.d(event);
    }
}
