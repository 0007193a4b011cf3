/*
 * Checks that the SDK's start deletes files in the external "logs" folder that carry the package's
 * log prefix and are older than 20 days, keeping younger ones and other names. It also checks that
 * each log call writes one line, headed by its level and time, to the file named for today.
 */
package zendezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvatix.zendezo.core.ZendeZoCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    @Test
    public void logsGoToTheDayFileAndTheSdkStartClearsOnlyItsFilesOlderThan20Days() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalFilesDir("logs");
        dir.mkdirs();
        String pkg = context.getPackageName();
        long day = 24L * 60 * 60 * 1000;
        File old = new File(dir, pkg + "_mob4399_old.txt");
        File recent = new File(dir, pkg + "_mob4399_recent.txt");
        File other = new File(dir, "other.txt");
        for (File f : new File[]{old, recent, other}) {
            assertTrue(f.createNewFile());
        }
        // At 21 days, "old" is past the 20-day limit; "other" is just as old but has no prefix, so
        // only its name keeps it.
        old.setLastModified(System.currentTimeMillis() - 21 * day);
        other.setLastModified(System.currentTimeMillis() - 21 * day);
        recent.setLastModified(System.currentTimeMillis() - 19 * day);

        ZendeZoCore.init(context);
        // Polls up to 100 times at 20 ms, about two seconds, because the cleanup can finish after
        // init returns.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());

        FileLogger.logInfo("tag", "first");
        FileLogger.logError("tag", "second");
        File today = new File(dir, pkg + "_mob4399_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".txt");
        String[] lines = new String(Files.readAllBytes(today.toPath()), Charset.defaultCharset()).split("\n");
        assertEquals(2, lines.length);
        // "Info" is capitalised and "error" lower-case, each followed by a two-digit hour, minute
        // and second.
        assertTrue(lines[0], lines[0].matches("Info \\d\\d:\\d\\d:\\d\\d tag first"));
        assertTrue(lines[1], lines[1].matches("error \\d\\d:\\d\\d:\\d\\d tag second"));
    }
}
