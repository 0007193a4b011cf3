/*
 * Download prompt dialog that shows update text, an optional image card and two buttons. The text
 * set comes from GameCenterUpdater's update info: primaryTexts when onUi is true, fallbackTexts
 * otherwise. The positive button only closes the dialog and reports a click. The negative button
 * starts the download task and reports a click code chosen by onUi. The dialog is also the click
 * callback for links in its text views, so onResult turns those clicks into URL actions through
 * JumpHandler.
 */
package cn.m4399.operate;

import result.Result;
import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.operate.ui.JumpHandler;
import app.ui.BaseDialog.DialogBuilder;
import app.ui.ContentDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadDialog extends ContentDialog implements ResultCallback5<String> {
    private final String content;

    /**
     * The title, both button labels and the click code of the negative button all follow onUi, so
     * one flag keeps the whole dialog on one text set.
     */
    private static DialogBuilder createBuilder(final DownloadTask task, final boolean onUi, final String trace) {
        DialogBuilder builder = new DialogBuilder()
                .setLayoutRes(ResUtils.getLayoutRes("m4399_ope_box_download_dialog_layout"))
                .setWidthRes(ResUtils.getDimenRes("m4399_dialog_width_medium"))
                .setCancelable(true);
        return builder.setTitle(onUi ? GameCenterUpdater.getUpdateInfo().primaryTexts.title
                                : GameCenterUpdater.getUpdateInfo().fallbackTexts.title)
                .setPositiveButton(onUi ? GameCenterUpdater.getUpdateInfo().primaryTexts.positiveText
                                : GameCenterUpdater.getUpdateInfo().fallbackTexts.positiveText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Closing with this button reports code 197 and never starts the
                                // task.
                                sendTrace(197, trace);
                            }
                        }
                )
                .setNegativeButton(onUi ? GameCenterUpdater.getUpdateInfo().primaryTexts.negativeText
                                : GameCenterUpdater.getUpdateInfo().fallbackTexts.negativeText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // A null task still dismisses and reports, but shows no "running"
                                // toast.
                                if (task != null) {
                                    task.start();
                                    UiHelper.showToast(ResUtils.getStringRes("m4399_download_toast_running"));
                                }
                                sendTrace(onUi ? 198 : 196, trace);
                            }
                        }
                );
    }

    /**
     * The trace is URL-encoded and sent as the single field intent_external_trace of a JSON
     * string; a JSONException is printed and dropped, so the click is then not reported.
     */
    public static void sendTrace(final int what, final String trace) {
        try {
            ClickEventReporter.reportClickEvent(what, new JSONObject().put("intent_external_trace", UrlCodec.encode(trace)).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    DownloadDialog(Activity activity, DownloadTask task, boolean onUi, String trace) {
        super(activity, createBuilder(task, onUi, trace));

        UpdateInfo update = updateInfo();
        this.content = onUi ? update.primaryTexts.content : update.fallbackTexts.content;

        // Needed so that getOwnerActivity in onResult returns this activity when a link is
        // clicked.
        setOwnerActivity(activity);
    }

    /**
     * The caller's builder keeps its own title and buttons, but its layout, width and cancelable
     * flag are overwritten here, so they match the dialog that the other constructor builds.
     */
    public DownloadDialog(Activity activity, DialogBuilder builder, String content) {
        super(activity, builder.setLayoutRes(ResUtils.getLayoutRes("m4399_ope_box_download_dialog_layout"))
                .setWidthRes(ResUtils.getDimenRes("m4399_dialog_width_medium"))
                .setCancelable(true));

        this.content = content;

        setOwnerActivity(activity);
    }

    private UpdateInfo updateInfo() {
        return GameCenterUpdater.getUpdateInfo();
    }

    /**
     * Called for link clicks in the content or card text; the URL action runs with the owner
     * activity and this dialog.
     */
    @Override
    public void onResult(Result<String> react) {
        JumpHandler.handleUrlAction(getOwnerActivity(), this, react.getData());
    }

    @Override
    protected void setupButtons() {
        AlignTextView messageStr = (AlignTextView) findViewById(ResUtils.getIdRes("m4399_ope_box_download_dialog_content"));
        // An empty content, including one passed to the public constructor, falls back to
        // fallbackTexts.content, even when onUi chose primaryTexts.
        messageStr.setAlignedText(TextUtils.isEmpty(content) ? updateInfo().fallbackTexts.content
                        : content,
                ResUtils.getColorRes("m4399_ope_color_de000000"),
                2.0f, 14);
        messageStr.setOnALabelClick(this);

        UpdateInfo update = updateInfo();
        // The card is made visible only when both the image URL and the card text are non-empty;
        // otherwise it keeps its visibility from the layout.
        if (StringUtils.allNotEmpty(update.cardImageUrl, update.cardText)) {
            setViewVisible(ResUtils.getIdRes("m4399_ope_box_download_dialog_card_ll"), true);

            NetworkImageView cardImg = (NetworkImageView) findViewById(ResUtils.getIdRes("m4399_ope_box_download_dialog_NetIv"));
            cardImg.loadImageWithFilters(update.cardImageUrl);

            AlignTextView cardText = (AlignTextView) findViewById(ResUtils.getIdRes("m4399_ope_box_download_dialog_card_content"));
            cardText.setAlignedText(update.cardText,
                    ResUtils.getColorRes("m4399_ope_color_bind_skip"),
                    2.0F, 11);
            cardText.setOnALabelClick(this);
        }
    }
}
