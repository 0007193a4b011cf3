/*
 * Supplies a 62-character device id, keeping copies in shared preferences and in hidden files on
 * external storage. getUdid resolves once and caches the value. Resolution prefers a valid
 * external copy, then a valid local one, and rewrites whichever copy differs so both end up equal.
 * A new id is generated and saved only when neither copy passes the checksum, with old copies
 * cleared first. External files are touched only while write-external-storage permission is
 * granted.
 */
package cn.m4399.operate.provider;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.FileChecker;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.SharedPrefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Manage the udid life-cycle: getter, setter, generator etc.
 */
class UdidProvider {
    private final UdidStore store = new UdidStore();
    /**
     * An empty value means not yet resolved; once set, nothing in this class clears it.
     */
    private String cachedUdid = "";

    /**
     * Synchronized so two threads resolving at once cannot generate and save two different ids.
     */
    synchronized String getUdid() {
        if (TextUtils.isEmpty(cachedUdid)) {
            cachedUdid = store.resolve();
            // A valid stored id wins; an empty result from resolve falls through to generation.
            if (!TextUtils.isEmpty(cachedUdid)) {
                return cachedUdid;
            }

            // Generate udid if not exists, then save it.
            cachedUdid = UdidCodec.generateUdid();
            // Saved to both stores at once, the external one only with permission, so a later
            // lookup resolves the same id.
            store.save(cachedUdid);
        }
        return cachedUdid;
    }

    private static class UdidCodec {
        /**
         * Generate udid: len(62) = date(14) + random(32) + magic(2) + sum(14)
         */
        public static String generateUdid() {
            // The pattern has no separators, so the time part is always 14 digits.
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            // Time: 14, len(14) = y + m + d + h + m + s
            String time = df.format(new Date());
            // Random: 32
            String random = FileChecker.hash(UUID.randomUUID().toString());
            // Magic: 2
            String magic = "00";
            // Checksum: 14
            String udid = time + random + magic;
            // The checksum covers the first 48 characters: the time, random and magic parts.
            String sum = checksum(udid);
            // Result: 62
            return udid + sum;
        }

        /**
         * Valid means exactly 62 characters whose last 14 match the checksum of the first 48 (62 -
         * 14); null or any other length fails at once.
         */
        public static boolean isValidUdid(String udid) {
            if (udid == null || udid.length() != 62) return false;

            int sumLen = 14;
            int udidLen = 62;
            String sum = udid.substring(udidLen - sumLen);
            String validSum = checksum(udid.substring(0, udidLen - sumLen));

            return sum.equals(validSum);
        }

        private static String checksum(String udid) {
            // Hashes a fixed prefix joined with the input and keeps the first 14 characters.
            return FileChecker.hash("cn.m4399.uuid" + udid).substring(0, 14);
        }
    }

    private static class UdidStore {
        private final SdCardUdidStore sdStore = new SdCardUdidStore();
        private final LocalUdidStore localStore = new LocalUdidStore();

        public void clear() {
            sdStore.clearSdCard();
            localStore.clearLocal();
        }

        /**
         * Clears both stores before writing, so stale external files do not survive a new id.
         */
        public void save(String udid) {
            clear();

            sdStore.saveToSdCard(udid);
            localStore.saveLocal(udid);
        }

        public String resolve() {
            String fromSdCard = sdStore.loadUdid();
            String fromLocal = localStore.loadLocal();

            String udid;
            // Example: with a valid external copy and a missing local copy, the external id is
            // chosen and the local store is then rewritten with it.
            if (UdidCodec.isValidUdid(fromSdCard)) {
                udid = fromSdCard;
            } else if (UdidCodec.isValidUdid(fromLocal)) {
                udid = fromLocal;
            } else {
                udid = "";
            }

            // When neither copy is valid, udid is empty, and each store whose value differs is
            // overwritten with an empty string.
            if (!udid.equals(fromSdCard)) {
                sdStore.saveToSdCard(udid);
            }
            if (!udid.equals(fromLocal)) {
                localStore.saveLocal(udid);
            }

            return udid;
        }
    }

    private static class LocalUdidStore {
        public void clearLocal() {
            SharedPrefs.removeKey("local_udid");
        }

        public void saveLocal(String udid) {
            SharedPrefs.saveString("local_udid", udid);
        }

        public String loadLocal() {
            String udid = SharedPrefs.getString("local_udid", "");
            // Anything that fails validation is treated as absent.
            return UdidCodec.isValidUdid(udid) ? udid : "";
        }
    }

    private static class SdCardUdidStore {
        /**
         * Each directory gets the same hidden file; reads walk this order and stop at the first
         * valid copy.
         */
        private static final String[] SEARCH_DIRS = {
                ".system_ext",
                ".system_process",
                "Download",
                "Music",
                "Video",
                "Picture"};

        public void clearSdCard() {
            // Without the permission these calls do nothing and loadUdid returns empty, which
            // leaves the local copy as the only source.
            if (hasStoragePermission()) {
                deleteFromSdCard();
            }
        }

        public void saveToSdCard(String udid) {
            if (hasStoragePermission()) {
                writeToSdCard(udid);
            }
        }

        public String loadUdid() {
            if (hasStoragePermission()) {
                return readFromSdCard();
            }
            return "";
        }

        private void writeToSdCard(String udid) {
            File sdCard = getSdCardRoot();
            for (String path : SEARCH_DIRS) {
                try {
                    File dir = new File(sdCard, path);
                    if (!dir.exists()) {
                        // mkdir creates only this one level under the storage root. A failure in
                        // one directory is logged in debug builds and the loop moves on.
                        dir.mkdir();
                    }
                    File serfile = new File(dir, ".sys_idx0");
                    FileUtils.writeFile(serfile, udid);
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.printError(e.getMessage());
                    }
                }
            }

            try {
                // A further copy is written at the storage root.
                File serfile = new File(sdCard, ".cn.m4399.udid.txt");
                FileUtils.writeFile(serfile, udid);
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    Logger.printError(e.getMessage());
                }
            }
        }

        private boolean hasStoragePermission() {
            // The write permission gates reads as well as writes.
            return ContextCompat.checkSelfPermission(AppContext.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        private File getSdCardRoot() {
            return Environment.getExternalStorageDirectory();
        }

        private String readFromSdCard() {
            File sdCard = getSdCardRoot();
            for (String path : SEARCH_DIRS) {
                try {
                    File dir = new File(sdCard, path);
                    File file = new File(dir, ".sys_idx0");
                    if (file.exists()) {
                        String udid = FileUtils.readFile(file);
                        // An invalid or unreadable file in one directory does not stop the search
                        // in the next.
                        if (UdidCodec.isValidUdid(udid)) {
                            return udid;
                        }
                    }
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.printError(e.getMessage());
                    }
                }
            }
            return "";
        }

        private void deleteFromSdCard() {
            File sdCard = getSdCardRoot();
            for (String path : SEARCH_DIRS) {
                try {
                    File dir = new File(sdCard, path);
                    File serfile = new File(dir, ".sys_idx0");
                    // Only files that exist are deleted; missing ones are skipped without error.
                    if (serfile.exists()) serfile.delete();
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.printError(e.getMessage());
                    }
                }
            }

            try {
                File serfile = new File(sdCard, ".cn.m4399.udid.txt");
                if (serfile.exists()) serfile.delete();
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    Logger.printError(e.getMessage());
                }
            }
        }
    }

}
