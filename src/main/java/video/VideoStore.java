package video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import model.VideoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The screen recorder's videos: the files under {@code <app files>/op_video/record} (recordings,
 * clips and edits, each with a cover image beside it) and their list, kept in
 * {@code op_video/videos.json}. Entries are found by path or by id.
 */
public class VideoStore {
    private List<VideoItem> items;
    /** The recording being made, or the last one. */
    private String recordPath;

    /** The root of the store, made if missing. */
    public String getStoragePath() {
        Context context = AppContext.getContext();
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is not available; the internal
        // files directory is used then.
        File root = new File(base != null ? base : context.getFilesDir(), "op_video");
        FileUtils.makeDirs(root);
        return root.getAbsolutePath();
    }

    /** Where recordings and clips are written, made if missing. */
    public String getCacheDir() {
        File dir = new File(getStoragePath(), "record");
        FileUtils.makeDirs(dir);
        return dir.getAbsolutePath();
    }

    private String newPath(String prefix) {
        // Millisecond time in the US locale, so the name has ASCII digits; two paths made in the
        // same millisecond are the same.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(getCacheDir(), prefix + time + ".mp4").getAbsolutePath();
    }

    /**
     * The file of the recording: with create, a new one for a recording that starts; otherwise the
     * one last made.
     */
    public synchronized String getRecordPath(boolean create) {
        // The first call makes a path even without create; after that the path stays until create
        // is asked again.
        if (create || recordPath == null) {
            recordPath = newPath("rec_");
        }
        return recordPath;
    }

    public String getPath(boolean create) {
        return getRecordPath(create);
    }

    /** A new file for a clip or an edit. */
    public String newClipPath() {
        return newPath("clip_");
    }

    /** The name of the current recording: its file name without the extension. */
    public String getTitle() {
        String name = new File(getRecordPath(false)).getName();
        // Paths from newPath always end in .mp4, so the dot is found; for example rec_x.mp4 gives
        // rec_x.
        return name.substring(0, name.lastIndexOf('.'));
    }

    /** The store itself, which tells where an edit's output goes (newClipPath). */
    public VideoStore getConfig() {
        return this;
    }

    // ---- the list ----

    private File indexFile() {
        return new File(getStoragePath(), "videos.json");
    }

    /**
     * Loaded once and then kept in memory; bad JSON is logged and the entries read up to that
     * point stay. Callers hold the store's lock.
     */
    private List<VideoItem> items() {
        if (items == null) {
            items = new ArrayList<>();
            String json = FileUtils.readFile(indexFile());
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        items.add(VideoItem.fromJson(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    Logger.errorAlways(e);
                }
            }
        }
        return items;
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (VideoItem item : items()) {
                array.put(item.toJson());
            }
        } catch (JSONException e) {
            Logger.errorAlways(e);
        }
        // The whole list is written each time.
        FileUtils.writeFile(indexFile(), array.toString());
    }

    public synchronized VideoItem find(String path) {
        for (VideoItem item : items()) {
            if (item.path.equals(path)) {
                return item;
            }
        }
        return null;
    }

    public synchronized VideoItem find(long id) {
        for (VideoItem item : items()) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Lists the file as a video in that state, with its length and a cover image read from it; a
     * file already listed only takes the state.
     */
    public synchronized VideoItem add(String path, int state) {
        VideoItem item = find(path);
        if (item == null) {
            item = new VideoItem();
            // The id comes from the clock and is raised until no entry has it, so two adds in the
            // same millisecond get consecutive ids.
            item.id = System.currentTimeMillis();
            while (find(item.id) != null) {
                item.id++;
            }
            item.path = path;
            // The cover lies beside the video, for example clip_x.mp4.jpg.
            item.coverPath = path + ".jpg";
            readMedia(item);
            items().add(item);
        }
        // An entry already listed only gets the new state and edit time.
        item.state = state;
        item.editTime = System.currentTimeMillis();
        save();
        return item;
    }

    private static void readMedia(VideoItem item) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in ms; when it is missing, the duration is 0.
            item.duration = TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration);
            // Takes the frame at time 0 and writes it as JPEG at quality 80.
            Bitmap cover = retriever.getFrameAtTime(0);
            if (cover != null) {
                FileOutputStream out = new FileOutputStream(item.coverPath);
                cover.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
            }
        } catch (Exception e) {
            // On any failure the entry is still listed, with duration 0 and possibly no cover.
            Logger.errorFormat("Could not read video %s: %s", item.path, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Sets the state of the file's entry, listing the file first if it is not yet. */
    public synchronized void setState(String path, int state) {
        add(path, state);
    }

    /** Saves the entry's changes; one not to be kept gets state 1 and leaves the lists. */
    public synchronized void update(VideoItem item, boolean keep) {
        if (!keep) {
            // State 1 hides the entry from list() and isValid.
            item.state = 1;
        }
        item.editTime = System.currentTimeMillis();
        // An entry not yet in the list, such as one built by a caller, is added.
        if (!items().contains(item)) {
            items().add(item);
        }
        save();
    }

    /** Takes the file off the list; the file stays. */
    public synchronized void remove(String path) {
        VideoItem item = find(path);
        if (item != null) {
            items().remove(item);
            save();
        }
    }

    /** Takes the video off the list and, with deleteFile, deletes it and its cover. */
    public synchronized void delete(VideoItem video, boolean deleteFile) {
        // Matched by id; with deleteFile the files are deleted even when the video is not listed.
        VideoItem item = find(video.id);
        if (item != null) {
            items().remove(item);
            save();
        }
        if (deleteFile) {
            FileUtils.delete(video.path);
            FileUtils.delete(video.coverPath);
        }
    }

    private synchronized VideoItem[] list(int type) {
        List<VideoItem> list = new ArrayList<>();
        for (VideoItem item : items()) {
            if (item.type == type && item.state != 1) {
                // Entries are appended as they are added, so inserting at the front gives newest
                // first.
                list.add(0, item);
            }
        }
        return list.toArray(new VideoItem[0]);
    }

    /** The recordings and clips, newest first. */
    public VideoItem[] listVideos() {
        return list(0);
    }

    public VideoItem[] listFiles() {
        return listVideos();
    }

    /** The saved edits, newest first. */
    public VideoItem[] listDrafts() {
        return list(1);
    }

    public boolean exists(VideoItem video) {
        // A null video gives false.
        return video != null && FileUtils.exists(video.path);
    }

    /** A listed video whose file is there and not empty. */
    public boolean isValid(VideoItem video) {
        // The video must not be null, since its state is read first.
        return video.state != 1 && exists(video) && new File(video.path).length() > 0;
    }

    /** The space the listed videos take. */
    public synchronized SpaceInfo getSpaceInfo() {
        SpaceInfo info = new SpaceInfo();
        for (VideoItem item : items()) {
            // Counts hidden entries too; a missing file counts as 0 bytes.
            info.size += new File(item.path).length();
        }
        return info;
    }

    public static class SpaceInfo {
        long size;

        public long getSize() {
            return size;
        }
    }

    // ---- formatting ----

    /** A time in ms as mm:ss, or h:mm:ss from an hour on, e.g. 65000 gives 01:05. */
    public String formatTime(long ms) {
        // Integer division drops the milliseconds; for example 3725000 gives 1:02:05.
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public String formatDuration(long ms) {
        return formatTime(ms);
    }

    /** A size in bytes in MB, e.g. 5242880 gives 5.0M. */
    public String formatSize(long bytes) {
        // Uses 1024-based MB; for example 1572864 gives 1.5M.
        return String.format(Locale.US, "%.1fM", bytes / 1024f / 1024f);
    }
}
