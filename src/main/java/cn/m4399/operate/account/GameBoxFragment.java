/*
 * A fragment with no view of its own that starts the game box OAuth flow as soon as it is created.
 * When a provider is staged and the inherited provider reports an activity, it hands the OAuth
 * action from its arguments to the GameBoxOauth helper. Later activity results go to that same
 * helper. Otherwise it rebuilds the AppContext configuration, shows a broken-state toast, reports
 * failure code 5 to LoginManager and closes itself.
 */
package cn.m4399.operate.account;

import result.Result;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;

public class GameBoxFragment extends app.operate.ui.ProviderFragment {

    /**
     * One helper instance serves both onCreate, which starts the flow, and onActivityResult, which
     * receives its outcome, so it must live as long as the fragment.
     */
    private final GameBoxOauth oauthHelper = new GameBoxOauth();

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initView() {

    }

    /**
     * Layout id 0 and a null view mean the fragment puts nothing on screen; it exists only to
     * drive the OAuth flow and receive activity results.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded after super runs; the helper is given the hosting activity to
        // finish the flow.
        oauthHelper.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The staged provider may be null, which sends control to the error branch below.
        OperateConfig stagedProvider = SessionManager.getInstance().getProvider();
        try {
            if (stagedProvider != null && getProvider().hasActivity()) {
                Bundle arguments = getArguments();
                if (arguments != null) {
                    // When the arguments lack the key, the default game center OAuth action is
                    // used.
                    oauthHelper.startGameBoxOauth(this, arguments.getString(
                            "LoginRelayFragment.KEY_ACTION_OAUTH",
                            "com.m4399.gamecenter.action.OAUTH"));
                } else {
                    Logger.verboseObject("GameBoxFragment onCreate getArguments is null");
                }
            } else {
                if (getContext() != null) {
                    // The configuration takes its game key and notch setting from the staged
                    // provider when one exists, and null and false when it does not, before the
                    // error is reported.
                    AppContext.AnimState configurer = new AppContext.AnimState(getContext()
                            .getApplicationContext());
                    configurer.gameKey(stagedProvider == null ? null : stagedProvider.getGameKey())
                            .moduleName(DeviceManager.MODULE_NAME)
                            .sdkName(ResUtils.getString(ResUtils.getStringId("m4399_ope_init_prompt_sdk_name")))
                            .version(DeviceManager.getVersion()).buildType("release").flavor("operate")
                            .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .enterAnim(ResUtils.getAnim("m4399_ope_support_slide_in_right"))
                            .exitAnim(ResUtils.getAnim("m4399_ope_support_slide_out_left"))
                            .popEnterAnim(ResUtils.getAnim("m4399_ope_support_slide_in_left"))
                            .popExitAnim(ResUtils.getAnim("m4399_ope_support_slide_out_right"))
                            .animStyle(ResUtils.getStyle("m4399.Anim.Slide"))
                            .compatNotch(stagedProvider != null && stagedProvider.isCompatNotch())
                            .landscape(true);
                    AppContext.setup(configurer);

                    UiHelper.showToast(ResUtils.getStringId("m4399_error_broken_state"));
                    // The failure reaches LoginManager before the fragment closes, so a waiting
                    // login flow is always told why it ended.
                    LoginManager.getInstance().handleAuthResult(new Result<>(5,
                            false, ResUtils.getStringId("m4399_error_broken_state")));
                    closeFragment();
                } else {
                    Logger.verboseObject("GameBoxFragment onCreate getContext is null");
                }
            }
        } catch (Exception e) {
            // Any exception in this sequence is only printed and onCreate returns normally, so a
            // failure before handleAuthResult reports nothing to LoginManager.
            e.printStackTrace();
        }
    }
}
