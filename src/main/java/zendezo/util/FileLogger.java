package zendezo.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {

    /**
     * SimpleDateFormat is not thread-safe. These instances are only used from within the
     * synchronized writeLog, which calls getLogFileName.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale
            .getDefault());
    private final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale
            .getDefault());

    private static String currentDay;
    private static String currentFileName;

    private static boolean debugEnabled = true;

    private static File getLogDir(Context context) {
        if (context == null) {
            return null;
        }
        File externalFilesDir = context.getExternalFilesDir("logs");
        if (externalFilesDir == null) {
            return null;
        }
        if (!externalFilesDir.exists()) {
            externalFilesDir.mkdirs();
        }
        return externalFilesDir;
    }

    /**
     * The file name is cached per day and rebuilt only when the formatted day changes, so each
     * calendar day gets its own file.
     */
    private static String getLogFileName(Context ctx, Date date) {
        String day = dateFormat.format(date);
        if (!day.equals(currentDay)) {
            currentDay = day;
            currentFileName = ctx.getPackageName() + "_mob4399_" + day + ".txt";
        }
        return currentFileName;
    }

    public static void scheduleOldLogCleanup() {
        // Delete log files older than 20 days in the background.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                deleteOldLogs(20);
            }
        });
    }

    /**
     * This method is synchronized so that concurrent callers do not interleave appends or race on
     * the shared formatters and the day cache.
     */
    private static synchronized void writeLog(final String level, final String tag, final String text) {
        Date date = new Date();
        Context context = com.elvatix.zendezo.core.ZendeZoCore.getContext();
        if (context == null) {
            return;
        }
        String logFileName = getLogFileName(context, date);
        FileOutputStream fos = null;
        try {
            File logDir = getLogDir(context);
            if(null != logDir){
                // The stream is opened in append mode, so each entry is added to the end of that
                // day's file.
                fos = new FileOutputStream(logDir + "/" + logFileName, true);
                String logText = level + " " + timeFormat.format(date) + " " + tag
                        + " " + text + "\n";
                // The text is encoded with the platform default charset.
                fos.write(logText.getBytes());
                fos.flush();
            }
        } catch (Exception e) {
            // Write failures are ignored.
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Writes the message to the daily log file in the app's external "logs" directory. It is also
     * printed to the logcat if Ad-Log.config exists in the external "config" directory or debug
     * output is enabled.
     *
     * @param tag  Tag of this module or some functions.
     * @param text Log message.
     */
    public static void logInfo(final String tag, String text) {
        writeLog("Info", tag, text);
        // The entry is always written to the file, before this check. Only the logcat echo depends
        // on the config file or the debug flag, and empty text is never echoed.
        if (ConfigFileChecker.isLogConfigPresent() || debugEnabled) {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Log.i("ZendeZo_" + tag, text);
        }
    }

    /**
     * Joins the arguments with " - " and logs them as info, see {@link #logInfo(String, String)}.
     *
     * @param args Log.
     */
    public static void logAll(String... args) {
        StringBuilder sb = new StringBuilder("log start --> ");
        // The separator is added between arguments but not after the last one. For example,
        // ("a","b") gives "log start --> a - b<-- log end ".
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]);
            if (i == args.length - 1) {
                break;
            }
            sb.append(" - ");
        }
        sb.append("<-- log end ");
        logInfo("mob4399", sb.toString());
    }

    /**
     * Writes the message to the daily log file in the app's external "logs" directory. It is also
     * printed to the logcat if Ad-Log.config exists in the external "config" directory or debug
     * output is enabled.
     *
     * @param tag  Tag of this module or some functions.
     * @param text Message.
     */
    public static void logError(final String tag, String text) {
        writeLog("error", tag, text);
        // The file level is "error", but the logcat echo still uses Log.i.
        if (ConfigFileChecker.isLogConfigPresent() || debugEnabled) {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Log.i("ZendeZo_" + tag, text);
        }
    }

    /**
     * Delete log files that saved before N days.
     *
     * @param N Number of days.
     */
    private static void deleteOldLogs(int N) {
        try {
            Context ctx = com.elvatix.zendezo.core.ZendeZoCore.getContext();
            if (ctx == null) {
                return;
            }
            // A null log directory makes getLogDir(...).listFiles() throw. The catch block below
            // swallows that, so cleanup simply stops.
            File[] files = getLogDir(ctx).listFiles();
            if (files == null) {
                return;
            }
            // For N=20 this is 20*86400000 = 1,728,000,000 ms before now. The L suffixes keep the
            // arithmetic in long.
            long limit = System.currentTimeMillis() - (N * 24L * 60L * 60L * 1000L);
            for (File file : files) {
                // Only files that start with the package name are deleted, so other files in the
                // directory are kept.
                if (file.getName().startsWith(ctx.getPackageName()) &&
                        file.lastModified() < limit) {
                    file.delete();
                }
            }
        } catch (Exception ignored) {
            // Silent clean.
        }
    }
}
