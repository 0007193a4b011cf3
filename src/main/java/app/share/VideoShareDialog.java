/*
 * Shows a preview of a recorded video and lets the user share it to a game store, QQ or WeChat.
 * show3 stores the path in a static field, looks up stored video info in RecordManager's store,
 * and wraps the caller's callback so that entry is removed after a successful share. A channel tap
 * checks the network and whether the target app is installed. launchChannel then registers the
 * video if needed and, after a delay, either runs the game store flow or sends an ACTION_SEND
 * intent. The game store flow checks the game box version and a minimum duration from a fetched
 * config, then publishes through GameBoxLauncher.
 */
package app.share;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import result.Result;
import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameCenterUpdater;
import cn.m4399.operate.ItemListAdapter;
import cn.m4399.operate.LabelConfigLoader;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import model.VideoItem;
import cn.m4399.operate.video.record.container.RecordManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoShareDialog extends ContentDialog {
    /**
     * Receives SUCCESS, CANCELED or the publish result. When the dialog comes from show3, this is
     * the wrapper that also cleans up the store.
     */
    private final ResultCallback5<Void> callback;
    /**
     * Null when the store had no entry for the path. It is reassigned from the store after this
     * dialog has added one.
     */
    private VideoItem info;
    /**
     * Static, so it is shared by every instance and overwritten by each show3 call. initView and
     * launchChannel read it rather than an instance value.
     */
    private static String videoPath;
    /**
     * Set once this dialog has added a store entry. It stops the entry from being added twice and
     * makes the delayed task re-read info from the store.
     */
    private boolean pendingShare;

    VideoShareDialog(Activity activity, VideoItem info,
                     ResultCallback5<Void> callback) {
        super(activity, new BaseDialog.DialogBuilder()
                .width(ResUtils.dimen("m4399_ope_dialog_width_304"))
                .theme(ResUtils.style("m4399.Theme.Dialog.Base"))
                .layout(ResUtils.layout("m4399_record_publish_dialog")));

        this.info = info;
        this.callback = callback;
        setOwnerActivity(activity);
    }

    /**
     * Entry point. It records the path, looks up any stored info and shows a dialog whose callback
     * forwards the result first and then removes the entry if that is needed.
     */
    public static void show3(final Activity context, String vp,
                             final ResultCallback5<Void> callback) {
        videoPath = vp;
        // If has existing video info.
        final VideoItem info = getContainer().store.find(videoPath);
        // Captured now, so later changes to the store do not affect the cleanup decision.
        final boolean noExistingVideo = info == null;
        new VideoShareDialog(context, info, new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> r) {
                callback.onResult(r);
                // Remove the stored video info after success when it was new or in use.
                boolean needCleanup = noExistingVideo
                        || info.state == 1;
                // noExistingVideo is tested first, so the || short-circuits and info.state is
                // never read when info is null. The entry is removed only on success, and the
                // caller's callback has already run by then.
                if (r.isSuccess() && needCleanup) {
                    getContainer().store.remove(videoPath);
                }
            }
        }).show();
        // Reports event 65 each time the dialog is shown.
        ClickEventReporter.reportEvent(65);
    }

    private void launchChannel(final Activity activity,
                               final String editPackage,
                               final String editClass) {
        // For updating the latest info.
        if (info == null && !pendingShare) {
            // Only the first tap on a dialog without stored info adds an entry, so repeated taps
            // do not add the path again.
            pendingShare = true;
            getContainer().store.add(videoPath, 0);
        }

        // The 500 ms delay gives the newly added entry time to appear. If the store still returns
        // null after that, the share is dropped with no toast and no callback.
        getContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Pending info might be loaded asynchronously.
                if (pendingShare) {
                    info = getContainer().store.find(videoPath);
                }

                if (null == info) {
                    return;
                }

                // Only the game center package takes the store publish flow. Every other package,
                // here QQ or WeChat, gets a direct send intent to the given activity class.
                if (editPackage.equals("com.m4399.gamecenter")) {
                    openGameStore(activity);
                } else {
                    sendToApp(editPackage, editClass);
                }
            }
        }, 500);
    }

    private void sendToApp(String pkg, String cls) {
        // Success is reported before the intent is built or started, so a later failure to start
        // the activity still counts as success and triggers the store cleanup.
        callback.onResult(Result.SUCCESS);

        Uri uri = Uri.fromFile(new File(info.path));
        if (BuildInfo.sdkInt >= Build.VERSION_CODES.N) {
            final String provider = getOwnerActivity().getApplicationInfo().packageName + "."
                    + AppContext.config().authorityName + ".FileProvider";
            uri = FileProvider.getUriForFile(getOwnerActivity(), provider, new File(info.path));
        }

        Intent videoIntent = new Intent();
        videoIntent.setAction(Intent.ACTION_SEND);
        videoIntent.putExtra(Intent.EXTRA_STREAM, uri);
        videoIntent.setType("video/*");
        videoIntent.setComponent(new ComponentName(pkg, cls));
        // The intent is started from DeviceManager's current activity, not from this dialog's
        // owner activity.
        DeviceManager.getInstance().getActivity().startActivity(videoIntent);

        // Event 105 marks a QQ send and 106 any other app, which in this dialog means WeChat.
        ClickEventReporter.reportEvent(pkg.equals("com.tencent.mobileqq")
                ? 105
                : 106);
    }

    /**
     * Uses the stream's available() count as the file length. It returns 0 if the file cannot be
     * opened.
     */
    private long fileSize(String path) {
        long nSize = 0;
        try {
            FileInputStream fis = new FileInputStream(path);
            nSize = fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nSize;
    }

    /**
     * Caches the host app's icon under external files/op_video, named from the game key plus
     * "icon.jpg". An existing file is returned at once. Otherwise the icon of the top running
     * task's package is loaded and written there. Any exception is printed, and the path is still
     * returned whether or not the file was written.
     */
    private String saveThumbnail() {
        Context context = AppContext.context();
        String savePath = context.getExternalFilesDir(null).getAbsolutePath();
        savePath = FileUtils.join(savePath, "op_video");
        String fName = DeviceManager.getInstance().getInitState().gameInfo.key;
        savePath = FileUtils.join(savePath, fName + "icon.jpg");
        if (FileUtils.exists(savePath)) {
            return savePath;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(1);
            String currentRunningPackageName = runningTaskInfoList.get(0).topActivity.getPackageName();

            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(currentRunningPackageName, 0);
            Drawable applicationIcon = applicationInfo.loadIcon(packageManager);
            // The cast only works for bitmap-backed icons. Any other drawable type throws
            // ClassCastException, which the surrounding catch absorbs.
            Bitmap iconBitmap = ((BitmapDrawable) applicationIcon).getBitmap();

            File savePicture = new File(savePath);
            FileOutputStream stream = new FileOutputStream(savePicture);
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return savePath;
    }

    private static RecordManager getContainer() {
        return RecordManager.getInstance();
    }

    private void openGameStore(final Activity activity) {
        // The version check compares each dotted component by number.
        final String gameboxVersionName = AppUtils.loadGameBoxVersionName();
        // An empty version name counts as unavailable. Otherwise the installed game box must be at
        // least 6.7.0; for example, 6.10.0 passes because components are compared as numbers.
        boolean available = !gameboxVersionName.isEmpty()
                && ActionRouter.compareVersion(gameboxVersionName, "6.7.0") >= 0;
        if (available) {
            LabelConfigLoader.fetchLabelConfig(new ResultCallback5<LabelConfigLoader.LabelConfig>() {
                @Override
                public void onResult(Result<LabelConfigLoader.LabelConfig> result) {
                    // A failed config fetch ends the flow silently, with no toast and no callback.
                    if (!result.isSuccess()) {
                        return;
                    }
                    // With no info yet, it goes back through launchChannel, which adds the entry
                    // if needed and reads it again after the delay.
                    if (info == null) {
                        launchChannel(activity, "com.m4399.gamecenter", "");
                        return;
                    }
                    // Converts milliseconds to whole seconds with Math.round; for example 4500 ms
                    // gives 4.5, which rounds to 5.
                    int seconds = Math.round(info.duration / 1000.0f);
                    // Videos shorter than the configured videoShareTime are refused with the
                    // server's tip text. A store entry that this dialog added is then updated with
                    // false.
                    if (seconds < result.data().videoShareTime) {
                        UiHelper.showToastText(result.data().videoShareTips);
                        if (pendingShare) {
                            getContainer().store.update(info, false);
                        }
                    } else {
                        shareVideo(activity, "com.m4399.gamecenter", Math.round(info.duration / 1000.0f));
                    }
                }
            });
        } else {
            // If the game box is missing or too old, the game box is launched with the publish
            // source instead of sharing.
            new GameBoxLauncher().setSource(ResUtils.string("m4399_ope_game_box_from_publish"))
                    .launch(activity);
        }
    }

    /**
     * Builds the three channel cells with one column per item, so they sit in a single row. Clicks
     * are dispatched by comparing the item title with the same resolved strings used to build the
     * items.
     */
    private void setupChannels(final Activity activity, GridView gridView) {
        final String GAME_STORE = ResUtils.getString(ResUtils.string("m4399_ope_share_game_store"));
        final String QQ = ResUtils.getString(ResUtils.string("m4399_ope_share_qq"));
        final String WECHAT = ResUtils.getString(ResUtils.string("m4399_record_publish_wechat"));

        List<ShareItemHolder.ShareItem> items = new ArrayList<>();
        items.add(new ShareItemHolder.ShareItem(GAME_STORE, ResUtils.drawable("m4399_ope_share_gamebox_icon")));
        items.add(new ShareItemHolder.ShareItem(QQ, ResUtils.drawable("m4399_ope_share_qq_icon")));
        items.add(new ShareItemHolder.ShareItem(WECHAT, ResUtils.drawable("m4399_ope_share_weixin")));
        gridView.setNumColumns(items.size());
        ItemListAdapter adapter = new ItemListAdapter(gridView, items, ShareItemHolder.class,
                ResUtils.layout("m4399_ope_share_channel_item"));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int msg;
                // network is not available
                if (!SystemChecks.isNetworkAvailable()) {
                    msg = ResUtils.string("m4399_network_error_no_connection");
                    UiHelper.showToast(msg);
                    return;
                }
                ShareItemHolder.ShareItem item = (ShareItemHolder.ShareItem) parent.getAdapter().getItem(position);
                if (item.title.equals(GAME_STORE)) {
                    // If the game center is not installed, the latest version is downloaded
                    // instead. That branch returns without a toast.
                    if (SystemChecks.isGameCenterInstalled()) {
                        openGameStore(activity);
                    } else {
                        new GameCenterUpdater().downloadLatest(activity, false, ResUtils.string("m4399_ope_game_box_from_publish"));
                    }
                    return;
                } else if (item.title.equals(QQ)) {
                    if (SystemChecks.isQqInstalled()) {
                        // Each chat app is targeted through a fixed activity class, which is
                        // passed to sendToApp as the component.
                        launchChannel(activity, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                        return;
                    }
                    msg = ResUtils.string("m4399_ope_share_install_qq_worn");
                } else if (item.title.equals(WECHAT)) {
                    if (SystemChecks.isWeChatInstalled()) {
                        launchChannel(activity, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                        return;
                    }
                    msg = ResUtils.string("m4399_ope_share_install_wechat_worn");
                } else {
                    // An unknown title returns without a toast, so msg is always set before the
                    // toast below.
                    return;
                }
                UiHelper.showToast(msg);
            }
        });
    }

    private void shareVideo(final Activity activity, final String editPackage, int duration) {
        String thumbnailPath = saveThumbnail();
        String videoPath = info.path;
        String postPic = info.coverPath;

        // On Android R and later, the game box must be at least 6.8.0. Content URIs are built for
        // the video, thumbnail and cover, read access is granted to the target package, and the
        // URI strings replace the raw paths. An older game box is just launched, and nothing is
        // published or reported.
        if (BuildInfo.sdkInt >= Build.VERSION_CODES.R) {
            String boxVersion = AppUtils.loadGameBoxVersionName();
            boolean availableV = !boxVersion.isEmpty() && ActionRouter.compareVersion(boxVersion, "6.8.0") >= 0;
            if (availableV) {
                String provider = activity.getApplicationInfo().packageName + "."
                        + AppContext.config().authorityName + ".FileProvider";
                Uri uVideoPath = FileProvider.getUriForFile(activity, provider, new File(videoPath));
                Uri uThumbnailPath = FileProvider.getUriForFile(activity, provider, new File(thumbnailPath));
                Uri uPostPicture = FileProvider.getUriForFile(activity, provider, new File(postPic));

                activity.grantUriPermission(editPackage, uVideoPath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.grantUriPermission(editPackage, uThumbnailPath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.grantUriPermission(editPackage, uPostPicture, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                thumbnailPath = String.valueOf(uThumbnailPath);
                videoPath = String.valueOf(uVideoPath);
                postPic = String.valueOf(uPostPicture);
            } else {
                new GameBoxLauncher().setSource(ResUtils.string("m4399_ope_game_box_from_publish"))
                        .launch(activity);
                return;
            }
        }

        // The file size is always read from the raw file path, even when the URIs above replaced
        // the path strings.
        GameBoxLauncher boxLauncher = new GameBoxLauncher()
                .setSource(ResUtils.string("m4399_ope_game_box_from_publish"))
                .setVideo(thumbnailPath, videoPath, postPic, fileSize(info.path), duration);
        // The publish result goes to callback, and event 104 is reported right after the publish
        // is started.
        boxLauncher.publish(activity, callback);

        ClickEventReporter.reportEvent(104);
    }

    @Override
    protected void initView() {
        setOnClick(ResUtils.id("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports CANCELED before dismissing, so show3's wrapper skips the store
                // cleanup.
                callback.onResult(Result.CANCELED);
                dismiss();
            }
        });
        GridView gridView = (GridView) findViewById(ResUtils.id("m4399_ope_share_gv_channel"));
        ImageView picView = (ImageView) findViewById(ResUtils.id("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable drawable = null;
        // With no stored info, the preview is the frame closest to 500 microseconds into the file
        // at the static videoPath. With stored info, the preview is decoded from the saved cover
        // path instead.
        if (info == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                Bitmap bitmap = retriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // release is declared to throw IOException, so it needs its own handler inside
                    // finally.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), info.coverPath);
        }
        // drawable stays null if frame extraction failed. The view then gets no image, and the
        // corner radius is applied only to a real drawable.
        if (null != drawable) {
            drawable.setCornerRadius(ResUtils.dip2px(12));
        }
        picView.setImageDrawable(drawable);

        setupChannels(getOwnerActivity(), gridView);
    }
}
