/*
 * Static logging facade that writes to android.util.Log under a tag made from the upper-cased
 * package name. init sets the tag and the debug flag and must come before setLevel, which derives
 * the level from that flag. Debug methods print when the level is at most 3, verbose methods only
 * when the debug flag is set, and the error and fatal methods always. Every message is prefixed
 * with the thread id and the calling class and method; fatal goes through Log.wtf and all other
 * output through Log.e.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Logger {
    private static boolean debugEnabled;
    private static int logLevel;
    private static String tag;

    private static String formatMessage(String pattern, Object... args) {
        // A null args array leaves the pattern unformatted.
        if (null != args) {
            pattern = String.format(Locale.US, pattern, args);
        }

        String prefix = "<unknown>";

        // Dig out the caller of current method.
        final StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        // Starts past index 0, this method, and index 1, the Logger method that called it, looking
        // for the first frame outside Logger.
        for (int i = 2, len = trace.length; i < len; i++) {
            if (trace[i].getClass().equals(Logger.class)) {
                continue;
            }

            String fullClz = trace[i].getClassName();
            final String fullName = fullClz.substring(fullClz.lastIndexOf('.') + 1);

            // Anonymous classes keep their outer name: "a.b.Outer$Inner" gives "Inner.run", while
            // "a.b.Outer$1" gives "Outer$1.run".
            String innerName = fullName.substring(fullName.lastIndexOf('$') + 1);
            prefix = TextUtils.isDigitsOnly(innerName) ? fullName + "." + trace[i].getMethodName()
                    : innerName + "." + trace[i].getMethodName();
            break;
        }

        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), prefix, pattern);
    }

    public static void debugObject(Object any) {
        if (3 >= logLevel) {
            Log.e(tag, formatMessage("%s", String.valueOf(any)));
        }
    }

    private static void printLong(String message) {
        int length = message.length();

        // Long messages are logged in 2048-character pieces: a 5000-character message goes out as
        // 0–2048, 2048–4096 and 4096–5000.
        if (length < 2048) {
            Log.e(tag, message);
        } else {
            for (int i = 0; i < length; i += 2048) {
                if (length > i + 2048) {
                    Log.e(tag, message.substring(i, i + 2048));
                } else {
                    Log.e(tag, message.substring(i, length));
                }
            }
        }
    }

    static void init(String packageName, String remoteLogLevel) {
        Logger.tag = packageName.toUpperCase();
        // Debug is on when the tag is loggable at VERBOSE, or when the remote level equals "debug"
        // ignoring case.
        debugEnabled = Log.isLoggable(tag, Log.VERBOSE) || "debug".equalsIgnoreCase(remoteLogLevel);
    }

    static void setLevel(boolean disabled) {
        // disabled true gives DEBUG (3); otherwise the level is VERBOSE (2) with debug on and INFO
        // (4) without it. Debug methods print at 3 or 2 but not at 4, and before any call the
        // level is 0, so they print.
        logLevel = disabled ? Log.DEBUG : debugEnabled ? Log.VERBOSE : Log.INFO;
    }

    /**
     * Tells whether the debugging is enabled.
     *
     * @return {@code true} debugging is enabled, {@code false} otherwise.
     */
    public static boolean isDebug() {
        return debugEnabled;
    }

    public static void errorAlways(Object any) {
        Log.e(tag, formatMessage("%s", String.valueOf(any)));
    }

    // This method is used in debug.
    public static void debugFormat(String pattern, Object... args) {
        if (3 >= logLevel) {
            Log.e(tag, formatMessage(pattern, args));
        }
    }

    public static void verboseObject(Object any) {
        if (debugEnabled) {
            printLong(formatMessage("%s", String.valueOf(any)));
        }
    }

    public static void errorFormat(String pattern, Object... args) {
        Log.e(tag, formatMessage(pattern, args));
    }

    public static void printError(String pattern, Object... args) {
        Log.e(tag, formatMessage(pattern, args));
    }

    public static void verbose(String pattern, Object... args) {
        if (debugEnabled) {
            printLong(formatMessage(pattern, args));
        }
    }

    public static void fatal(String pattern, Object... args) {
        Log.wtf(tag, formatMessage(pattern, args));
    }
}
