/*
 * Drives the upgrade dialog through three steps. CheckStep re-queries the server, then
 * DownloadStep or InstallStep takes over depending on whether the target file is already complete
 * on disk. Each step's display rewrites the shared title, state text, progress container and the
 * single positive button, whose listener is swapped as the flow moves on. Download and install
 * progress arrive through downloadCallback and installCallback, which are handed to
 * UpgradeController. A forced upgrade has no "next time" button and needs two back presses within
 * two seconds, which exit the app.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.BaseModel;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ImageAnimator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ProgressCallback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UpdateStats;
import app.ui.BaseDialog;
import ui.MessageDialog;
import cn.m4399.operate.provider.DeviceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialog extends BaseDialog {
    /**
     * Static, so once any InstallStep has been built, every dialog instance rewrites the state
     * text with the downloaded size whenever its window focus changes.
     */
    private static boolean sizeDisplayed;
    private UpgradeModel upgradeModel;
    /**
     * Shared by the download and install failure paths; only download failures increment it.
     */
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Time of the last back press on a forced dialog; the next press is compared against it to
     * detect a double press within 2000 ms.
     */
    private long lastBackPressTime = 0L;

    /**
     * 下载 APK 的点击监听器
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If mobile network, should ask for traffic.
            if (BuildInfo.isMobileNetwork()) {
                MessageDialog dialog;
                // Cancel only closes the warning; continue runs the same startDownload as the
                // non-mobile path.
                dialog = new MessageDialog(getOwnerActivity(), new DialogBuilder()
                        .title(ResUtils.getStringId("m4399_ope_warning"))
                        .negativeAction(ResUtils.getStringId("m4399_action_cancel"),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .positiveAction(ResUtils.getStringId("m4399_action_goon"),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startDownload();
                                    }
                                }), ResUtils.getStringId("m4399_ope_upd_traffic_tip"));
                dialog.show();
            } else {
                startDownload();
            }
        }
    };

    private void setPositiveAction(int actionTextId, View.OnClickListener listener) {
        // Enabled state and text are both reset so the button reads correctly whatever an earlier
        // step did to it, and the new listener replaces the previous one.
        TextView positive = (TextView) findViewById(ResUtils.getViewId("m4399_id_tv_positive"));
        positive.setEnabled(true);
        positive.setText(actionTextId);
        positive.setOnClickListener(listener);
    }

    /**
     * 下载状态监听器
     */
    private final ProgressCallback<Void> downloadCallback = new ProgressCallback<Void>() {
        // Built from the first progress report; later reports only update its byte count, and a
        // retried download reuses the same instance.
        private SpeedProgress progress;

        @Override
        public void onProgress(long... patches) {
            if (progress == null) {
                // patches[0] is the bytes done so far and patches[1] the total; seeding lastBytes
                // and currentBytes with the same value makes the first speed reading zero.
                progress = new SpeedProgress(patches[0], patches[1]);
                progress.startRefresh();
            }
            progress.setCurrentBytes(patches[0]);
        }

        @Override
        public void onStart() {
            // Hides the info block while bytes arrive; the display method of each step shows it
            // again.
            setViewVisible(ResUtils.getViewId("m4399_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onResult(int code, String message, Void patches) {
            // Codes 0 and -1 both move to InstallStep with autoInstall set, which starts the merge
            // one second later.
            if (code == 0 || code == -1) {
                runStep(new InstallStep(true));
            } else {
                setProgressVisible(false);
                UiHelper.showToastText(message);

                // canRetry is checked before increment and allows counts 0 through 5, so the first
                // six failures each re-arm the real download listener; from the seventh on, the
                // button only shows a toast.
                if (retryCounter.canRetry()) {
                    retryCounter.increment();
                    setPositiveAction(ResUtils.getStringId("m4399_action_retry"),
                            downloadClickListener);
                } else {
                    setPositiveAction(ResUtils.getStringId("m4399_action_retry"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 已超过重试 5 次
                                    UiHelper.showToast(ResUtils.getStringId(
                                            "m4399_ope_upd_retry_exceed"));
                                }
                            });

                }
            }
        }
    };

    /**
     * 安装点击监听器
     */
    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs the merge again with the same installCallback, used when a failure or stage 5
            // re-arms the button.
            UpgradeController.mergePatch(upgradeModel, installCallback);
        }
    };

    /**
     * 安装状态监听器
     */
    private final ProgressCallback<Void> installCallback = new ProgressCallback<Void>() {
        @Override
        public void onStart() {
            setTextValue(ResUtils.getViewId("m4399_ope_upd_tv_state"),
                    ResUtils.getText(ResUtils.getStringId("m4399_ope_upd_install_state_preparing")));
        }

        @Override
        public void onProgress(long... patches) {
            // patches[0] carries a stage number: 4 shows the merge state text, 5 hides the
            // spinner, clears the state and offers "install now", and other values change nothing.
            if (patches[0] == 4L) {
                setTextValue(ResUtils.getViewId("m4399_ope_upd_tv_state"),
                        ResUtils.getText(ResUtils.getStringId("m4399_ope_upd_state_merge")));
            } else if (patches[0] == 5L) {
                setProgressVisible(false);
                setTextById(ResUtils.getViewId("m4399_ope_upd_tv_state"), "");
                setPositiveAction(ResUtils.getStringId("m4399_ope_upd_install_now"),
                        installClickListener);
            }
        }

        @Override
        public void onResult(int code, String message, Void data) {
            // Code 0 leaves the UI as it is; on failure, the install button is re-armed only while
            // RetryCounter allows it, and because this callback never increments the counter, that
            // depends on how many download retries were used.
            if (code != 0) {
                UiHelper.showToastText(message);
                if (retryCounter.canRetry()) {
                    setProgressVisible(false);
                    setPositiveAction(ResUtils.getStringId("m4399_ope_upd_install_now"),
                            installClickListener);
                }
            }
        }
    };

    public UpgradeDialog(Activity activity, UpgradeModel upgradeModel) {
        // cancelable is the inverse of isForce, so a forced dialog ignores the default cancel
        // handling, and onBackPressed supplies its own exit path.
        super(activity, new BaseDialog.DialogBuilder()
                .cancelable(!upgradeModel.isForce())
                .width(ResUtils.getDimen("m4399_dialog_width_medium"))
                .layout(ResUtils.getLayoutId("m4399_ope_upgrade_dialog_native")));
        // Stored so the traffic warning and the game box launcher can use getOwnerActivity.
        setOwnerActivity(activity);
        this.upgradeModel = upgradeModel;
    }

    @Override
    public void onBackPressed() {
        // Double-click to exit.
        if (upgradeModel.isForce()) {
            // Example: presses at t and t+1500 ms exit the app, while presses at t and t+2500 ms
            // only show the hint again and restart the two-second window.
            long time = System.currentTimeMillis();
            if (time - lastBackPressTime < 2000) {
                dismiss();
                // The dialog is dismissed first, then the app is exited through the activity held
                // by DeviceManager, so a forced upgrade cannot be skipped by backing out.
                AppUtils.exitApp(DeviceManager.getInstance().getActivity());
            } else {
                UiHelper.showToast(
                        ResUtils.getStringId("m4399_ope_upd_force_hint"));
                lastBackPressTime = time;
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView cpbImg = (ImageView) findViewById(ResUtils.getViewId("m4399_id_iv_cpb"));
        // The spinner animation is restarted on a focus change only if the spinner is currently
        // visible.
        if (cpbImg != null && cpbImg.getVisibility() == View.VISIBLE) {
            ImageAnimator.start(cpbImg);
        }

        // Rebuilds the downloaded-size line from the file on disk, overwriting whatever state text
        // the current step showed.
        if (sizeDisplayed) {
            // Display downloaded size
            int fgColor = ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary"));
            // Bytes to megabytes: for example, 15728640 / 1024 / 1024 = 15.0, shown as 15.0M.
            float size = (float) upgradeModel.getDownloadedSize() / 1024 / 1024;
            CharSequence spannedText = StringUtils.applySpans(
                    ResUtils.getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<Object, CharacterStyle[]>(format("%.1fM", size),
                            new CharacterStyle[]{ new ForegroundColorSpan(fgColor) }),
                    new Pair<Object, CharacterStyle[]>(
                            ResUtils.getText(ResUtils.getStringId("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{ new ForegroundColorSpan(fgColor) }));
            setTextById(ResUtils.getViewId("m4399_ope_upd_tv_state"), spannedText);
        }
    }

    @Override
    protected void initViews() {
        // Outside touches never cancel, even for optional upgrades, so only back or the "next
        // time" button closes it.
        setCanceledOnTouchOutside(false);

        // The positive button stub is always inflated; the negative button and its divider exist
        // only for optional upgrades, so code touching m4399_id_tv_negative must check isForce
        // first.
        inflateStub(ResUtils.getViewId("m4399_id_stub_positive_container"));
        if (!upgradeModel.isForce()) {
            inflateStub(ResUtils.getViewId("m4399_id_stub_negative_container"));
            inflateStub(ResUtils.getViewId("m4399_id_stub_vertical_divider"));
            TextView negative = (TextView) findViewById(
                    ResUtils.getViewId("m4399_id_tv_negative"));
            negative.setText(ResUtils.getStringId("m4399_ope_upd_action_next_time"));
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            // A forced dialog has a single button, so it gets the single-button background.
            findViewById(ResUtils.getViewId("m4399_id_tv_positive"))
                    .setBackgroundResource(
                            ResUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    @Override
    protected void bindContent() {
        View boxContainer = findViewById(ResUtils.getViewId("m4399_ope_id_ll_box_upgrade"));
        // The game box entry is shown only when the config asked for it; a click reports two
        // events and launches the game box with the trace string.
        boxContainer.setVisibility(upgradeModel.isGameBoxButtonVisible() ? View.VISIBLE : View.GONE);
        boxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateStats.reportAction(1);
                ClickEventReporter.reportEvent(68);

                new GameBoxLauncher()
                        .withTrace(
                                ResUtils.getStringId("m4399_ope_upd_check_external_update_trace"))
                        .prepare().launch(getOwnerActivity());
            }
        });

        TextView message = (TextView) findViewById(ResUtils.getViewId("m4399_ope_upd_tv_message"));
        // CRLF in the upgrade text becomes <br/> before HTML parsing, because HTML rendering
        // treats raw line breaks as spaces.
        message.setText(Html.fromHtml(upgradeModel.getMessage().replaceAll("\r\n", "<br/>")));
        TextView time = (TextView) findViewById(ResUtils.getViewId("m4399_ope_upd_tv_time"));
        // dateline is already in milliseconds, since parse multiplied the server's seconds by
        // 1000; it is formatted as yyyy-MM-dd in the default locale.
        String timeText = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(upgradeModel.getDateline()));
        time.setText(ResUtils.formatString(ResUtils.getStringId("m4399_ope_upd_time"), timeText));

        // Run update flow.
        runStep(new CheckStep());
    }

    /**
     * First step: shows the title with the version and an "upgrade now" button, which re-checks
     * with the server before anything is downloaded.
     */
    private class CheckStep implements UpgradeStep {
        @Override
        public void display() {
            setViewVisible(ResUtils.getViewId("m4399_ope_upd_ll_container_info"), true);
            setTextById(ResUtils.getViewId("m4399_ope_upd_tv_state"), "");
            setViewVisible(ResUtils.getViewId("m4399_ope_upd_ll_container_progress"), false);
            setTitle(ResUtils.formatString(ResUtils.getStringId("m4399_ope_upd_title"),
                    upgradeModel.getVersionName()));

            setPositiveAction(ResUtils.getStringId("m4399_ope_upd_now"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkUpgrade();
                        }
                    });
        }

        /**
         * Checks whether a new version is available.
         */
        private void checkUpgrade() {
            // onStart shows the spinner in place of the button, and the result code decides which
            // step, if any, comes next.
            UpgradeController.checkUpdate(new ProgressCallback<BaseModel>() {
                @Override
                public void onStart() {
                    setProgressVisible(true);
                    setTextValue(ResUtils.getViewId("m4399_ope_upd_tv_state"),
                            ResUtils.getText(ResUtils.getStringId("m4399_ope_upd_check_state")));
                }

                @Override
                public void onResult(int code, String message, BaseModel data) {
                    // Codes 10501 and 610 are logged and the spinner is hidden again; any
                    // other code besides 200 shows the message and a retry label.
                    if (code == 10501 || code == 610) {
                        Logger.fatal(message);
                        setProgressVisible(false);
                    } else if (code == 200) {
                        // The fresh model from the server replaces the one the dialog was built
                        // with, so later steps use its paths and download state.
                        upgradeModel = (UpgradeModel) data;
                        // isDownloaded looks at upgradeType, so an already complete patch or APK
                        // skips downloading and goes to InstallStep without auto-install.
                        if (upgradeModel.isDownloaded()) {
                            runStep(new InstallStep(false));
                        } else {
                            runStep(new DownloadStep());
                        }
                    } else {
                        UiHelper.showToastText(message);
                        // Only the label changes; the listener is still the one that calls
                        // checkUpgrade, so tapping it runs the check again.
                        setTextValue(ResUtils.getViewId("m4399_id_tv_positive"),
                                ResUtils.getText(ResUtils.getStringId("m4399_action_retry")));

                        setProgressVisible(false);
                    }
                }
            });
        }
    }

    /**
     * Shows the size to download and a download button wired to downloadClickListener, which asks
     * about mobile traffic first.
     */
    private class DownloadStep implements UpgradeStep {
        @Override
        public void display() {
            setTitle(ResUtils.formatString(ResUtils.getStringId("m4399_ope_upd_title"),
                    upgradeModel.getVersionName()));
            setViewVisible(ResUtils.getViewId("m4399_ope_upd_ll_container_info"), true);
            setViewVisible(ResUtils.getViewId("m4399_ope_upd_ll_container_progress"), false);
            TextView sizeView = (TextView) findViewById(ResUtils.getViewId("m4399_ope_upd_tv_state"));
            sizeView.setText(buildSizeText());
            setProgressVisible(false);

            setPositiveAction(ResUtils.getStringId("m4399_ope_upd_action_download"),
                    downloadClickListener);
        }

        private CharSequence buildSizeText() {
            float size = (float) upgradeModel.getApkSizeByte() / 1024 / 1024;
            int fgColor = ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary"));
            // For a patch upgrade, the patch size is shown and the full APK size is struck through
            // next to it, for example 3.2M beside a struck-out 48.0M.
            if (upgradeModel.isPatchUpgrade()) {
                float patchSize = (float) upgradeModel.getPatchSizeByte() / 1024 / 1024;
                return StringUtils.applySpans(ResUtils.getStringId("m4399_ope_upd_fmt_patch_size"),
                        new Pair<Object, CharacterStyle[]>(format("%.1fM", patchSize),
                                new CharacterStyle[]{ new ForegroundColorSpan(fgColor) }),
                        new Pair<Object, CharacterStyle[]>(format("%.1fM", size),
                                new CharacterStyle[]{ new ForegroundColorSpan(fgColor),
                                        new StrikethroughSpan() }));
            }
            return StringUtils.applySpans(ResUtils.getStringId("m4399_ope_upd_fmt_apk_size"),
                    new Pair<Object, CharacterStyle[]>(format("%.1fM", size),
                            new CharacterStyle[]{ new ForegroundColorSpan(fgColor) }));
        }
    }

    /**
     * autoInstall is true when it follows a finished download, and the step then starts the merge
     * itself after one second; it is false when the file was already complete at check time, and
     * the step waits for the install button.
     */
    private class InstallStep implements UpgradeStep {
        private final boolean autoInstall;

        public InstallStep(boolean autoInstall) {
            this.autoInstall = autoInstall;
            // Sets the static flag, so from now on onWindowFocusChanged rewrites the state text
            // with the downloaded size.
            sizeDisplayed = true;
        }

        @Override
        public void display() {
            setTitle(ResUtils.formatString(ResUtils.getStringId("m4399_ope_upd_install_title"),
                    upgradeModel.getVersionName()));
            setViewVisible(ResUtils.getViewId("m4399_ope_upd_ll_container_info"), true);
            setViewVisible(ResUtils.getViewId("m4399_ope_upd_ll_container_progress"), false);
            TextView message = (TextView) findViewById(ResUtils.getViewId("m4399_ope_upd_tv_state"));

            // Display downloaded size
            float size = (float) upgradeModel.getDownloadedSize() / 1024 / 1024;
            String sizeFmt = format("%.1fM", size);
            int fgColor = ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary"));
            CharSequence messageText = StringUtils.applySpans(
                    ResUtils.getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<Object, CharacterStyle[]>(sizeFmt,
                            new CharacterStyle[]{ new ForegroundColorSpan(fgColor) }),
                    new Pair<Object, CharacterStyle[]>(
                            ResUtils.getText(ResUtils.getStringId("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{ new ForegroundColorSpan(fgColor) }));

            message.setText(messageText);

            if (autoInstall) {
                // The merge starts 1000 ms later on the main looper, with the same installCallback
                // that the install button uses.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeController.mergePatch(upgradeModel, installCallback);
                    }
                }, 1000);
            } else {
                setProgressVisible(false);
                setPositiveAction(ResUtils.getStringId("m4399_ope_upd_install_now"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UpgradeController.mergePatch(upgradeModel, installCallback);
                            }
                        });
            }
        }
    }

    /**
     * Polls the latest byte count every 600 ms and redraws speed, completed size and the progress
     * bar, so the views change at that pace rather than on each progress report.
     */
    private class SpeedProgress {
        private final float totalSize;
        private final TextView speedView;
        private final TextView completedSizeView;
        private final ProgressBar progressBar;
        private long lastBytes;
        private long currentBytes;

        public SpeedProgress(long initialBytes, float totalSize) {
            this.totalSize = totalSize;
            this.speedView = (TextView) findViewById(ResUtils.getViewId("m4399_ope_upd_tv_speed"));
            this.completedSizeView = (TextView) findViewById(
                    ResUtils.getViewId("m4399_ope_upd_tv_completed_size"));
            this.progressBar = (ProgressBar) findViewById(
                    ResUtils.getViewId("m4399_ope_upd_progress"));
            this.lastBytes = initialBytes;
            this.currentBytes = initialBytes;
        }

        private String formatSpeed() {
            // Bytes received in 600 ms, converted to KB per second.
            float bytes = (float) (currentBytes - lastBytes) / 614.4f;
            // Example: 307200 new bytes / 614.4 = 500.0 KB/S; 1228800 / 614.4 = 2000, which is
            // 1024 or more, so 2000 / 1024 ≈ 1.95 is shown as 2.0 M/S.
            String format;

            // KB/S below 1024 KB/S, M/S otherwise.
            if (bytes < 1024) {
                format = "%.1f KB/S";
            } else {
                bytes /= 1024;
                format = "%.1f M/S";
            }

            return format(format, bytes);
        }

        private void refreshViews() {
            speedView.setText(formatSpeed());
            completedSizeView.setText(format("%.1fM / %.1fM",
                    (float) this.currentBytes / 1024 / 1024, totalSize / 1024 / 1024));
            // Percent of total: 5242880 of 20971520 bytes gives 25; totalSize is a float, so the
            // division keeps its fraction until the int cast.
            progressBar.setProgress((int) ((float) currentBytes / totalSize * 100));
        }

        void setCurrentBytes(long currentBytes) {
            this.currentBytes = currentBytes;
        }

        /**
         * Refresh speed every 600ms/times.
         */
        void startRefresh() {
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                    // lastBytes is updated after drawing, so the next speed reading covers exactly
                    // the bytes received since this tick.
                    lastBytes = currentBytes;
                    // The first run is posted with no delay, and the runnable keeps rescheduling
                    // itself every 600 ms until currentBytes reaches totalSize.
                    if (currentBytes < totalSize) {
                        speedView.postDelayed(this, 600);
                    }
                }
            }, 0);
        }
    }

    private String format(String format, Object... args) {
        // Uses the device's default locale, so the decimal separator in sizes and speeds follows
        // the device settings.
        return String.format(Locale.getDefault(), format, args);
    }

    private void setProgressVisible(boolean visible) {
        // The spinner and the positive button swap places: showing progress hides the button, and
        // hiding progress shows it again.
        setViewVisible(ResUtils.getViewId("m4399_id_tv_positive"), !visible);

        ImageView cpbImg = (ImageView) findViewById(ResUtils.getViewId("m4399_id_iv_cpb"));
        if (visible) {
            ImageAnimator.start(cpbImg);
            setViewVisible(ResUtils.getViewId("m4399_id_iv_cpb"), true);
        } else {
            setViewVisible(ResUtils.getViewId("m4399_id_iv_cpb"), false);
            cpbImg.setImageDrawable(null);
        }
    }

    /**
     * Counter of retring upgrade.
     */
    private static class RetryCounter {
        private int count = 0;

        public boolean canRetry() {
            // True for counts 0 through 5.
            return this.count <= 5;
        }

        public void increment() {
            this.count++;
        }
    }

    /**
     * A step only redraws the shared views in display; runStep calls it at once and keeps no
     * history of earlier steps.
     */
    private interface UpgradeStep {
        void display();
    }

    private void startDownload() {
        // Reports click event 68, the same event the game box entry reports, then starts the
        // download and shows the progress container with the spinner in place of the button.
        ClickEventReporter.reportEvent(68);
        UpgradeController.downloadUpdate(upgradeModel, downloadCallback);
        this.setViewVisible(ResUtils.getViewId("m4399_ope_upd_ll_container_progress"), true);
        this.setProgressVisible(true);
    }

    private void runStep(UpgradeStep step) {
        step.display();
    }
}
