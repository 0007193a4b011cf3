/*
 * Dialog that runs a click captcha. A ClickVerifyLayout collects the points, ClickCaptchaPresenter
 * loads and checks them, and the presenter's callbacks update the layout. A wrong answer shows a
 * failure and reloads after 800 ms through a Handler, while a network error only shows a toast. On
 * success the result goes to the inherited callback and the dialog closes.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import app.ui.BaseDialog;
import result.Result;

import java.util.List;

class EmailVerifyDialog extends BaseVerifyDialog implements
        ClickVerifyLayout.Listener,
        ClickCaptchaPresenter.ClickCaptchaCallback {
    private final String captchaUrl;
    /**
     * Bound to the looper of the thread that builds the dialog, so refreshTask runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set by a refresh so that the next loaded captcha also calls onRefreshed on the layout;
     * cleared once that has happened.
     */
    private boolean needsRefresh = false;
    private ClickVerifyLayout clickLayout;
    private ClickCaptchaPresenter presenter;
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            clickLayout.reset();
            presenter.loadCaptcha(captchaUrl);
        }
    };

    public EmailVerifyDialog(final Activity activity,
                             String url,
                             ResultCallback5<VerifyResult> callback) {
        super(activity, new BaseDialog.DialogBuilder().layout(ResUtils.layoutId("m4399_ope_verify_click_fragment")),
                callback);
        captchaUrl = url;
    }

    @Override
    protected void initView() {
        super.initView();

        clickLayout = (ClickVerifyLayout) findViewById(ResUtils.id("m4399_click_captcha_layout"));
        clickLayout.setListener(this);

        presenter = new ClickCaptchaPresenter(this);
        clickLayout.showLoading();
        clickLayout.reset();
        // The first captcha is requested as soon as the views exist.
        presenter.loadCaptcha(captchaUrl);
    }


    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> clickPoints) {
        clickLayout.showLoading();
        presenter.verify(clickPoints);
    }

    @Override
    public void onVerifyFailed(String message) {
        // Any non-empty message other than the network-error text counts as a wrong answer.
        if (!TextUtils.isEmpty(message) &&
                !message.equals(ResUtils.getString(ResUtils.stringId("m4399_ope_verify_network_err_text")))) {
            // 点的不准确，提示一下，稍后重新取图片
            clickLayout.showVerifyFailed();

            // Removing the task first leaves only one reload pending when several failures arrive
            // within 800 ms.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 800);
        } else {
            // 网络问题
            UiHelper.showToastText(message);
            clickLayout.hideLoading();
        }
    }

    @Override
    public void onRefresh(boolean click) {
        clickLayout.showLoading();
        clickLayout.reset();
        presenter.loadCaptcha(captchaUrl);
        // Unlike the slider dialog, this is set on every refresh, whatever the click flag.
        needsRefresh = true;
    }

    @Override
    public void onVerifySuccess(VerifyResult result) {
        clickLayout.showSuccess();
        clickLayout.hideLoading();
        UiHelper.showToast(ResUtils.stringId("m4399_ope_verify_success"));
        callback.onResult(new Result<>(Result.SUCCESS, result));
        dismiss();
    }

    @Override
    public void onCaptchaLoaded(Bitmap data, String text) {
        clickLayout.hideLoading();
        clickLayout.setCaptcha(data, text);
        if (needsRefresh) {
            needsRefresh = false;
            clickLayout.onRefreshed();
        }
    }

    @Override
    public void onLoadFailed(String message) {
        clickLayout.hideLoading();
        clickLayout.showLoadFailed();
        UiHelper.showToastText(message);
    }
}
