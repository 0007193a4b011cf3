/*
 * Real-name verification dialog. onCreate looks up the views, fillContent fills them from the
 * popup model and hides pieces whose text is empty, and bindListeners wires the close, account,
 * input, link and submit handlers. Submitting passes the typed name and ID to RealNameVerifier,
 * which may hide, reshow or dismiss this dialog; a failure comes back as a red warning tip. The
 * foreign and feedback links open fragments inside OperateActivity, with user credentials put into
 * their URLs. The close and account listeners must be set before the first show, because onCreate
 * binds whatever they hold at that moment.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import floatball.AssistController;
import cn.m4399.operate.DoubleImagePopupModel;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.TextWatcherAdapter;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import app.operate.ui.CustomerServiceLauncher;
import app.operate.ui.JumpHandler;
import result.Result;
import app.ui.BaseDialog;
import app.ui.HtmlFragment;

import java.util.Locale;

/**
 * 实名认证弹窗
 */
class RealNameAuthDialog extends SecondaryDialog
        implements View.OnClickListener, ResultCallback5<String> {

    /**
     * Popup configuration that supplies the texts, links, visibility flags and dim amount shown in
     * the dialog.
     */
    private final DoubleImagePopupModel authInfo;
    /**
     * Snapshot, taken in onCreate, of whether resultCallback is set. It picks the account row
     * model and gates the success notification.
     */
    private boolean hasResultCallback;
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;
    private ResultCallback5<Void> resultCallback;

    private EditText nameInput;
    private EditText idInput;
    private AlignTextView warnTip;
    private ImageView warnIcon;
    /**
     * Kept as a field because the text watcher toggles its enabled state.
     */
    private TextView commitButton;

    RealNameAuthDialog(Activity activity, DoubleImagePopupModel authInfo) {
        super(activity, new BaseDialog.DialogBuilder()
                // 实名认证弹窗
                .setLayout(ResUtils.getLayout("m4399_ope_auth_dialog"))
                .setWidth(ResUtils.getDimen(SessionManager.getInstance().getProvider().isPortrait()
                        // 游客实名认证，竖屏
                        ? "m4399_ope_aga_guest_auth_w_port"
                        // 游客实名认证，横屏
                        : "m4399_ope_aga_guest_auth_w_land"))
        );
        setOwnerActivity(activity);

        this.authInfo = authInfo;
    }

    /**
     * Chained setter. Its value is bound to the close icon in bindListeners, so it must be set
     * before the dialog is first shown.
     */
    RealNameAuthDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    /**
     * 设置账号栏的点击回调
     */
    RealNameAuthDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void onResult(Result<String> result) {
        // Hyperlinks tapped in any bound AlignTextView arrive here. The URL is handed to
        // JumpHandler with the owner activity and this dialog.
        JumpHandler.handleUrlAction(getOwnerActivity(), this, result.getData());
    }

    /**
     * 控件点击
     */
    @Override
    public void onClick(View v) {
        // Submit sends the raw input text to RealNameVerifier together with this dialog, which the
        // verifier may hide, reshow or dismiss. No dialog interface is passed, because no confirm
        // popup exists yet.
        if (v.getId() == ResUtils.getId("m4399_ope_id_tv_commit")) {
            RealNameVerifier.verify(getOwnerActivity(),
                    nameInput.getText().toString(), idInput.getText().toString(),
                    this, null, new ResultCallback5<RealNameVerifier.IdCardInfo>() {
                        @Override
                        public void onResult(Result<RealNameVerifier.IdCardInfo> result) {
                            if (result.isSuccess()) {
                                // On success, the result callback is notified only if it was set
                                // at onCreate; the server message is then shown as a toast.
                                if (hasResultCallback) {
                                    resultCallback.onResult(Result.SUCCESS);
                                }
                                UiHelper.showToastText(result.getMessage());
                            } else {
                                // An empty failure message leaves the warning area unchanged.
                                if (TextUtils.isEmpty(result.getMessage())) {
                                    return;
                                }
                                // Shows the server message in the warning tip and recomputes its
                                // container with fillContent's rule: the container is hidden only
                                // when neither the icon nor the text is visible. This relies on
                                // warnIcon, which fillContent assigns.
                                warnTip.updateHtml(result.getMessage(),
                                        ResUtils.color("m4399_ope_color_ff5b45"), 2.0f, 12);
                                findViewById(ResUtils.getId("m4399_ope_id_ll_warn_tip")).setVisibility(
                                        warnIcon.getVisibility() != View.VISIBLE
                                                && warnTip.getVisibility() != View.VISIBLE
                                                ? View.GONE
                                                : View.VISIBLE);
                            }
                        }
                    });
            return;
        }

        HtmlFragment.Builder router;
        // For the foreign-user link, the configured URL is a format template filled in order with
        // uid, access token and game key.
        if (v.getId() == ResUtils.getId("m4399_ope_id_atv_foreign")) {
            DeviceManager manager = DeviceManager.getInstance();
            UserModel user = manager.getUser();
            router = CustomerServiceLauncher.createRouter()
                    .setFragmentClass(ForeignFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(String.format(authInfo.foreignLink.url,
                            user.uid,
                            user.accessToken,
                            manager.getInitState().config.gameKey));
        } else if (v.getId() == ResUtils.getId("m4399_ope_id_atv_link")) {
            // 如果是反馈工单，则添加相关信息
            String url = authInfo.feedbackLink.url;
            // Credentials are appended with "&" only to URLs that isFeedbackUrl accepts. Any other
            // URL, or null, is passed on unchanged.
            if (url != null && isFeedbackUrl(url)) {
                url += "&udid=" + DeviceManager.getInstance().getStoredUdid();
                url += "&uid=" + DeviceManager.getInstance().getUser().uid;
                url += "&accessToken=" + DeviceManager.getInstance().getUser().accessToken;
            }

            router = CustomerServiceLauncher.createRouter()
                    .setFragmentClass(UCFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(url);
        } else {
            // Clicks from any other view open nothing.
            return;
        }

        router.start(getOwnerActivity(), OperateActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);

        // Must run before fillContent, which chooses callbackAccount or defaultAccount from this
        // value.
        hasResultCallback = (resultCallback != null);

        ImageView closeImage = findViewById(ResUtils.getId("m4399_ope_id_iv_close"));
        LinearLayout containerLinear = findViewById(
                ResUtils.getId("m4399_ope_id_ll_account"));
        TextView accountText = findViewById(ResUtils.getId("m4399_ope_id_tv_account"));
        AlignTextView titleText = findViewById(ResUtils.getId("m4399_ope_id_atv_title"));

        warnTip = findViewById(ResUtils.getId("m4399_ope_id_atv_warn_tip"));
        TextView nameLabelText = findViewById(ResUtils.getId("m4399_ope_id_tv_name"));
        TextView identifyLabelText = findViewById(ResUtils.getId("m4399_ope_id_tv_identify"));

        AlignTextView tipText = findViewById(ResUtils.getId("m4399_ope_id_atv_tip"));
        AlignTextView foreignLabel = findViewById(ResUtils.getId("m4399_ope_id_atv_foreign"));
        AlignTextView linkLabel = findViewById(ResUtils.getId("m4399_ope_id_atv_link"));
        commitButton = findViewById(ResUtils.getId("m4399_ope_id_tv_commit"));
        nameInput = findViewById(ResUtils.getId("m4399_ope_id_edt_name"));
        idInput = findViewById(ResUtils.getId("m4399_ope_id_edt_identify"));
        AlignTextView destroyText = findViewById(ResUtils.getId("m4399_ope_id_atv_destroy"));

        // Content is filled before listeners are bound; fillContent also assigns warnIcon, which
        // the submit failure path reads.
        fillContent(closeImage, containerLinear, accountText, titleText,
                warnTip, nameLabelText, identifyLabelText, tipText,
                foreignLabel, linkLabel, destroyText);
        // 绑定事件
        bindListeners(closeImage, containerLinear, titleText, warnTip,
                tipText, linkLabel, foreignLabel, destroyText);
        // 背景变暗程度
        setDimAmount(authInfo.dimAmount);
        // Building the dialog dismisses the network switch's ANTI trigger, as AntiTipDialog does.
        DeviceManager.getInstance().getNetworkSwitch()
                .dismissTrigger(AssistController.Trigger.ANTI);
    }

    /**
     * 设置弹窗背景的变暗程度
     */
    private void setDimAmount(float amount) {
        // 获取Window对象
        Window window = getWindow();
        // The window attributes are modified and reapplied so that the dim level behind the dialog
        // becomes amount.
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = amount;
        window.setAttributes(params);
    }

    private void bindListeners(ImageView closeImage, LinearLayout containerLinear,
                               AlignTextView titleText, AlignTextView warnTip,
                               AlignTextView tipText, AlignTextView linkLabel,
                               AlignTextView foreignLabel, AlignTextView destroyText) {
        // 关闭弹窗事件
        closeImage.setOnClickListener(closeListener);
        // 点击账号栏
        containerLinear.setOnClickListener(accountListener);

        // 输入框的检验
        TextWatcherAdapter textWatcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                // 姓名和身份证号都不为空时才可提交
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText())
                        && !TextUtils.isEmpty(idInput.getText()));
            }
        };
        // One watcher serves both inputs, so editing either re-evaluates the pair. Submit is
        // enabled only when both name and ID are non-empty.
        nameInput.addTextChangedListener(textWatcher);
        idInput.addTextChangedListener(textWatcher);

        // 点击事件
        linkLabel.setOnClickListener(this);
        // The link label, submit button and foreign label all route to onClick, which tells them
        // apart by view id.
        commitButton.setOnClickListener(this);
        foreignLabel.setOnClickListener(this);
        // UI 界面上可点击的超链接设置回调，进行跳转
        titleText.setOnALabelClick(this);
        // Anchors inside these texts route to onResult rather than onClick.
        warnTip.setOnALabelClick(this);
        tipText.setOnALabelClick(this);
        linkLabel.setOnALabelClick(this);
        foreignLabel.setOnALabelClick(this);
        destroyText.setOnALabelClick(this);
    }

    /**
     * 填充数据
     */
    private void fillContent(ImageView closeImage, LinearLayout containerLinear,
                             TextView accountText, AlignTextView titleText,
                             AlignTextView warnTip, TextView nameLabelText,
                             TextView identifyLabelText, AlignTextView tipText,
                             AlignTextView foreignLabel, AlignTextView linkLabel,
                             AlignTextView destroyText) {
        // The close icon appears only when the close action names a function.
        closeImage.setVisibility(TextUtils.isEmpty(authInfo.close_action.func) ? View.GONE : View.VISIBLE);

        // The account row model depends on hasResultCallback. INVISIBLE, rather than GONE, keeps
        // the row's space when it is hidden.
        DoubleImagePopupModel.ButtonInfo account = hasResultCallback
                ? authInfo.callbackAccount
                : authInfo.defaultAccount;
        containerLinear.setVisibility(account.visible ? View.VISIBLE : View.INVISIBLE);
        accountText.setText(account.text);
        titleText.setHtml(authInfo.title,
                ResUtils.color("m4399_ope_color_333333"), 3.0f, 15);

        // warnIcon is looked up here rather than in onCreate, and onClick's failure path depends
        // on it.
        warnIcon = findViewById(ResUtils.getId("m4399_ope_id_iv_warn_tip"));
        warnTip.setHtml(authInfo.warnTip, ResUtils.color("m4399_ope_color_ff5b45"), 2.0f, 12);
        // The icon shows only when warnIconFlag equals 1.
        warnIcon.setVisibility(authInfo.warnIconFlag == 1
                ? View.VISIBLE
                : View.GONE);
        // 警告提示显隐跟随
        findViewById(ResUtils.getId("m4399_ope_id_ll_warn_tip")).setVisibility(
                warnIcon.getVisibility() != View.VISIBLE && warnTip.getVisibility() != View.VISIBLE
                        ? View.GONE
                        : View.VISIBLE);

        // 实名认证页面的姓名、身份证
        setTextOrHide(nameLabelText, authInfo.nameLabel);
        setTextOrHide(identifyLabelText, authInfo.idLabel);
        // Each input mirrors its label's visibility, so an empty label text hides its field too.
        nameInput.setVisibility(nameLabelText.getVisibility());
        idInput.setVisibility(identifyLabelText.getVisibility());
        nameInput.setHint(authInfo.nameHint);
        idInput.setHint(authInfo.idHint);

        tipText.setHtml(authInfo.tip, ResUtils.color("m4399_ope_color_bbbbbb"), 2.0f, 13);

        // 外国人链接和反馈链接
        foreignLabel.setHtml(authInfo.foreignLink.name, ResUtils.color("m4399_ope_color_primary"), 2.0f, 13);
        linkLabel.setHtml(authInfo.feedbackLink.name, ResUtils.color("m4399_ope_color_primary"), 2.0f, 13);
        // The divider shows only when both links are visible, and the link row when at least one
        // is. Visibilities are read after setHtml, so whatever state setHtml leaves decides.
        findViewById(ResUtils.getId("m4399_ope_id_view_line")).setVisibility(
                (foreignLabel.getVisibility() == View.VISIBLE
                        && linkLabel.getVisibility() == View.VISIBLE)
                        ? View.VISIBLE : View.GONE);
        findViewById(ResUtils.getId("m4399_ope_id_ll_link")).setVisibility(
                (foreignLabel.getVisibility() == View.VISIBLE
                        || linkLabel.getVisibility() == View.VISIBLE)
                        ? View.VISIBLE : View.GONE);

        // The submit button is hidden when its text is empty.
        setTextOrHide(commitButton, authInfo.commit.text);

        // 注销
        destroyText.setHtml(authInfo.destroy.text, ResUtils.color("m4399_ope_color_bbbbbb"), 2.0f, 11);
    }

    /**
     * Accepts a URL whose lowercased host is the fixed feedback host or one of its subdomains and
     * whose path starts with /feedback/. A URL that parses with no host or no path returns false.
     */
    private static boolean isFeedbackUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) {
            return false;
        }
        // Locale.ROOT makes the lowercasing independent of the device locale, so hosts typed in
        // upper case still match.
        host = host.toLowerCase(Locale.ROOT);
        // The leading dot in the suffix check means only real subdomains match, not hosts that
        // merely end with the same letters.
        return (host.equals("my.example") || host.endsWith(".my.example"))
                && path.startsWith("/feedback/");
    }

    /**
     * Empty or null content hides the view; otherwise the view is shown with that text.
     */
    private void setTextOrHide(TextView textView, String content) {
        if (TextUtils.isEmpty(content)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(content);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same touch forwarding as in AntiTipDialog: the network switch sees the event before
        // default handling.
        DeviceManager.getInstance().getNetworkSwitch().onTouch(event);
        return super.onTouchEvent(event);
    }
}
