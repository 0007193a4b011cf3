/*
 * Shows the comment prompt with the config's text and up to three buttons, and keeps the
 * "date,count" records in SharedPrefs that the controller checks. The constructor puts a callback
 * on DeviceManager.userCallback, which the route fragment calls with the comment-check result.
 * Success there advances the daily count and closes the dialog, and either outcome shows a toast.
 * The top button opens the route fragment, and the negative button records a "not again" day. The
 * close icon and positive button advance the daily count, and positive also restarts the
 * controller's countdown while today's limit is not met.
 */
package app.comment;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import app.operate.ui.JumpHandler;
import app.ui.FragmentLauncher;
import app.ui.BaseDialog;

import result.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/** 二次体验对话框，引导用户评论。*/
public class CommentDialog extends BaseDialog
        implements ResultCallback5<String>, View.OnClickListener,
        Observer {

    private final CommentConfig config;

    public CommentDialog(Activity owner, final CommentConfig config) {
        super(owner, new DialogBuilder()
                .layout(ResUtils.layout("m4399_ope_comment_dialog"))
                .width(ResUtils.dimen("m4399_dialog_width_304")));

        setOwnerActivity(owner);
        this.config = config;

        // This replaces whatever callback was stored before, so the most recently built dialog
        // receives the comment result.
        DeviceManager.getInstance().userCallback = new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                boolean isSuccess = result.isSuccess();
                if (isSuccess) {
                    advanceExperienceCount();
                    dismiss();// 关闭二次体验对话框
                }

                UiHelper.showToastText(isSuccess ? config.successText : config.notCommentText);
            }
        };
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        // A null config shows an error toast and closes at once, before the user observer is
        // added.
        if (config == null) {
            UiHelper.showToast(ResUtils.stringId("m4399_error_broken_state"));
            dismiss();
            return;
        }

        DeviceManager.getInstance().addUserObserver(this);

        ImageView btnClose = findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        btnClose.setVisibility(config.showCloseButton ? View.VISIBLE : View.GONE);
        btnClose.setOnClickListener(this);

        AlignTextView content = findViewById(ResUtils.id("m4399_ope_id_atv_message"));
        // Link clicks in the content text are reported to this dialog's onResult.
        content.setContent(config.content, ResUtils.color("m4399_ope_color_333333"), 3, 16);
        content.setOnALabelClick(this);

        Button btnTop = findViewById(ResUtils.id("m4399_ope_id_btn_top"));
        Button btnNegative = findViewById(ResUtils.id("m4399_ope_id_btn_negative"));
        Button btnPositive = findViewById(ResUtils.id("m4399_ope_id_btn_positive"));

        // A button whose name is empty stays hidden. The config always holds all three
        // ButtonConfig objects, so these field reads do not hit null.
        bindButton(btnTop, config.topButton.name);
        bindButton(btnNegative, config.negativeButton.name);
        bindButton(btnPositive, config.positiveButton.name);

        // The divider shows only when both the negative and positive buttons are visible.
        findViewById(ResUtils.id("m4399_ope_id_line"))
                .setVisibility(
                        btnNegative.getVisibility() == View.VISIBLE
                                && btnPositive.getVisibility() == View.VISIBLE
                                ? View.VISIBLE : View.GONE
                );
    }

    private void bindButton(Button button, String name) {
        if (TextUtils.isEmpty(name)) {
            button.setVisibility(View.GONE);
            return;
        }

        // Button names may carry HTML markup, rendered through Html.fromHtml.
        button.setText(Html.fromHtml(name));
        button.setOnClickListener(this);
    }

    /** @return 是否体验到了上限 */
    private boolean advanceExperienceCount() {
        // Returns true when today's limit is met. A missing record or one from another day
        // restarts at count 1 and returns false. A count below times is incremented, and reaching
        // times also records a not-prompt day. Example: times 3 with today's count 2 saves 3,
        // records not-prompt and returns true; a count already at 3 is left as is and returns
        // true.
        String record = SharedPrefs.getString("key_comment_experience_again_times", "");

        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        if (TextUtils.isEmpty(record) || !record.split(",")[0].equals(date)) {
            SharedPrefs.saveString("key_comment_experience_again_times",
                    date + "," + 1);
            return false;
        }

        if (Integer.parseInt(record.split(",")[1]) < this.config.times) {
            int times = Integer.parseInt(record.split(",")[1]) + 1;
            SharedPrefs.saveString("key_comment_experience_again_times",
                    date + "," + times);
            if (times < this.config.times) {
                return false;
            }

            recordNotPromptTimes();
        }

        return true;
    }

    /** 用户点不再提示时记录总次数。 */
    private void recordNotPromptTimes() {
        // Changes the record at most once per day. An empty record starts at 1 and a record dated
        // today is left alone. Otherwise the count is raised with today's date, but only while it
        // is below totalTimes. Example: an earlier day with count 1 and totalTimes 3 becomes today
        // with count 2.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String notPromptTimeRecord = SharedPrefs.getString("key_comment_not_prompt_times", "");
        if (TextUtils.isEmpty(notPromptTimeRecord)) {
            SharedPrefs.saveString("key_comment_not_prompt_times", date + "," + 1);
            return;
        }

        if (notPromptTimeRecord.split(",")[0].equals(date)) {
            return;
        }

        if (Integer.parseInt(notPromptTimeRecord.split(",")[1]) < this.config.totalTimes) {
            int notPromptTimes = Integer.parseInt(notPromptTimeRecord.split(",")[1]) + 1;
            String notPromptTimesStr = date + "," + notPromptTimes;
            SharedPrefs.saveString("key_comment_not_prompt_times", notPromptTimesStr);
        }
    }

    /**
     * Receives the link data from the content view and hands it to JumpHandler together with this
     * dialog.
     */
    @Override
    public void onResult(Result<String> result) {
        // 处理文字链接点击
        JumpHandler.handleUrlAction(DeviceManager.getInstance().getActivity(), this,
                result.getData());
    }

    @Override
    public void dismiss() {
        // With cycle 0 every way of closing runs resumePrompt, which may restart a countdown after
        // rechecking the limit and comment state.
        if (this.config != null && this.config.cycle == 0) {
            DeviceManager.getInstance().commentController.resumePrompt();
        }
        DeviceManager.getInstance().removeUserObserver(this);
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResUtils.id("m4399_ope_id_iv_close")) {
            advanceExperienceCount();
            dismiss();
        } else if (id == ResUtils.id("m4399_ope_id_btn_top")) {
            // The dialog stays open; the route fragment later reports the comment result through
            // userCallback.
            FragmentLauncher.of(getOwnerActivity(), OperateActivity.class)
                    .to(CommentRouteActivity.class)
                    .theme(ResUtils.style("m4399.Operate.Theme.Activity.Translucent"))
                    .start();
        } else if (id == ResUtils.id("m4399_ope_id_btn_negative")) {
            recordNotPromptTimes();
            dismiss();
        } else if (id == ResUtils.id("m4399_ope_id_btn_positive")) {
            // The countdown restarts only while advanceExperienceCount reports today's limit not
            // yet met. startCountdown stops any timer that resumePrompt may have started, so two
            // never run together.
            dismiss();
            if (advanceExperienceCount()) {
                return;
            }

            // 再次体验
            DeviceManager.getInstance().commentController.startCountdown(this.config);
        }

    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // 用户变化，关闭二次体验对话框
            try {
                // Any Throwable from dismiss during a user-change notification is ignored.
                dismiss();
            } catch (Throwable e) {
                // do nothing
            }

        }
    }

}
