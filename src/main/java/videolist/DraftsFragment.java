/*
 * Lists the store's drafts in a grid, reusing the list, selection and delete behaviour of
 * VideoListFragment, and supplies only the draft layouts, holder, type value and data source. Its
 * holder adds an edit time and hides the divider on the last row, measured against the static
 * totalCount that addPlaceholderIfNeeded recomputes. initUi adds a navigation bar whose edit
 * button toggles edit mode and whose return button calls goBack.
 */
package videolist;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ItemBinder;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.video.record.container.RecordManager;

import model.VideoItem;
import app.ui.NavigationBar;

public class DraftsFragment extends VideoListFragment {
    /**
     * Draft cell: initViews calls super first, so the thumbnail and duration views are found
     * before the extra edit-time and divider views.
     */
    private static class DraftItemHolder extends VideoItemHolder {
        TextView editTimeView;
        View divider;

        @Override
        protected void initViews(View view) {
            super.initViews(view);
            editTimeView = view.findViewById(ResUtils.id("m4399_record_drafts_item_edit_time"));
            divider = view.findViewById(ResUtils.id("m4399_id_divider"));
        }

        @Override
        protected void bind(int position, VideoItem item) {
            super.bind(position, item);
            editTimeView.setText(StringUtils.formatTime(item.getEditTime(), "yyyy-MM-dd HH:mm:ss"));
            // totalCount is static and counts existing store items, not adapter rows; with 3
            // existing drafts only position 2 hides its divider.
            divider.setVisibility(position == totalCount - 1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public Class<? extends ItemBinder<VideoItem>> getAdapterHolderClass() {
        return DraftItemHolder.class;
    }

    @Override
    public int getItemLayoutRes() {
        return ResUtils.layout("m4399_record_list_drafts_item");
    }

    @Override
    public int getVideoType() {
        // refreshList compares this with the stored item's getType(), so a draft whose type
        // becomes anything but 1 is taken off this list.
        return 1;
    }

    @Override
    public VideoItem[] loadVideos() {
        return RecordManager.getInstance().store.listDrafts();
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.layout("m4399_record_list_drafts_fragment");
    }

    @Override
    protected void initUi() {
        // super.initUi has already loaded videos, which the updateEditButton call below reads.
        super.initUi();

        new NavigationBar(rootView)
                .setTitle(ResUtils.string("m4399_record_my_video_drafts"))
                .addToolButtons(ResUtils.layout("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.ToolButton(ResUtils.id("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setEditMode(true);
                            }
                        }))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });

        // With no existing drafts, a size of 0 leaves the edit button unclickable and grey;
        // addPlaceholderIfNeeded then sets totalCount for the dividers.
        updateEditButton(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));
        addPlaceholderIfNeeded();
    }
}
