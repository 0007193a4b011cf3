/*
 * Path and file helpers built on java.io.File: existence checks, single and recursive deletion,
 * folder creation, whole-text UTF-8 reads and writes, and quiet closing. Writing calls ensureFile
 * first, so the folder exists before the stream opens. Both readers and writers close their
 * streams through close in a finally block.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small file helpers. Read failures give null, write failures false.
 */
public class FileUtils {
    public static String join(String dir, String name) {
        return new File(dir, name).getAbsolutePath();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    public static boolean deleteRecursively(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        // Children are deleted first because File.delete fails on a non-empty folder. listFiles is
        // null for a plain file, which ends the recursion. Child results are ignored, but a
        // leftover child makes the folder's own delete fail, so false still shows it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean makeDirs(File dir) {
        // An existing folder counts as success, since mkdirs returns false when it creates
        // nothing.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Makes the folder that the file at this path goes into. */
    public static boolean mkdirs(String filePath) {
        File parent = new File(filePath).getParentFile();
        // A bare name such as "a.txt" has no parent, so nothing needs making and the result is
        // true.
        return parent == null || makeDirs(parent);
    }

    /** Makes the file, and its folder, when missing. */
    public static boolean ensureFile(File file) {
        try {
            File parent = file.getParentFile();
            // An existing file gives true at once. Otherwise the parent folder is made first, and
            // createNewFile gives false if the file appeared in the meantime.
            return file.exists() || ((parent == null || makeDirs(parent)) && file.createNewFile());
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean prepareFile(File file) {
        return ensureFile(file);
    }

    /** Whether a file can be written at this path: the file itself, or the nearest folder above it. */
    public static boolean canWrite(String path) {
        File file = new File(path);
        // Climbs to the nearest existing ancestor. For /data/x/y/z.txt with only /data present,
        // the answer is whether /data is writable.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.canWrite();
    }

    public static boolean isWritable(String path) {
        return canWrite(path);
    }

    public static String readFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are gathered whole before decoding, so a multibyte character split across
            // two 4 KB reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    public static String readFile(String path) {
        return readFile(new File(path));
    }

    public static String read(String path) {
        return readFile(path);
    }

    public static boolean writeFile(File file, String content) {
        OutputStream out = null;
        try {
            if (!ensureFile(file)) {
                return false;
            }
            // FileOutputStream truncates the file, so the old content is replaced, not appended
            // to.
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(out);
        }
    }

    public static boolean writeFile(String path, String content) {
        return writeFile(new File(path), content);
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are swallowed, so they never replace the result or exception of the
                // caller's try block.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
