package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video in the store: a recording or clip (type 0, "my videos") or a saved edit (type 1, a
 * draft), with its cover image, length and last change. State 0 is a saved video, 2 a clip cut
 * from the recording cache, 1 one that failed or is not to be kept, which the lists leave out.
 */
public class VideoItem {
    public long id;
    public String path;
    public String coverPath;
    /** Length in ms. */
    public long duration;
    /** Time of the last change, in ms. */
    public long editTime;
    public int type;
    public int state;

    public long getId() {
        return id;
    }

    public String getThumbnailPath() {
        return coverPath;
    }

    public long getDuration() {
        return duration;
    }

    public long getEditTime() {
        return editTime;
    }

    public int getType() {
        return type;
    }

    public JSONObject toJson() throws JSONException {
        // The keys must match those fromJson reads.
        return new JSONObject().put("id", id).put("path", path).put("cover", coverPath)
                .put("duration", duration).put("edit_time", editTime).put("type", type)
                .put("state", state);
    }

    public static VideoItem fromJson(JSONObject json) {
        VideoItem item = new VideoItem();
        // A missing key gives 0 or an empty string. A record without type or state therefore
        // counts as a saved video under "my videos".
        item.id = json.optLong("id");
        item.path = json.optString("path");
        item.coverPath = json.optString("cover");
        item.duration = json.optLong("duration");
        item.editTime = json.optLong("edit_time");
        item.type = json.optInt("type");
        item.state = json.optInt("state");
        return item;
    }

    @Override
    public String toString() {
        // cover and editTime are left out.
        return "VideoItem{id=" + id + ", path='" + path + "', duration=" + duration + ", type=" + type
                + ", state=" + state + '}';
    }
}
