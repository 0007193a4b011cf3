/*
 * Shows the manual-verification dialog and fills its title, warning, tip, link and account views
 * from an ImagePopupModel. onCreate looks up every view, and bindViews then decides each view's
 * text and visibility. bindClickListeners runs after that and attaches the two listeners supplied
 * by the caller, plus this dialog for link buttons and inline labels. Review and foreign links
 * open a ForeignFragment page and feedback opens a UCFragment page, all hosted in OperateActivity.
 * Both listener setters must be called before the dialog is shown, because onCreate reads their
 * fields only once.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ImagePopupModel;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import result.Result;
import floatball.AssistController;
import app.ui.BaseDialog;
import app.ui.HtmlFragment;
import app.operate.ui.CustomerServiceLauncher;
import app.operate.ui.JumpHandler;

/**
 * 人工认证对话框。
 */
class ManualAuthDialog extends SecondaryDialog implements View.OnClickListener, ResultCallback5<String> {

    /**
     * Popup content from the server. It drives every text, visibility choice and link URL in the
     * dialog, and it is also the template source for the URLs that onClick builds.
     */
    private final ImagePopupModel info;
    /**
     * Both listeners are null until their setters run. Whatever value they hold when onCreate runs
     * is what the buttons get.
     */
    private View.OnClickListener accountClickListener;
    private View.OnClickListener closeClickListener;

    ManualAuthDialog(Activity activity, ImagePopupModel info) {
        super(activity, new BaseDialog.DialogBuilder()
                .setLayout(ResUtils.layout("m4399_ope_auth_manual_check_dialog"))
                .setWidth(ResUtils.dimen(SessionManager.getInstance().getProvider().isPortrait()
                        ? "m4399_ope_aga_guest_auth_w_port" :
                        "m4399_ope_aga_guest_auth_w_land")));

        setOwnerActivity(activity);
        this.info = info;
    }

    private void bindClickListeners(ImageView btnClose,
                                    LinearLayout btnAccount,
                                    AlignTextView tvTitle,
                                    AlignTextView tvWarn,
                                    AlignTextView tvTip,
                                    TextView btnForm, AlignTextView btnForeign,
                                    AlignTextView btnFeedback, AlignTextView tvWarnApplyDestroy) {
        // Bind label's click listeners to it, make it support HTML link;
        // Bind view's click listeners to it, such as account, close, feedback, foreign.
        btnClose.setOnClickListener(closeClickListener);
        // The account row and the close button use the caller's listeners. The other buttons and
        // labels are routed to this dialog's onClick and onResult.
        btnAccount.setOnClickListener(accountClickListener);
        btnFeedback.setOnClickListener(this);
        btnForm.setOnClickListener(this);
        btnForeign.setOnClickListener(this);

        tvTitle.setOnALabelClick(this);
        tvWarn.setOnALabelClick(this);
        tvTip.setOnALabelClick(this);
        btnFeedback.setOnALabelClick(this);
        btnForeign.setOnALabelClick(this);
        tvWarnApplyDestroy.setOnALabelClick(this);
    }

