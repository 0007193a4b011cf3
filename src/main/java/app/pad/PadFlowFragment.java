/*
 * Shows the three-step pad verification screen (network connected, game box installed at a
 * supported version, this game purchased) and closes with success once all three pass. Each step
 * is an int array in the static steps table holding the step number, title string id, action
 * string id or 0, and status, and updateStepState renders it through bindStepView. refreshStatus
 * re-evaluates the steps in order on every resume. Putting the third step into status 2 makes
 * updateStepState ask the game box through GameBoxHelper.checkGamePaid, and onActivityResult turns
 * the answer into a failure state with an action, or into startReport, which plays the success
 * animation and answers GameBoxHelper.callback.
 */
package app.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import result.Result;
import app.ui.BaseFragment;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.GameCenterUpdater;
import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;

public class PadFlowFragment extends BaseFragment {

    private PadStateReceiver receiver;
    /**
     * Last answer from the purchase check: -1 means none yet, 1 not logged in, 2 not purchased, 3
     * passed, and 4 lets the retry action re-run the check. It is reset to -1 in onPause, so the
     * check runs again on the next resume.
     */
    private int result = -1;
    /**
     * True while a purchase check is outstanding; it stops updateStepState from launching a second
     * check until onActivityResult clears it.
     */
    private boolean loading;
    /**
     * Rebuilt in setupActions. Row i holds step i+1, and bindStepView uses step[0]-1 as the child
     * index, so the rows must be added in step order.
     */
    private static int[][] steps;

