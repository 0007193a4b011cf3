/*
 * Records and re-checks the user's acceptance of the protocol version in the init config.
 * uploadAgreement posts the accepted protocol with the user's uid, and retryUpload repeats that
 * post up to three times. checkAgreement compares the saved protocol with the latest one. It
 * succeeds at once if they match, and otherwise asks the server whether to show a notice. That
 * notice is a ProtocolDialog, whose buttons behave like AgreementDialog's and feed the same kind
 * of callback. The two static fields are shared by every upload.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import app.ui.BaseDialog;
import app.ui.ContentDialog;
import result.Result;
import app.operate.ui.JumpHandler;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.Response;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class AgreementProtocol {
    /**
     * Set to true by an upload that reports success without data, and to false when data comes
     * back. retryUpload does nothing unless it is true.
     */
    private static boolean agreed;
    /**
     * Incremented only by retryUpload and never reset here; it caps the re-uploads at three.
     */
    private static int retryCount;

    /**
     * Adds "protocol" and the current user's uid to the device parameters before posting, so a
     * user must be set in DeviceManager when this runs.
     */
    static void uploadAgreement(String protocol) {
        HashMap params = DeviceManager.getInstance().getDeviceParams();
        params.put("protocol", protocol);
        params.put("uid", DeviceManager.getInstance().getUser().uid);

        HttpRequestBuilder.post().setUrl("https://api.example/openapiv2/protocol-agree.html")
                .addBodyParams(params)
                .executeAsync(new ResultCallback5<Response>() {
                    @Override
                    public void onResult(Result<Response> result) {
                        // Data in the response clears agreed. Success without data sets it and,
                        // once retries have started, chains into another retry. Any other failure
                        // leaves both fields unchanged.
                        if (result.hasData()) {
                            agreed = false;
                        } else if (result.isSuccess()) {
                            agreed = true;
                            if (retryCount > 0) {
                                retryUpload();
                            }
                        }
                    }
                });
    }

    /**
     * Re-sends the saved protocol. For example, after a first call sets retryCount to 1, each
     * later success without data calls back here, which raises it to 2 and then 3. After that,
     * nothing more is sent.
     */
    static void retryUpload() {
        if (agreed) {
            if (retryCount < 3) {
                uploadAgreement(SharedPrefs.getString("key_auth_agreement_protocol", ""));
                retryCount++;
            }
        }
    }

    /**
     * Reports through callback whether the saved protocol is current, showing a ProtocolDialog
     * when the server returns notice data.
     */
    static void checkAgreement(final Activity activity, final ResultCallback5<Void> callback) {
        final String orig = SharedPrefs.getString("key_auth_agreement_protocol", "");
        DeviceManager deviceCtx = DeviceManager.getInstance();
        AppConfig2 cfg = deviceCtx.getInitState();
        // With no init config, or no agreement config in it, it fails with code 1 and the same
        // disagreement text the cancel button uses.
        if (cfg == null) {
            callback.onResult(new Result<Void>(1, false,
                    ResUtils.string("m4399_ope_account_login_disagreement")));
            return;
        }
        AppConfig2.AgreementConfig config = cfg.agreement;
        if (config == null) {
            callback.onResult(new Result<Void>(1, false,
                    ResUtils.string("m4399_ope_account_login_disagreement")));
            return;
        }
        final String latest = config.protocol;
        // It returns success without a request only when a saved protocol exists and equals the
        // latest one. For example, saved "" always goes to the server, even if latest is also
        // empty.
        if (!TextUtils.isEmpty(orig) && orig.equals(latest)) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        // Sends type "1" with the saved protocol (possibly empty). A reply without data succeeds
        // on code 200 and fails otherwise.
        HashMap params = deviceCtx.getDeviceParams();
        params.put("type", "1");
        params.put("protocol", orig);

        HttpRequestBuilder.post()
                .setUrl("https://api.example/openapiv2/protocol-notice.html")
                .addBodyParams(params)
                .executeAsyncTyped(ProtocolNotice.class, new ResultCallback5<ProtocolNotice>() {
                    @Override
                    public void onResult(Result<ProtocolNotice> result) {
                        if (result.hasData()) {
                            ProtocolDialog dialog = new ProtocolDialog(activity, result.data(), callback);
                            dialog.show();
                        } else {
                            callback.onResult(result.code() == 200 ?
                                    Result.SUCCESS : Result.FAILURE);
                        }
                    }
                });
    }

    /**
     * Notice texts and up to two buttons. The names default to empty so that an absent button gets
     * a null label in ProtocolDialog.
     */
    private static class ProtocolNotice implements JsonResponse {
        private String title;
        private String content;
        private String readText;
        private String firstName = "";

        private String secondName = "";

        private String secondFunc;
        private String firstFunc;

        @Override
        public boolean isSuccess(int httpCode, JSONObject originRes) {
            JsonChecker checker = new JsonChecker();
            return checker.addValueCheck(200, "code")
                    .addNotEmptyCheck("result")
                    .check(originRes);
        }

        @Override
        public void parse(JSONObject originRes) {
            this.title = originRes.optString("title");
            this.content = originRes.optString("content");
            this.readText = originRes.optString("read");
            JSONArray buttons = originRes.optJSONArray("buttons");
            // With two or more entries, the first two fill the first and second buttons. With
            // exactly one, it fills only the second, which is the positive button. An empty or
            // missing array leaves both names empty.
            if (buttons != null) {
                if (buttons.length() > 1) {
                    JSONObject first = buttons.optJSONObject(0);
                    JSONObject second = buttons.optJSONObject(1);

                    this.firstName = first.optString("name");
                    this.firstFunc = first.optString("func");

                    this.secondName = second.optString("name");
                    this.secondFunc = second.optString("func");
                } else if (buttons.length() > 0) {
                    JSONObject second = buttons.optJSONObject(0);
                    this.secondName = second.optString("name");
                    this.secondFunc = second.optString("func");
                }
            }
        }
    }

    /**
     * Same layout and behaviour as AgreementDialog, built from a ProtocolNotice. The first button
     * becomes the negative one and the second the positive one.
     */
    private static class ProtocolDialog extends ContentDialog implements ResultCallback5<String> {
        private final ProtocolNotice info;

        private ProtocolDialog(Activity owner, final ProtocolNotice info, final ResultCallback5<Void> callback) {
            super(owner, new BaseDialog.DialogBuilder()
                    .setLayout(ResUtils.layout("m4399_ope_account_agreement_dialog"))
                    .setWidth(ResUtils.dimen("m4399_dialog_width_medium"))
                    .setNegativeButton(TextUtils.isEmpty(info.firstName) ? null : Html.fromHtml(info.firstName),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    onButtonClick(info.firstFunc, dlg, callback);
                                }
                            }).setPositiveButton(TextUtils.isEmpty(info.secondName) ? null : Html.fromHtml(info.secondName),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    onButtonClick(info.secondFunc, dlg, callback);
                                }
                            }));
            setOwnerActivity(owner);
            this.info = info;
            // As in AgreementDialog, agreement is marked pending as soon as the dialog is built.
            SharedPrefs.saveBoolean("key_need_agree", true);
        }

        /**
         * Same actions as AgreementDialog, but getInitState().agreement is read with no null
         * check, so a missing config throws on ok.
         */
        private static void onButtonClick(String func, DialogInterface dlg,
                                          ResultCallback5<Void> callback) {
            switch (func) {
                case "cancel": {
                    dlg.dismiss();
                    Result<Void> result = new Result<>(1, false,
                            ResUtils.string("m4399_ope_account_login_disagreement"));
                    callback.onResult(result);
                }
                break;
                case "ok": {
                    // With no network it keeps the dialog open and sends no callback, so the user
                    // can press again.
                    if (!SystemChecks.isNetworkAvailable()) {
                        UiHelper.showToast(ResUtils.string("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    dlg.dismiss();
                    // Saves and uploads the same latest protocol from the init config, then
                    // reports success.
                    SharedPrefs.saveString("key_auth_agreement_protocol",
                            DeviceManager.getInstance().getInitState().agreement.protocol);
                    SharedPrefs.saveBoolean("key_need_agree", false);
                    DeviceManager.getInstance().resetDeviceCache();
                    uploadAgreement(DeviceManager.getInstance().getInitState().agreement.protocol);
                    Result<Void> result = Result.SUCCESS;
                    callback.onResult(result);
                }
                break;
                case "kill_process": {
                    dlg.dismiss();
                    Result<Void> result = new Result<>(5, false,
                            ResUtils.string("m4399_ope_quit_game"));
                    callback.onResult(result);
                }
                break;
                default:
                    break;
            }
        }

        @Override
        public void onResult(Result<String> result) {
            // Link taps from the three text views go to JumpHandler with this dialog and its owner
            // activity.
            JumpHandler.handleUrlAction(getOwnerActivity(), this, result.data());
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // The placeholder is hidden on each focus change and shown again after 500 ms.
            final View dummy = findViewById(ResUtils.id("m4399_ope_id_agreement_placeholder"));
            dummy.setVisibility(View.GONE);
            dummy.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dummy.setVisibility(View.VISIBLE);
                }
            }, 500);
        }

        @Override
        protected void initView() {
            MaxHeightScrollView maxHeightScrollView =
                    findViewById(ResUtils.id("m4399_ope_id_msv_read"));
            // Caps the read-text area at 70 dp in pixels, for example 140 px at density 2.0.
            maxHeightScrollView.setMaxHeightIntValue((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 70, ResUtils.resources().getDisplayMetrics()));

            AlignTextView ATVTitle = findViewById(ResUtils.id("m4399_ope_id_atv_title"));
            AlignTextView ATVContent = findViewById(ResUtils.id("m4399_ope_id_atv_content"));
            AlignTextView ATVRead = findViewById(ResUtils.id("m4399_ope_id_atv_read"));

            ATVTitle.setContent(info.title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
            ATVContent.setContent(info.content, ResUtils.color("m4399_ope_color_333333"), 4.0f, 14);
            ATVRead.setContent(info.readText, ResUtils.color("m4399_ope_color_666666"), 4.0f, 10);

            ATVTitle.setOnALabelClick(this);
            ATVContent.setOnALabelClick(this);
            ATVRead.setOnALabelClick(this);
        }
    }

}
