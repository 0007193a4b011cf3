/*
 * Base page for a grid of recorded items; subclasses supply the items, layouts, holder class and a
 * type value. videos and checkStates are parallel lists indexed by grid position, and the static
 * selectedCount tracks how many flags are true. Every path that removes or inserts items
 * (refreshList, the delete dialog, addPlaceholderIfNeeded) changes both lists together to keep
 * that pairing. initUi loads the list and wires the adapter, item clicks, delete and select-all;
 * setEditMode toggles the check indicators; onResume refreshes against the store 800 ms later,
 * except on the first resume.
 */
package videolist;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ItemBinder;
import cn.m4399.operate.ItemListAdapter;
import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.VideoNavigator;
import cn.m4399.operate.video.record.container.RecordManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.BaseFragment;
import model.VideoItem;
import app.ui.BaseDialog;
import ui.MessageDialog;

abstract class VideoListFragment extends BaseFragment {
    /**
     * Package-visible so subclasses can read its size; reloadSelection replaces it before the
     * adapter is built in initUi.
     */
    List<VideoItem> videos = new ArrayList<>();
    /**
     * One flag per entry in videos at the same index; getView appends a false flag when asked for
     * the position one past its end.
     */
    private List<Boolean> checkStates = new ArrayList<>();
    /**
     * setEditMode derives this from the indicators' visibility instead of taking it as an
     * argument; getView uses it for cells built later.
     */
    boolean editMode;
    private TextView deleteButton;
    private CheckBox selectAllBox;
    private GridView gridView;
    /**
     * Static, so it is shared by every instance of both subclasses; reloadSelection and the delete
     * dialog reset it to 0.
     */
    private static int selectedCount;
    ItemListAdapter<VideoItem> adapter;
    /**
     * Static count of existing items from loadVideos, written only by addPlaceholderIfNeeded and
     * read by DraftItemHolder for dividers.
     */
    static int totalCount;

    /**
     * Static and shared with VideoItemHolder; created by initThumbnailCache and nulled in
     * onDestroy.
     */
    static LruCache<String, Bitmap> thumbnailCache;
    static BitmapFactory.Options decodeOptions;

    /**
     * Set in initUi so that the resume right after loading does not refresh again.
     */
    private boolean skipResume;