    private void setTextOrHide(TextView tv, String content) {
        if (TextUtils.isEmpty(content)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(content);
        }
    }

    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    private void bindViews(ImageView btnClose, LinearLayout btnAccount, TextView tvAccount,
                           AlignTextView tvTitle, AlignTextView tvWarn, AlignTextView tvTip,
                           TextView btnForm, AlignTextView btnForeign, AlignTextView btnFeedback,
                           AlignTextView tvWarnApplyDestroy) {
        // The close button is shown only when the server sends a close action function, so with an
        // empty func the user can't dismiss the dialog this way.
        boolean loginClosable = !TextUtils.isEmpty(info.closeAction.func);
        btnClose.setVisibility(loginClosable ? View.VISIBLE : View.GONE);
        ImagePopupModel.AccountInfo account = info.account;
        // INVISIBLE rather than GONE keeps the account row's space in the layout, so the content
        // below does not move up when the account is hidden.
        btnAccount.setVisibility(account.visible ? View.VISIBLE : View.INVISIBLE);
        tvAccount.setText(account.name);
        // Bind texts
        tvTitle.setContent(info.title, ResUtils.color("m4399_ope_color_333333"),
                3, 15);
        ImageView ivWarnLabel = (ImageView) findViewById(ResUtils.id("m4399_ope_id_iv_warn_tip"));
        tvWarn.setContent(info.warnTip, ResUtils.color("m4399_ope_color_ff5b45"),
                2, 12);
        // The warning icon is shown only when warnIcon equals 1. Any other value hides it.
        ivWarnLabel.setVisibility(info.warnIcon == 1 ? View.VISIBLE : View.GONE);
        // The warning row is read back after setContent has run, so it stays visible if either the
        // icon or the text ended up visible, and is removed only when both are hidden.
        findViewById(ResUtils.id("m4399_ope_id_ll_warn_tip"))
                .setVisibility((ivWarnLabel.getVisibility() == View.VISIBLE
                        || tvWarn.getVisibility() == View.VISIBLE)
                        ? View.VISIBLE : View.GONE);
        tvTip.setContent(info.tip, ResUtils.color("m4399_ope_color_bbbbbb"),
                2, 13);
        btnForeign.setContent(info.foreignLink.text, ResUtils.color("m4399_ope_color_primary"),
                2, 13);
        btnFeedback.setContent(info.feedbackLink.text, ResUtils.color("m4399_ope_color_primary"),
                2, 13);
        // The divider between the foreign and feedback links appears only when both links are
        // visible, so a single link never has a stray separator.
        findViewById(ResUtils.id("m4399_ope_id_view_line")).setVisibility((btnForeign.getVisibility()
                == View.VISIBLE && btnFeedback.getVisibility() == View.VISIBLE)
                ? View.VISIBLE : View.GONE);
        // The whole link row is removed only when neither link is visible.
        findViewById(ResUtils.id("m4399_ope_id_ll_link"))
                .setVisibility(btnForeign.getVisibility() == View.VISIBLE
                || btnFeedback.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
        // An empty review text hides the review button entirely instead of leaving an empty
        // button.
        setTextOrHide(btnForm, info.reviewLink.text);
        tvWarnApplyDestroy.setContent(info.destroyLink.text, ResUtils.color("m4399_ope_color_bbbbbb"),
                2, 11);
    }

    ManualAuthDialog setAccountClickListener(View.OnClickListener l) {
        accountClickListener = l;
        return this;
    }

    @Override
    public void onResult(Result<String> result) {
        JumpHandler.handleUrlAction(getOwnerActivity(), this, result.data());
    }

    @Override
    public void onClick(View v) {
        HtmlFragment.Builder router;

        // The review URL is a format template filled with uid, access token and client id in that
        // order, so it must take three placeholders in that sequence.
        if (v.getId() == ResUtils.id("m4399_ope_id_tv_review")) {
            DeviceManager dm = DeviceManager.getInstance();
            UserModel u = dm.getUser();
            router = CustomerServiceLauncher.createRouter()
                    .setFragmentClass(ForeignFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(String.format(info.reviewLink.url, u.uid,
                            u.accessToken, dm.getInitState().clientAttrs.clientId));
        } else if (v.getId() == ResUtils.id("m4399_ope_id_atv_foreign")) {
            DeviceManager dm = DeviceManager.getInstance();
            UserModel u = dm.getUser();
            router = CustomerServiceLauncher.createRouter()
                    .setFragmentClass(ForeignFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(String.format(info.foreignLink.url, u.uid,
                            u.accessToken, dm.getInitState().clientAttrs.clientId));
        } else if (v.getId() == ResUtils.id("m4399_ope_id_atv_link")) {
            String url = info.feedbackLink.url;
            // Only URLs containing this feedback path get udid, uid and accessToken appended. The
            // appended text starts with "&", so it joins a query string that is already present in
            // the URL.
            if (url != null && url.contains("my.4399.com/feedback/")) {
                url += "&udid=" + DeviceManager.getInstance().getStoredUdid()
                        + "&uid=" + DeviceManager.getInstance().getUser().uid
                        + "&accessToken=" + DeviceManager.getInstance().getUser().accessToken;
            }

            // For feedback
            router = CustomerServiceLauncher.createRouter()
                    .setFragmentClass(UCFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(url);
        } else {
            // Clicks from any other view id start no page.
            return;
        }
        // All three branches share this single start call, and each one targets OperateActivity
        // with the owner activity as the caller.
        router.start(getOwnerActivity(), OperateActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not cancel it, so the dialog can only be closed through
        // its own buttons.
        setCanceledOnTouchOutside(false);

        ImageView btnClose = (ImageView) findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        LinearLayout btnAccount = (LinearLayout) findViewById(ResUtils.id("m4399_ope_id_ll_account"));
        TextView tvAccount = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_account"));
        AlignTextView tvTitle = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        AlignTextView tvWarn = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_warn_tip"));
        AlignTextView tvTip = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_tip"));
        AlignTextView btnForeign = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_foreign"));
        AlignTextView btnFeedback = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_link"));
        TextView btnForm = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_review"));
        AlignTextView tvWarnApplyDestroy = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_destroy"));

        bindViews(btnClose, btnAccount, tvAccount, tvTitle, tvWarn, tvTip, btnForm, btnForeign,
                btnFeedback, tvWarnApplyDestroy);
        // Listeners are bound after bindViews, once visibility has been decided. Views that are
        // hidden still get listeners.
        bindClickListeners(btnClose, btnAccount, tvTitle, tvWarn, tvTip, btnForm, btnForeign,
                btnFeedback, tvWarnApplyDestroy);

        // The background dim comes from the server model rather than from a fixed theme value.
        setDimAmount(info.dimAmount);

        // Opening this dialog dismisses the assist ball's anti-addiction trigger.
        DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.ANTI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are forwarded to the network switch first, and then normal dialog handling
        // continues.
        DeviceManager.getInstance().getNetworkSwitch().onTouch(event);
        return super.onTouchEvent(event);
    }

    ManualAuthDialog setCloseClickListener(View.OnClickListener l) {
        closeClickListener = l;
        return this;
    }
}