    /**
     * Must run before refreshStatus, since it both fills steps and inflates the three rows; titles
     * start at the pending strings and every status starts at -1.
     */
    private void setupActions() {
        steps = new int[][]{
                new int[]{1, ResUtils.string("m4399_pad_connect_network"), 0, -1},
                new int[]{2, ResUtils.string("m4399_pad_install_game_box"), 0, -1},
                new int[]{3, ResUtils.string("m4399_pad_purchased"), 0, -1}
        };

        addStep(steps[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PadStateReceiver.openNetworkSettings(getContext());
            }
        });
        addStep(steps[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is true only when refreshStatus has set this step's action
                // to the upgrade string, which it does when an older game box is installed.
                new GameCenterUpdater().downloadLatest(getActivity(),
                        steps[1][2] == ResUtils.string("m4399_pad_upgrade_now"),
                                        ResUtils.string("m4399_ope_game_box_from_pad"));
            }
        });
        addStep(steps[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SystemChecks.isNetworkAvailable()) {
                    UiHelper.showToast(ResUtils.string("m4399_network_error_no_connection"));
                    return;
                }

                // After openLogin or openGameDetail the fragment pauses and result drops to -1, so
                // the next resume restarts the purchase check by itself; for result 0 the click
                // only checks the network.
                if (result == 1) {
                    GameBoxHelper.openLogin(getContext());
                } else if (result == 2) {
                    GameBoxHelper.openGameDetail(getContext());
                } else if (result == 4) {
                    steps[2][3] = 2;
                    updateStepState(steps[2]);
                }
            }
        });
    }

    private void playSuccessAnimation() {
        final RelativeLayout verifyLayout = (RelativeLayout) findView(ResUtils.id("m4399_pad_verify_layout"));
        int fromHeight = verifyLayout.getMeasuredHeight();
        // This is 74dp converted to pixels with rounding. For example, density 3 gives 74*3+0.5 =
        // 222.5, truncated to 222; when the fragment is not added, the fixed factor gives 160.
        int toHeight = (int) (74 * (isAdded() ?
                        getResources().getDisplayMetrics().density : 2.162162f) + 0.5f);
        // Collapses the verify panel from its measured height to that target over 500 ms, writing
        // the layout height on each frame.
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setViewVisible(ResUtils.id("m4399_pad_verify_container"), false);
                setViewVisible(ResUtils.id("m4399_pad_success"), true);
                setViewVisible(ResUtils.id("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback fires 800 ms after the collapse ends, and then the screen closes.
                verifyLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 校验成功关闭 :
                        GameBoxHelper.callback.onResult(Result.SUCCESS);
                        close();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = verifyLayout.getLayoutParams();
                lp.height = (Integer) animation.getAnimatedValue();
                verifyLayout.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    private View bindStepView(LinearLayout flowLayout, int[] step) {
        View stepLayout = flowLayout.getChildAt(step[0] - 1);
        ((TextView) stepLayout.findViewById(ResUtils.id("m4399_pad_tv_step"))).setText(String.valueOf(step[0]));

        TextView todoText = (TextView) stepLayout.findViewById(ResUtils.id("m4399_pad_tv_title"));
        // The title is 172dp wide in landscape and 126dp otherwise; landscape requires the
        // provider to be landscape and the activity not to have requested portrait.
        boolean useLandscape = !SessionManager.getInstance().getProvider().isPortrait()
                                && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        todoText.setMaxWidth(ResUtils.dpToPx(useLandscape ? 172f : 126f));
        todoText.setText(step[1]);

        TextView actionText = (TextView) stepLayout.findViewById(ResUtils.id("m4399_pad_tv_set_action"));
        // An action id of 0 keeps whatever action text the row already shows.
        if (step[2] != 0) {
            actionText.setText(step[2]);
        }
        if (step[3] == -1) {
            flowLayout.getChildAt(step[0] - 1).findViewById(ResUtils.id("m4399_pad_line")).setVisibility(View.GONE);
        } else {
            flowLayout.getChildAt(step[0] - 1).findViewById(ResUtils.id("m4399_pad_line")).setVisibility(View.VISIBLE);
        }

        return stepLayout;
    }

    // status:
    //     -1 - 未就绪
    //      0 - 完成
    //      3 - 错误
    //   其他 - 进行中
    private void updateStepState(int[] step) {
        // The defaults are for the in-progress case, meaning any status other than -1, 0 or 3:
        // light circle, dark title and a visible spinner.
        int color1 = ResUtils.color("m4399_pad_color_white_dedede");
        int color2 = ResUtils.color("m4399_pad_color_black_de000000");
        int progressView = View.VISIBLE;
        int doneView = View.VISIBLE;
        int actionView = View.GONE;

        if (step[3] == -1) {
            color2 = ResUtils.color("m4399_pad_color_gray_40000000");
            progressView = View.GONE;
        } else if (step[3] == 3) {
            color1 = ResUtils.color("m4399_ope_color_ff5b45");
            color2 = ResUtils.color("m4399_ope_color_ff5b45");
            progressView = View.GONE;
            doneView = View.GONE;
            actionView = View.VISIBLE;
        } else if (step[3] == 0) {
            color1 = ResUtils.color("m4399_ope_color_primary");
            color2 = ResUtils.color("m4399_ope_color_primary");
            progressView = View.GONE;
        }

        LinearLayout flowLayout = (LinearLayout) findView(ResUtils.id("m4399_pad_id_ll_item"));
        View stepLayout = bindStepView(flowLayout, step);

        TextView todoText = (TextView) stepLayout.findViewById(ResUtils.id("m4399_pad_tv_step"));
        GradientDrawable sd = (GradientDrawable) todoText.getBackground();
        sd.setColor(getResources().getColor(color1));
        ((TextView) stepLayout.findViewById(ResUtils.id("m4399_pad_tv_title"))).setTextColor(getResources().getColor(color2));

        TextView actionText = (TextView) stepLayout.findViewById(ResUtils.id("m4399_pad_tv_set_action"));
        actionText.setVisibility(actionView);

        View progress = stepLayout.findViewById(ResUtils.id("m4399_pad_progress"));
        progress.setVisibility(progressView);
        // A -1 step leaves the done icon as it was and does not clear the spinner animation.
        if (step[3] != -1) {

            if (progressView == View.GONE) {
                stepLayout.findViewById(ResUtils.id("m4399_pad_iv_ok")).setVisibility(doneView);
                progress.clearAnimation();
            } else if (!loading) {
                progress.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        ResUtils.anim("m4399_ope_rotate_refresh")));

                GameBoxHelper.checkGamePaid(this);
                loading = true;
            }
        }
    }

    private void addStep(int[] step, View.OnClickListener listener) {
        LinearLayout flowLayout = (LinearLayout) findView(ResUtils.id("m4399_pad_id_ll_item"));

        flowLayout.addView(AppContext.inflate(ResUtils.layout("m4399_pad_flow_item")));

        View stepLayout = bindStepView(flowLayout, step);
        stepLayout.findViewById(ResUtils.id("m4399_pad_tv_set_action")).setOnClickListener(listener);
        // The last row hides its m4399_ope_id_view_line view, since no step follows it.
        if (step[0] == 3) {
            flowLayout.getChildAt(step[0] - 1).findViewById(ResUtils.id("m4399_ope_id_view_line")).setVisibility(View.GONE);
        }
    }

    private void startReport(String reportUrl, String uid) {
        // The reporter is local, but it keeps running on its own scheduler after this method
        // returns.
        final GameReporter reporter = new GameReporter();
        reporter.setReportUrl(reportUrl);
        reporter.setUid(uid);

        steps[2][1] = ResUtils.string("m4399_pad_purchased_this_game");
        steps[2][3] = 0;
        updateStepState(steps[2]);

        // The third step's done state is shown for 500 ms before reporting starts and the success
        // animation runs.
        findView(ResUtils.id("m4399_pad_verify_layout")).postDelayed(new Runnable() {
            @Override
            public void run() {
                reporter.startReporting(getContext());

                playSuccessAnimation();
            }
        }, 500);
    }

    /**
     * Checks run in order and stop at the first failure. With no network, only step 1 changes; a
     * missing or old game box marks step 2 as an error and returns step 3 to not ready.
     */
    void refreshStatus() {
        // 1. 检查网络:
        if (!SystemChecks.isNetworkAvailable()) {
            steps[0][1] = ResUtils.string("m4399_pad_un_connect_network");
            steps[0][3] = 3;
            updateStepState(steps[0]);
            return;
        }

        steps[0][1] = ResUtils.string("m4399_pad_connected_network");
        steps[0][3] = 0;
        updateStepState(steps[0]);

        // 2. 检查游戏盒安装成功
        String versionName = AppUtils.loadGameBoxVersionName();
        // The version is compared with String.compareTo against 3.8.1. An empty name means the
        // game box is absent; a non-empty lower one means it needs an upgrade.
        if (!TextUtils.isEmpty(versionName)
                && versionName.compareTo("3.8.1") >= 0) {
            steps[1][1] = ResUtils.string("m4399_pad_installed_game_box");
            steps[1][3] = 0;
            updateStepState(steps[1]);
        } else {
            boolean toUpgrade = !TextUtils.isEmpty(versionName);

            steps[1][1] = ResUtils.string(toUpgrade ? "m4399_pad_game_box_version_is_lower"
                                               : "m4399_pad_not_installed_game_box");
            steps[1][2] = ResUtils.string(toUpgrade ? "m4399_pad_upgrade_now"
                                               : "m4399_pad_install_now");
            steps[1][3] = 3;
            updateStepState(steps[1]);

            // 游戏盒未支持时更新第 3 步
            steps[2][1] = ResUtils.string("m4399_pad_purchased");
            steps[2][3] = -1;
            updateStepState(steps[2]);
            return;
        }

        // 游戏盒已支持时更新第 3 步
        if (result == -1) {
            steps[2][3] = 2;
            updateStepState(steps[2]);
        }
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.layout("m4399_pad_flow_fragment");
    }

    @Override
    protected void initViews() {
        // 设置流程窗口的宽度
        RelativeLayout flowView = (RelativeLayout) findView(ResUtils.id("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) flowView.getLayoutParams();
        // The panel is 404dp wide in landscape and 304dp otherwise, and the layout params are
        // applied either way.
        if (SystemChecks.isAlive(getActivity())) {
            lp.width = ResUtils.dpToPx(!SessionManager.getInstance().getProvider().isPortrait()
                                  && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                  ? 404f : 304f);
        }
        flowView.setLayoutParams(lp);

        setupActions();

        // 网络变化及应用安装监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        // The receiver listens for connectivity changes and for packages being added, replaced or
        // removed, and it is unregistered in onDestroy.
        receiver = new PadStateReceiver(this);
        if (SystemChecks.isAlive(getActivity())) {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first so that a retry or a later resume can launch a new check.
        loading = false;

        switch (requestCode) {
            case 2:
                // Failure with a retry action is the default. It is used when data is null or when
                // the result extra is anything other than 1, 2 or 3; result falls back to 0 when
                // the extra is missing.
                steps[2][1] = ResUtils.string("m4399_pad_failure");
                steps[2][2] = ResUtils.string("m4399_pad_retry");
                steps[2][3] = 3;

                if (data == null) {
                    updateStepState(steps[2]);
                    return;
                }
                result = data.getIntExtra("result", 0);
                // For example, result 2 shows the not-purchased title with a purchase action, and
                // clicking that action opens the game detail page.
                if (result == 3) {
                    startReport(data.getStringExtra("report_url"), data.getStringExtra("uid"));
                    return;
                } else if (result == 1) {
                    steps[2][1] = ResUtils.string("m4399_pad_un_login");
                    steps[2][2] = ResUtils.string("m4399_pad_login_now");
                } else if (result == 2) {
                    steps[2][1] = ResUtils.string("m4399_pad_un_purchase");
                    steps[2][2] = ResUtils.string("m4399_pad_purchase_now");
                }
                updateStepState(steps[2]);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TextUtils.isEmpty(AppUtils.loadGameBoxVersionName())
            && AppUtils.loadGameBoxVersionName().compareTo("6.3.0.37") < 0) {
            setOrientation(1);
            ImmersiveHelper.resetActivity(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (SystemChecks.isAlive(getActivity())) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Makes the next onResume treat the purchase state as unknown and check it again.
        result = -1;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshStatus();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed by returning true, and it exits the app through AppUtils.exitApp.
        AppUtils.exitApp(DeviceManager.getInstance().getActivity());
        return true;
    }
}
