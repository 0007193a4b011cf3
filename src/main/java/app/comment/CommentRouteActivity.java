package app.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.GameCenterUpdater;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ReportParams;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.provider.DeviceManager;

import app.operate.ui.ProviderFragment;

import result.Result;

public class CommentRouteActivity extends ProviderFragment {

    @Override
    protected void initView() {
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // No view is created; the fragment exists only to launch the intent and receive its
        // result.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchGameBox();
    }

    private void launchGameBox() {
        // The intent names an explicit action and package. Its extras pick the detail route and
        // tab item 3, and carry the game id, uid, client id, access token and device id.
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        DeviceManager deviceManager = DeviceManager.getInstance();
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", deviceManager.getInitState().game.id);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", deviceManager.getUser().uid);
        intent.putExtra("client_id", deviceManager.getInitState().client.id);
        intent.putExtra("access_token", deviceManager.getUser().accessToken);
        intent.putExtra("device_id", deviceManager.getUdid());
        if (SystemChecks.canResolve(intent)) {
            // The trace extra is added only once the intent is known to resolve.
            intent.putExtra("intent_external_trace",
                    new ReportParams().trace(getString(ResUtils.stringId("m4399_ope_comment_trace")))
                            .build());
            Logger.debugFormat(
                    "Use GameBox Intent, action=[%s], extra=[%s]",
                    intent.getAction(), intent.getExtras());
            startActivityForResult(intent, 0);
        } else {
            // The fragment finishes before the download prompt, which is shown over
            // DeviceManager's activity rather than this fragment.
            finish();
            new GameCenterUpdater().downloadWithTipRes(
                    DeviceManager.getInstance().getActivity(),
                    ResUtils.string(ResUtils.stringId("m4399_ope_game_box_down_msg_ask")), false,
                    ResUtils.stringId("m4399_ope_comment_trace"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6.7.0.0 及以后版本的游戏盒才能检查评论结果
        String boxVersion = AppUtils.loadGameBoxVersionName();
        if (!boxVersion.isEmpty() && ActionRouter.compareVersion(boxVersion, "6.7.0.0") >= 0) {
            DeviceManager.getInstance().commentController.checkCommentState(
                    new ResultCallback5<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            // 回传评论检查结果
                            DeviceManager.getInstance().userCallback.onResult(
                                    result.isSuccess() ? Result.SUCCESS : Result.FAILURE);
                        }
                    });
        } else {
            DeviceManager.getInstance().userCallback.onResult(Result.SUCCESS);
        }

        // finish runs right away, before the async check answers; the callback relies only on
        // DeviceManager, not on this fragment.
        finish();
    }
}
