/*
 * Picks and shows one dialog for an UpgradeModel, checking its flags in a fixed order, or an error
 * dialog when none match. The nested UpgradeDialog builds a title, description, release date,
 * package size and buttons. For forced upgrades it drops the "next time" button and only leaves
 * after two back presses within two seconds, which exit the app. ExternalUpdateDialog changes only
 * the positive button's action. It opens the model's URL in a web page when one is set and
 * launches the game box otherwise.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ReportParams;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UpdateStats;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;

import app.operate.ui.TranslucentBaseFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.ui.BaseDialog;
import app.ui.HtmlFragment;
import ui.MessageDialog;

@SuppressWarnings("WeakerAccess")
class UpgradeDialogs {
    /**
     * Shown when the model matches no known upgrade kind; its confirm button only dismisses.
     */
    private static Dialog createErrorDialog(Activity context) {
        return new MessageDialog(context, new BaseDialog.DialogBuilder()
                .message(ResUtils.getStringId("m4399_ope_upd_check_error_unknown"))
                .positiveButton(ResUtils.getStringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
    }

    /**
     * Picks the dialog that fits the kind of upgrade and shows it.
     *
     * @param info 版本封装数据
     */
    static void showDialog(final UpgradeModel info, DialogInterface.OnDismissListener cancelListener) {
        Logger.verbose("[Upgrade] %s, %s, %s, %s, %s", info.getApkUrl(), info.getPatchUrl(),
                info.getVersionCode(), info.getChannel(), info.getUrl());

        // Every dialog is owned by the activity held by DeviceManager.
        Activity owner = DeviceManager.getInstance().getActivity();

        final Dialog dialog;
        // The first matching flag wins. This fully qualified name is the package-level
        // UpgradeDialog, not the nested class below, which is used only when isGameBoxReady
        // matches.
        if (info.isNormalUpgrade()) {
            dialog = new cn.m4399.operate.main.upgrade.UpgradeDialog(owner, info);
        } else if (info.isGameBoxApkOnly()) {
            dialog = new ExternalUpdateDialog(owner, info);
        } else if (info.isGameBoxReady()) {
            dialog = new UpgradeDialog(owner, info);
        } else {
            dialog = createErrorDialog(owner);
        }
        // The caller's listener runs on dismissal of any of the four dialogs, including the error
        // dialog.
        dialog.setOnDismissListener(cancelListener);
        dialog.show();
    }

    /**
     * Base upgrade dialog whose positive button launches the game box; subclasses change only
     * setupButtons.
     */
    @SuppressWarnings("WeakerAccess")
    static class UpgradeDialog extends BaseDialog {
        UpgradeModel info;
        /**
         * Starting at 0 makes the first back press always show the toast rather than exit.
         */
        private long lastBackPressTime = 0;

        public UpgradeDialog(Activity context, UpgradeModel info) {
            super(context, new BaseDialog.DialogBuilder()
                    .layout(ResUtils.getLayoutId("m4399_ope_upgrade_dialog_redirect"))
                    .width(ResUtils.getDimenPixels("m4399_dialog_width_medium"))
                    .cancelable(!info.isForce()));
            this.info = info;
            setOwnerActivity(context);
        }

        @Override
        public void onBackPressed() {
            if (!info.isForce()) {
                super.onBackPressed();
            } else {
                long timeMillis = System.currentTimeMillis();
                // A second back press within 2 seconds quits the app.
                if (timeMillis - lastBackPressTime < 2000) {
                    dismiss();
                    AppUtils.exitApp(DeviceManager.getInstance().getActivity());
                } else {
                    UiHelper.showToast(ResUtils.getStringId(""));
                    lastBackPressTime = timeMillis;
                }
            }
        }

        @Override
        protected void initViews() {
            // Touch outside never cancels, even for optional upgrades, so the user must pick a
            // button or press back.
            setCancelable(!info.isForce());
            setCanceledOnTouchOutside(false);

            setTitle(ResUtils.format(ResUtils.getStringId(""),
                    info.getVersionName()));

            // Button represents positive action: UPDATE
            inflateStub(ResUtils.getViewId("m4399_id_stub_positive_container"));
            // Optional upgrades get a negative button and a divider; forced ones keep one positive
            // button with the single-button background.
            if (!info.isForce()) {
                // Button represents negative action: NEXT TIME
                inflateStub(ResUtils.getViewId("m4399_id_stub_negative_container"));
                // << Divider line.
                inflateStub(ResUtils.getViewId("m4399_id_stub_vertical_divider"));

                TextView next = (TextView) findViewById(ResUtils.getViewId("m4399_id_tv_negative"));
                next.setText(ResUtils.getStringId("m4399_ope_upd_action_next_time"));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "Next time" only dismisses, which still fires the caller's dismiss
                        // listener.
                        dismiss();
                    }
                });
            } else {
                // Replace the positive buttons background for single button.
                findViewById(ResUtils.getViewId("m4399_id_tv_positive")).setBackgroundResource(ResUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
            }

            // Runs after the stubs are inflated so the positive view exists for subclasses too.
            setupButtons();
        }

        @Override
        protected void bindContent() {
            fillInfo();

            // Display for update package size.
            String mbSize = String.format(Locale.getDefault(), "", info.getSize() / (1024 * 1024f));
            TextView textSize = (TextView) findViewById(ResUtils.getViewId(""));
            textSize.setVisibility(View.VISIBLE);
            // The size value is drawn in the primary color.
            textSize.setText(StringUtils.spannableFormat(ResUtils.getStringId(""),
                    new Pair<>(mbSize, new CharacterStyle[]{new ForegroundColorSpan(ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary")))})));
        }

        protected void fillInfo() {
            // Contents displayed.
            TextView contents = (TextView) findViewById(ResUtils.getViewId(""));
            // CRLF pairs are removed before HTML parsing, so line breaks must come from HTML tags
            // in the description.
            contents.setText(Html.fromHtml(info.getDescription().replaceAll("\r\n", "")));

            // Display for update time.
            TextView time = (TextView) findViewById(ResUtils.getViewId(""));
            // The release time is read as epoch milliseconds and formatted as a date in the
            // default time zone.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date(info.getReleaseTime()));
            time.setText(ResUtils.format(ResUtils.getStringId(""), date));
        }

        protected void setupButtons() {
            TextView positive = (TextView) findViewById(ResUtils.getViewId("m4399_id_tv_positive"));
            positive.setText(ResUtils.getStringId("m4399_ope_upd_check_external_update"));
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports action 0 and click event 66 before launching the game box with the
                    // trace parameter.
                    UpdateStats.reportAction(0);
                    ClickEventReporter.reportEvent(66);
                    new GameBoxLauncher().prepare()
                            .params(new ReportParams().trace(
                                    ResUtils.getString(ResUtils.getStringId("m4399_ope_upd_check_external_update_trace"))))
                            .launch(getOwnerActivity());
                }
            });
        }
    }

    /**
     * Used when only the game box APK applies; the rest of the layout comes from UpgradeDialog.
     */
    @SuppressWarnings("WeakerAccess")
    static class ExternalUpdateDialog extends UpgradeDialog {
        public ExternalUpdateDialog(Activity context, UpgradeModel info) {
            super(context, info);
        }

        @Override
        protected void setupButtons() {
            TextView positive = (TextView) findViewById(ResUtils.getViewId("m4399_id_tv_positive"));
            positive.setText(ResUtils.getStringId("m4399_ope_upd_check_external_update"));
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no URL it reports action 2 and click event 66 and launches the game
                    // box. Otherwise it reports a web visit and event 67 and opens the URL in
                    // OperateActivity, titled with the version name.
                    if (TextUtils.isEmpty(info.getUrl())) {
                        UpdateStats.reportAction(2);
                        ClickEventReporter.reportEvent(66);
                        new GameBoxLauncher().prepare()
                                .params(new ReportParams().trace(
                                        ResUtils.getString(ResUtils.getStringId("m4399_ope_upd_check_external_update_trace"))))
                                .launch(getOwnerActivity());
                    } else {
                        UpdateStats.reportWap();
                        ClickEventReporter.reportEvent(67);
                        HtmlFragment.newBuilder()
                                .fragment(TranslucentBaseFragment.class)
                                .title(ResUtils.format(ResUtils.getStringId(""), info.getVersionName()))
                                .url(info.getUrl())
                                .start(getOwnerActivity(), OperateActivity.class);
                    }
                }
            });
        }
    }
}
