/*
 * Reads and writes java.util.Properties files. The static load and save work on any file. open
 * returns an instance bound to one file under the app's files directory. That file is read once on
 * creation, changed in memory by putString, and written back only by commit. Read and write
 * failures are logged, not thrown.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties files: read and written whole, or opened by name as a small store in the app's files.
 */
public class PropertiesUtils {
    private final File file;
    private final Properties properties;

    private PropertiesUtils(File file) {
        this.file = file;
        // The file is read only here, so later changes to it are not seen. commit then rewrites
        // the whole file from this in-memory copy.
        this.properties = load(file);
    }

    /** The store {@code <files>/<name>.properties}. */
    public static PropertiesUtils open(String name) {
        return new PropertiesUtils(new File(AppContext.getContext().getFilesDir(), name + ".properties"));
    }

    public String getString(String key, String defValue) {
        return properties.getProperty(key, defValue);
    }

    public PropertiesUtils putString(String key, String value) {
        properties.setProperty(key, value);
        return this;
    }

    public boolean commit() {
        return save(file, properties);
    }

    /** The file's properties; none when it can't be read. */
    public static Properties load(File file) {
        Properties properties = new Properties();
        // A missing file gives an empty set, not an error.
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                properties.load(in);
            } catch (IOException e) {
                Logger.errorFormat("load properties %s: %s", file, e);
            } finally {
                FileUtils.close(in);
            }
        }
        return properties;
    }

    public static boolean save(File file, Properties properties) {
        OutputStream out = null;
        try {
            FileUtils.ensureFile(file);
            out = new FileOutputStream(file);
            // A null comment writes only the standard date line before the entries.
            properties.store(out, null);
            return true;
        } catch (IOException e) {
            Logger.errorFormat("save properties %s: %s", file, e);
            // Callers learn of a failed write only from this false return.
            return false;
        } finally {
            FileUtils.close(out);
        }
    }
}
