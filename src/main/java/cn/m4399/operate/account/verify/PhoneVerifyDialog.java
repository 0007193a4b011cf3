/*
 * Dialog that runs a slider captcha. BlockVerifyLayout reports the slide, BlockCaptchaPresenter
 * loads puzzles and checks the position, and its callbacks update the layout. On success the
 * result goes to the inherited callback and the dialog closes.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import app.ui.BaseDialog;
import result.Result;

class PhoneVerifyDialog extends BaseVerifyDialog implements
        BlockVerifyLayout.Listener,
        BlockCaptchaPresenter.BlockCaptchaCallback {
    private final String captchaUrl;
    private boolean needsRefresh = false;
    private BlockVerifyLayout blockLayout;
    private BlockCaptchaPresenter presenter;

    public PhoneVerifyDialog(final Activity activity, String url, ResultCallback5<VerifyResult> callback) {
        super(activity, new BaseDialog.DialogBuilder().layout(ResUtils.layoutId("m4399_ope_verify_block_fragment")),
                callback);
        captchaUrl = url;
    }


    @Override
    protected void initView() {
        super.initView();

        blockLayout = (BlockVerifyLayout) findViewById(ResUtils.id("m4399_block_captcha_layout"));
        blockLayout.setListener(this);

        presenter = new BlockCaptchaPresenter(this);
        blockLayout.showLoading();
        blockLayout.reset();
        presenter.loadCaptcha(captchaUrl);
    }

    @Override
    public void onSlideFinished(int progress) {
        blockLayout.showLoading();
        // progress becomes the x value in the presenter's encrypted payload.
        presenter.verify(progress);
    }

    @Override
    public void onVerifyFailed(String message) {
        // Only an exact match of the network-error text counts as a network failure: it shows a
        // toast, hides the loading view and passes false; any other message passes true.
        if (message.equals(ResUtils.getString(ResUtils.stringId("m4399_ope_verify_network_err_text")))) {
            UiHelper.showToastText(message);
            blockLayout.hideLoading();
            blockLayout.showVerifyFailed(false);
        } else {
            blockLayout.showVerifyFailed(true);
        }
    }

    @Override
    public void onRefresh(boolean click) {
        blockLayout.showLoading();
        blockLayout.reset();
        presenter.loadCaptcha(captchaUrl);
        // Only a refresh flagged as a click makes the next loaded captcha call onRefreshed.
        if (click)
            needsRefresh = true;
    }

    @Override
    public void onVerifySuccess(VerifyResult result) {
        blockLayout.showSuccess();
        blockLayout.hideLoading();
        UiHelper.showToast(ResUtils.stringId("m4399_ope_verify_success"));
        callback.onResult(new Result<>(Result.SUCCESS, result));
        dismiss();
    }

    @Override
    public void onCaptchaLoaded(CaptchaData data) {
        blockLayout.hideLoading();
        blockLayout.setCaptcha(data);
        if (needsRefresh) {
            needsRefresh = false;
            blockLayout.onRefreshed();
        }
    }

    @Override
    public void onLoadFailed(String message) {
        blockLayout.hideLoading();
        blockLayout.showLoadFailed();
        UiHelper.showToastText(message);
    }
}
