/*
 * Binds one grid cell: the thumbnail comes from the static LRU cache in VideoListFragment, or is
 * decoded from file at reduced size on a miss, and the duration text is formatted by the store.
 */
package videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ItemBinder;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.video.record.container.RecordManager;

import model.VideoItem;

class VideoItemHolder extends ItemBinder<VideoItem> {
    private ImageView thumbnail;
    private TextView durationView;

    @Override
    protected void initViews(View v) {
        thumbnail = v.findViewById(ResUtils.id("m4399_record_video_thumbnail"));
        durationView = v.findViewById(ResUtils.id("m4399_record_video_item_duration"));
    }

    @Override
    protected void bind(int position, VideoItem data) {
        // onDestroy nulls the static cache, so a bind after that builds a new one.
        if (VideoListFragment.thumbnailCache == null) {
            VideoListFragment.initThumbnailCache();
        }
        // On a miss the file is decoded with decodeOptions, whose inSampleSize of 4 gives a
        // quarter of each side (1280x720 becomes 320x180); on a hit the cache is read twice.
        Bitmap thumb = VideoListFragment.thumbnailCache.get(data.getThumbnailPath()) == null
                ? BitmapFactory.decodeFile(data.getThumbnailPath(), VideoListFragment.decodeOptions)
                : VideoListFragment.thumbnailCache.get(data.getThumbnailPath());
        // A failed decode returns null, so nothing is cached and the view keeps its current image.
        if (thumb != null) {
            // Putting a hit back in marks it as most recently used.
            VideoListFragment.thumbnailCache.put(data.getThumbnailPath(), thumb);
            thumbnail.setImageBitmap(thumb);
        }
        durationView.setText(RecordManager.getInstance().store.formatDuration(data.getDuration()));
    }
}
