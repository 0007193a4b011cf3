/*
 * Lists the store's videos (type 0) and adds a drafts button to the navigation bar that opens
 * DraftsFragment in this page's place, with a back-stack entry. The drafts button is hidden only
 * while in edit mode with videos listed, and it is enabled only while at least one stored draft
 * still exists. That state is recomputed on every adapter data change and again 800 ms after each
 * resume. Back restores the session provider's orientation and closes the page, rather than
 * leaving the key to the host.
 */
package videolist;

import android.database.DataSetObserver;
import android.view.View;

import cn.m4399.operate.ItemBinder;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.video.record.container.RecordManager;

import model.VideoItem;
import app.ui.NavigationBar;

public class MyVideosFragment extends VideoListFragment {
    @Override
    public Class<? extends ItemBinder<VideoItem>> getAdapterHolderClass() {
        return VideoItemHolder.class;
    }

    @Override
    public int getItemLayoutRes() {
        return ResUtils.layout("m4399_record_list_my_video_item");
    }

    @Override
    public int getVideoType() {
        return 0;
    }

    @Override
    public VideoItem[] loadVideos() {
        return RecordManager.getInstance().store.listVideos();
    }

    /**
     * Reads editMode and videos, so it must run after initUi. Because the drafts id is not the
     * edit button, updateEditButton only sets its clickability, colour and background, never its
     * text.
     */
    public void refreshDraftsEntry() {
        // Show draft button if:
        //  1. It's not in edit mode;
        //  2. It's in edit mode but there is no videos;
        setViewVisible(ResUtils.id("m4399_record_id_nav_tv_drafts"), !editMode || videos.size() == 0);

        boolean enableDraftsEdit = false;
        // Stops at the first draft the store still reports as existing; listed drafts whose files
        // are gone do not enable the button.
        for (VideoItem video : getVideoStore().store.listDrafts()) {
            if (getVideoStore().store.exists(video)) {
                enableDraftsEdit = true;
                break;
            }
        }
        updateEditButton(enableDraftsEdit ? 1 : 0, ResUtils.id("m4399_record_id_nav_tv_drafts"));
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.layout("m4399_record_list_my_video_fragment");
    }

    @Override
    protected void initUi() {
        super.initUi();

        new NavigationBar(rootView)
                .setTitle(ResUtils.string("m4399_record_menu_my_video"))
                .addToolButtons(ResUtils.layout("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.ToolButton(ResUtils.id("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // setEditMode toggles, so the check below hides the drafts button
                                // on entering edit mode and shows it on Cancel; with no videos,
                                // setEditMode returns early and the button stays visible.
                                setEditMode(true);
                                setViewVisible(ResUtils.id("m4399_record_id_nav_tv_drafts"), !editMode);
                            }
                        }),
                        new NavigationBar.ToolButton(ResUtils.id("m4399_record_id_nav_tv_drafts"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The drafts page replaces this one under the same tag; Back pops
                                // it, and onResume then refreshes both the list and this button.
                                startFragment(new DraftsFragment(), true);
                            }
                        }))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBack();
                    }
                });

        // refreshList and the delete dialog both call notifyDataSetChanged, so after each of them
        // the drafts button follows the new editMode and list size.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshDraftsEntry();
            }
        });

        updateEditButton(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the drafts button later.
        getVideoStore().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDraftsEntry();
            }
        }, 800);
    }

    @Override
    public boolean onBack() {
        // Undoes the portrait lock set in the base initUi before closing; returning true tells the
        // host the Back key was taken.
        setOrientation(SessionManager.getInstance().getProvider().getOrientation());
        close();
        return true;
    }
}