    /**
     * With 2 selected, the button shows the formatted count on a green ripple with white text; at
     * 0 it shows the plain label on grey. The select-all box is then checked only when every
     * listed item is selected, and unchecked on a partial or empty selection. setChecked does not
     * fire the box's OnClickListener, so this never re-runs select-all.
     */
    private void updateDeleteButton() {
        if (selectedCount > 0) {
            deleteButton.setText(ResUtils.format(ResUtils.string("m4399_record_video_delete_count"), selectedCount));
            deleteButton.setBackgroundResource(ResUtils.drawable("m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(ResUtils.string("m4399_record_video_delete"));
            deleteButton.setBackgroundResource(ResUtils.drawable("m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }

        if (selectedCount > 0 && selectedCount == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (selectedCount > 0 && selectedCount != videos.size() && selectAllBox.isChecked()
                || selectedCount <= 0) {
            selectAllBox.setChecked(false);
        }
    }

    public abstract VideoItem[] loadVideos();

    public abstract int getItemLayoutRes();

    public abstract Class<? extends ItemBinder<VideoItem>> getAdapterHolderClass();

    public abstract int getVideoType();

    protected abstract int getLayoutRes();

    @Override
    protected int getLayoutId() {
        return getLayoutRes();
    }

    /** True when the page took the Back key; a page on top of another goes back to it otherwise. */
    public boolean onBack() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return onBack();
    }

    /**
     * Shows the page in this one's place, under the same tag, so the host takes it as its page;
     * with addToBackStack, Back returns here.
     */
    void startFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(getId(), fragment, getTag());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Shortcut to the RecordManager singleton, whose store is queried for existence, type and
     * deletion.
     */
    RecordManager getVideoStore() {
        return RecordManager.getInstance();
    }

    static void initThumbnailCache() {
        // maxMemory is in bytes, so dividing by 1024 gives KB; sizeOf also reports KB, so the
        // units match.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // A 256 MB heap gives 262144 KB and a 65536 KB cap; a 480x270 ARGB bitmap has 1920-byte
        // rows, so 1920*270/1024 = 506 KB of that cap.
        thumbnailCache = new LruCache<String, Bitmap>(maxMemory / 4) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Rebuilds the list from loadVideos, skipping items the store no longer has, with every flag
     * false and the count zeroed. It also replaces the thumbnail cache, dropping bitmaps cached by
     * an earlier instance, recreates the decode options and leaves edit mode.
     */
    private void reloadSelection() {
        videos = new ArrayList<>();
        checkStates = new ArrayList<>();
        selectedCount = 0;

        for (VideoItem video : loadVideos()) {
            // Skip videos that no longer exist
            if (!getVideoStore().store.exists(video)) {
                continue;
            }
            videos.add(video);
            checkStates.add(false);
        }
        initThumbnailCache();

        decodeOptions = new BitmapFactory.Options();
        // 1/4 of the original image is enough
        decodeOptions.inSampleSize = 4;
        editMode = false;
    }

    /**
     * Walks both lists in step against the store, then updates the empty view, the edit bar, the
     * edit button and the placeholder, and notifies the adapter last so the grid sees the final
     * lists.
     */
    private void refreshList() {
        // Mark not existed video, and take it off if hits
        int j = -1;
        Iterator<Boolean> i = checkStates.iterator();
        Iterator<VideoItem> k = videos.iterator();
        while (i.hasNext() && k.hasNext()) {
            boolean checked = i.next();
            final VideoItem video = k.next();

            // Delete the non-existed items
            if (!getVideoStore().store.exists(video)) {
                // The count is decremented before the flag is removed, so it stays equal to the
                // number of true flags.
                if (checked) {
                    selectedCount--;
                }

                i.remove();
                getVideoStore().store.delete(video, true);
                k.remove();
                continue;
            }

            // Some videos may be updated with different type.
            if (getVideoStore().store.find(video.getId())
                    .getType() != getVideoType()) {
                // Only the last mismatched index is kept, so at most one changed-type item is
                // removed per refresh.
                j = videos.indexOf(video);
            }
        }
        // Take it out, the iterator can't take effect
        if (j != -1) {
            // Removing by index after the loop avoids touching videos while its iterator is live;
            // its check state goes with it.
            videos.remove(j);
            // remove(int) returns the removed Boolean, so the count drops only when that item was
            // checked; the size guard skips the flag if the lists have drifted apart.
            if (j < checkStates.size() && checkStates.remove(j)) {
                selectedCount--;
            }
        }

        if (videos.size() == 0) {
            // Cancel edit mode to prevent editing any more
            setViewVisible(ResUtils.id("m4399_record_video_rl_edit"), false);
        } else {
            // To correct the incorrect select state
            updateDeleteButton();
        }

        // Show the empty info in case there is no videos
        setViewVisible(ResUtils.id("m4399_record_video_empty_content"), videos.size() == 0);

        // An empty list disables the edit button; addPlaceholderIfNeeded may then insert one
        // missing store item at the front.
        updateEditButton(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));
        addPlaceholderIfNeeded();

        // Refresh adapter
        adapter.notifyDataSetChanged();
    }

    /**
     * Reserves a 48 dp bottom margin while in edit mode and none otherwise, keeping the left, top
     * and right margins as they are.
     */
    private void updateGridMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView
                .getLayoutParams();
        int botMargin = ResUtils.dpToPx(editMode ? 48 : 0);
        layoutParams
                .setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
                        botMargin);
        gridView.setLayoutParams(layoutParams);
    }

    /**
     * Nothing changes until the positive button is pressed; Cancel only dismisses the dialog.
     */
    private void showDeleteConfirm(final ItemListAdapter<VideoItem> adapter) {
        new MessageDialog(getActivity(), new BaseDialog.DialogBuilder()
                .setTitle(ResUtils.string("m4399_record_video_is_delete_title"))
                .setNegativeButton(
                        ResUtils.string("m4399_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .setPositiveButton(
                        ResUtils.string("m4399_record_video_delete"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes each checked item from both lists through their
                                // iterators in step and asks the store to delete it, so no index
                                // shifts out of alignment.
                                Iterator<Boolean> i = checkStates.iterator();
                                Iterator<VideoItem> k = videos.iterator();
                                while (i.hasNext() && k.hasNext()) {
                                    boolean checked = i.next();
                                    VideoItem video = k.next();
                                    if (checked) {
                                        i.remove();
                                        // mark deletion
                                        getVideoStore().store.delete(video, true);
                                        k.remove();
                                    }
                                }
                                selectedCount = 0;

                                // Reset the edit button
                                setEditMode(false);
                                updateEditButton(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));
                                addPlaceholderIfNeeded();

                                // Show the empty info in case there is no videos
                                setViewVisible(ResUtils.id("m4399_record_video_empty_content"), videos.size() == 0);

                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        }
                ),
                ResUtils.string("m4399_record_video_is_delete_content"))
                .show();
    }

    /**
     * Recounts existing items into the static totalCount; if the store holds more than the list,
     * the store's first existing item not yet listed is put at the front. Only one item is added
     * per call, with an unchecked state added at the front of checkStates.
     */
    void addPlaceholderIfNeeded() {
        // loadVideos is read twice; the first pass only counts items the store still reports as
        // existing.
        totalCount = 0;
        for (VideoItem video : loadVideos()) {
            if (!getVideoStore().store.exists(video)) {
                continue;
            }

            totalCount++;
        }
        // If the store has 5 existing items and the list has 4, the first missing one goes to
        // index 0 with a false flag; a larger gap needs several calls.
        if (totalCount > videos.size()) {
            for (VideoItem video : loadVideos()) {
                if (getVideoStore().store.exists(video) && !videos.contains(video)) {
                    videos.add(0, video);
                    checkStates.add(0, false);
                    break;
                }
            }
        }
    }

    @Override
    protected void initUi() {
        // MyVideosFragment.onBack restores the provider's orientation when the page closes.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ImmersiveHelper.resetActivity(getActivity());
        // Skip the refresh on the first resume
        skipResume = true;

        // Must run before the adapter is built, since the adapter is given videos and the cells
        // read checkStates.
        reloadSelection();

        gridView = (GridView) findView(ResUtils.id("m4399_record_video_grid_videos"));

        adapter = new ItemListAdapter<VideoItem>(gridView, videos, getAdapterHolderClass(),
                getItemLayoutRes()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);

                // Toggle indicator according to edit mode
                final CheckBox indicator = v.findViewById(ResUtils.id("m4399_record_video_indicator"));
                indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // Cleared before setChecked, so restoring a recycled cell's state does not fire
                // the listener of the position it last showed and change the count.
                indicator.setOnCheckedChangeListener(null);
                // Adapter won't set checkbox items properly, restore indicator state by hand
                if (position == checkStates.size()) {
                    checkStates.add(false);
                }
                indicator.setChecked(checkStates.get(position));
                indicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // position is captured per bind, so a recycled cell's new listener writes
                        // its own index; each toggle moves the count by one and restyles the
                        // buttons.
                        checkStates.set(position, isChecked);
                        if (isChecked) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        updateDeleteButton();
                    }
                });
                return v;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // In edit mode a tap flips the checkbox, which fires its listener and updates the
                // count.
                if (editMode) {
                    CheckBox checkBox = v.findViewById(ResUtils.id("m4399_record_video_indicator"));
                    checkBox.setChecked(!checkBox.isChecked());
                } else if (SystemChecks.isAlive(getActivity())) {
                    long time = SystemClock.elapsedRealtime();
                    // lastClickTime is updated on every tap, so taps at 0, 0.6 and 1.2 s open only
                    // the first; a steady pace faster than one second never opens again.
                    if (time - lastClickTime > 1000) {
                        VideoNavigator.open(getActivity(), videos.get(position).getId(),
                                getVideoStore().store.getConfig());
                    }
                    lastClickTime = time;
                }
            }
        });

        deleteButton = (TextView) findView(ResUtils.id("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while nothing is selected, so the dialog never opens for an empty
                // selection.
                if (selectedCount > 0) {
                    showDeleteConfirm(adapter);
                }
            }
        });

        selectAllBox = (CheckBox) findView(ResUtils.id("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            CheckBox checkBox;
            boolean checked;

            @Override
            public void onClick(View v) {
                checked = selectAllBox.isChecked();

                // Batch-select the visible grids
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    View grid = gridView.getChildAt(i);
                    checkBox = grid.findViewById(ResUtils.id("m4399_record_video_indicator"));
                    checkBox.setChecked(checked);
                }

                if (checked) {
                    selectedCount = checkStates.size();
                } else {
                    selectedCount = 0;
                }
                updateDeleteButton();

                // Select all the items, including the not-visible ones
                for (int i = 0; i < checkStates.size(); i++) {
                    checkStates.set(i, checked);
                }
            }
        });

        // Show the empty info in case there is no videos
        setViewVisible(ResUtils.id("m4399_record_video_empty_content"), videos.size() == 0);
    }

    /**
     * The leave argument only gates two cases: with an empty list, true is a no-op, and with true,
     * entering edit mode unchecks the visible cells. editMode becomes true only if a grid cell has
     * an indicator and it is GONE, so each call flips the shown state; an empty grid yields false.
     */
    void setEditMode(boolean leave) {
        if (videos.size() <= 0 && leave) {
            return;
        }

        editMode = gridView.findViewById(ResUtils.id("m4399_record_video_indicator")) != null &&
                gridView.findViewById(ResUtils.id("m4399_record_video_indicator")).getVisibility() == View.GONE;
        setViewText(ResUtils.id("m4399_record_id_nav_tv_edit"), ResUtils
                .toText(ResUtils.string(editMode ? "m4399_action_cancel" : "m4399_record_video_edit")));
        // Only visible cells are updated; cells built later take their visibility from editMode in
        // getView.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            CheckBox indicator = gridView.getChildAt(i)
                    .findViewById(ResUtils.id("m4399_record_video_indicator"));
            // Set correct indicate mode
            indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // Reset the check state
            if (editMode && leave) {
                // Unchecking fires each cell's listener, so selectedCount falls by one for each
                // cell that was checked.
                indicator.setChecked(false);
            }
        }

        setViewVisible(ResUtils.id("m4399_record_video_rl_edit"), editMode);
        // Delete edit info bar when there is no videos
        if (videos.size() == 0) {
            setViewVisible(ResUtils.id("m4399_record_video_rl_edit"), false);
        }
        updateGridMargin();

        updateDeleteButton();
    }

    /**
     * A size of 0 makes the button unclickable and grey with no background; any other size enables
     * it with a ripple border. Only the edit id goes on to set its text, which reads Cancel only
     * when enabled and in edit mode.
     */
    void updateEditButton(int size, int editId) {
        TextView editButton = (TextView) findView(editId);
        boolean showDisable = size == 0;
        editButton.setClickable(!showDisable);
        editButton.setTextColor(ResUtils.getColor(ResUtils.color(showDisable ?
                "m4399_ope_color_bbbbbb" : "m4399_ope_color_333333")));
        if (!showDisable) {
            editButton.setBackground(ResUtils.getDrawable(ResUtils.drawable(
                    "m4399_ope_support_ripple_border_radius_grey")));
        } else {
            editButton.setBackground(null);
        }

        // Only the edit button needs to adjust to two modes
        if (editId != ResUtils.id("m4399_record_id_nav_tv_edit")) {
            return;
        }
        int edit_text = ResUtils.string(showDisable || !editMode ?
                "m4399_record_video_edit" : "m4399_action_cancel");
        editButton.setText(ResUtils.toText(edit_text));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the videos later.
        if (!skipResume) {
            getVideoStore().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            }, 800);
        }
        skipResume = false;
    }

    @Override
    public void onDestroy() {
        // The cache is static, so destroying one page empties it for any other page still showing;
        // the next bind or reloadSelection creates a new one.
        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }
        super.onDestroy();
    }
}
