/*
 * Shows a modal anti-addiction notice built from a NoticeConfig. It has a title and body whose
 * %before_start% placeholder is filled with a formatted countdown, an optional remaining-time row,
 * an optional detail row, and two buttons whose link text is made clickable. One shared
 * ForegroundTimer drives every countdown started from initViews. When a task reaches its
 * threshold, the timer stops, the current user is verified again, and the dialog closes and calls
 * proceed on the anti-addiction tool. Link labels tapped in the aligned text views come back
 * through onResult, and every dismissal is deferred by 800 ms.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.operate.ui.JumpHandler;
import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.NoticeConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.ForegroundTimer;
import floatball.AssistController;
import result.Result;

public class AntiAddictionDialog extends ContentDialog implements ResultCallback5<String> {
    private final CharSequence negativeText, positiveText;
    public String title;
    private final String content;
    /**
     * Templates for the remaining-time row: remainingTitle is shown while time left is at or above
     * timeThresholdSec, remainingTimeText once below it, and remainingTime is the time text that
     * may hold %before_start%.
     */
    public String timeFormatTitle, timeFormatContent, remainingTitle, remainingTimeText, remainingTime;
    /**
     * Seconds left to count down; 0 or less shows static text and starts no countdown.
     */
    public long timeLeftSec;
    /**
     * Below this many seconds the remaining-time row swaps its title and formats time with
     * timeFormatContent instead of timeFormatTitle.
     */
    public long timeThresholdSec;
    private final String detail;
    /**
     * Created lazily by startCountdown and shared by every countdown; timerTask keeps only the
     * most recently added task, which is the one stopTimer detaches.
     */
    private ForegroundTimer timer;
    private ForegroundTimer.AbsoluteConditionTask timerTask;
    private final View.OnClickListener detailClickListener;
    private final float dimAmount;

    AntiAddictionDialog(Activity activity, NoticeConfig noticeCfg,
                        View.OnClickListener detailClickListener,
                        DialogInterface.OnClickListener negativeListener,
                        DialogInterface.OnClickListener positiveListener) {
        // The wider width is chosen only when the config has body tips; the buttons take the
        // config's texts and listeners directly.
        super(activity, new BaseDialog.DialogBuilder()
                .layout(ResUtils.layout("m4399_ope_aga_dialog"))
                .width(ResUtils.dimen(TextUtils.isEmpty(noticeCfg.tips) ? "m4399_dialog_width_normal" : "m4399_ope_dialog_width_big"))
                .negative(noticeCfg.negativeText(), negativeListener)
                .positive(noticeCfg.positiveText(), positiveListener));

        setCanceledOnTouchOutside(false);
        // Link taps and JumpHandler calls read getOwnerActivity, so the owner must be set here.
        setOwnerActivity(activity);

        negativeText = noticeCfg.negativeText();
        positiveText = noticeCfg.positiveText();

        title = noticeCfg.content;

        content = noticeCfg.tips;
        // Stays an empty string when the config has no link, which leaves the detail row untouched
        // in initViews.
        detail = noticeCfg.link != null ? noticeCfg.link.name : "";
        this.detailClickListener = detailClickListener;
        timeLeftSec = noticeCfg.beforeStart;
        timeThresholdSec = noticeCfg.beforeStartCountdown;
        timeFormatTitle = noticeCfg.beforeStartFormat;
        timeFormatContent = noticeCfg.beforeStartCountdownFormat;
        remainingTitle = noticeCfg.beforeStartTitle;
        remainingTimeText = noticeCfg.beforeStartCountdownTitle;
        remainingTime = noticeCfg.beforeStartText;
        dimAmount = noticeCfg.transparency;

        // Runs at construction, before the dialog is shown, and only when the init config reports
        // usageClash and this notice has logoutOnClose set.
        if (DeviceManager.getInstance().getInitState().antiConfig.usageClash && noticeCfg.logoutOnClose) {
            AccountFlows.resetAgreement();
        }
    }

    /**
     * Adds a countdown of second seconds to the shared timer and writes the remaining time into
     * targetView on each tick, using content as the template that holds timePattern. A non-null
     * titleView selects the remaining-row mode, where the title is swapped and the time is
     * formatted with timeFormatContent once it drops below timeThresholdSec.
     */
    private void startCountdown(
            final TextView titleView, final View targetView,
            long second,
            final String content, final String timePattern) {
        // Reused across calls, so the title, body and remaining-time countdowns all tick on one
        // timer.
        if (timer == null) {
            timer = new ForegroundTimer(1L);
        }
        timerTask = new ForegroundTimer.AbsoluteConditionTask(second) {
            @Override
            public void onTick(boolean isInForeground, long firstTickDelayedSec,
                               long nowSleptSec, long planNextTickSec) {
                Logger.verbose("====== AbsoluteConditionTask %s: Do task when threshold(%s sec) reached, now sleepSec: %s sec",
                        hashCode(), threshold, nowSleptSec);

                // Reaching the threshold stops the timer and starts the login check, but this tick
                // still falls through and paints the clamped value 0.
                if (nowSleptSec >= threshold) {
                    stopTimer();
                    checkLoginAndDismiss();
                }

                // Goes negative if a tick arrives late, so every use clamps it to 0. Example:
                // threshold 120 and nowSleptSec 45 give 75, which formats as 1 min 15 sec.
                long restSec = threshold - nowSleptSec;
                // Aligned text is repainted on every tick with color 666666 and the arguments 4
                // and 14, whatever initViews used first.
                if (targetView instanceof AlignTextView) {
                    if (content.contains(timePattern)) {
                        ((AlignTextView) targetView).updateAlignText(
                                content.replaceAll(timePattern, formatTimeText(restSec < 0 ? 0 : restSec, timeFormatTitle)),
                                ResUtils.color("m4399_ope_color_666666"), 4, 14);
                    }
                } else if (targetView instanceof TextView) {
                    String html = null;
                    // Use common countdown
                    if (titleView == null && content.contains(timePattern)) {
                        html = content.replaceAll(timePattern, formatTimeText(restSec < 0 ?
                                0 : restSec, timeFormatTitle));
                    } else if (titleView != null) {
                        // 1st: set title
                        if (restSec == timeThresholdSec - 1) {
                            titleView.setText(remainingTimeText);
                        }
                        // 2nd: set time
                        if (restSec >= timeThresholdSec) {
                            return;
                        }
                        // In this mode the whole text becomes the formatted time, and the
                        // remainingTime template is not reused.
                        html = formatTimeText(restSec < 0 ? 0 : restSec, timeFormatContent);
                    }
                    if (null != html) {
                        ((TextView) targetView).setText(
                                Html.fromHtml(html)
                        );
                    }
                }
            }
        };
        // Each call adds one more listener and calls startNow on the same timer.
        timer.addTickListener(timerTask);
        timer.startNow();
    }

    /**
     * Re-verifies the current user after a countdown ends. A retry result only shows its message
     * as a toast and leaves the dialog open, although the timer is already stopped. Any other
     * result closes the dialog, clearing the session first for an accepted code.
     */
    private void checkLoginAndDismiss() {
        DeviceManager.getInstance().getAntiTool().verifyUser(
                DeviceManager.getInstance().getUser(),
                true,
                false,
                new ResultCallback5<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> r) {
                        if (LoginResults.needsRetry(r)) {
                            UiHelper.showToastText(r.message());
                            return;
                        }
                        if (LoginResults.isAcceptedCode(r)) {
                            LoginResults.clearSession();
                        }
                        dismiss();

                        // dismiss only posts the close, so proceed runs about 800 ms before the
                        // window actually goes.
                        DeviceManager.getInstance().getAntiTool().proceed();
                    }
                });
    }

    private void stopTimer() {
        // Both must be set; nulling them lets a later startCountdown build a fresh timer and makes
        // repeated calls do nothing.
        if (timer != null && timerTask != null) {
            timer.cancel();
            timer.removeTickListener(timerTask);
            timer = null;
            timerTask = null;
        }
    }

    /**
     * Splits second into days, hours within the day, minutes and seconds, and substitutes them
     * without zero padding. Example: 90061 gives 1, 1, 1, 1, and 3725 with %hour%:%min%:%sec%
     * gives 1:2:5. Days are not folded into hours, so a pattern without %day% drops whole days. An
     * empty pattern gives an empty string, and a pattern with no placeholder is returned
     * unchanged.
     */
    private String formatTimeText(long second, String pattern) {
        long day = second / (3600 * 24);
        long hour = second % (3600 * 24) / 3600;
        long min = second % 3600 / 60;
        long sec = second % 60;
        if (TextUtils.isEmpty(pattern)) {
            return "";
        } else if (!pattern.contains("%day%") && !pattern.contains("%hour%")
                && !pattern.contains("%min%") && !pattern.contains("%sec%")) {
            return pattern;
        }

        // eg: %day%天%hour%:%min%:%sec%秒
        String text = "";
        String pattern_content = pattern;
        if (pattern.contains("%day%")) {
            text = pattern_content.replace("%day%", "" + day);
        }
        if (pattern.contains("%hour%")) {
            // text is still empty only when no earlier placeholder was replaced, so the first
            // substitution starts from the pattern and later ones build on its result.
            if (text.isEmpty()) {
                text = pattern_content.replace("%hour%", "" + hour);
            } else {
                text = text.replace("%hour%", "" + hour);
            }
        }

        if (pattern.contains("%min%")) {
            if (text.isEmpty()) {
                text = pattern_content.replace("%min%", "" + min);
            } else {
                text = text.replace("%min%", "" + min);
            }
        }

        if (pattern.contains("%sec%")) {
            if (text.isEmpty()) {
                text = pattern_content.replace("%sec%", "" + sec);
            } else {
                text = text.replace("%sec%", "" + sec);
            }
        }
        return text;
    }

    /**
     * Sets the config's transparency as the dim level behind the dialog; initViews calls it once
     * the window exists.
     */
    private void setDimAmount(float value) {
        Window w = getWindow();
        WindowManager.LayoutParams params = w.getAttributes();
        params.dimAmount = value;
        w.setAttributes(params);
    }

    @Override
    public void dismiss() {
        // new Handler() binds to the calling thread's looper, so dismiss needs a thread that has
        // one. The 800 ms delay postpones both the timer stop and the real dismissal, and any
        // error from closing is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                try {
                    AntiAddictionDialog.super.dismiss();
                } catch (Throwable ignore) {
                }
            }
        }, 800);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the dialog is first reported to the network switch, then handled as
        // usual.
        DeviceManager.getInstance().getNetworkSwitch().onTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * Replaces a URLSpan with a ClickableSpan that has no underline and covers the whole text
     * rather than the original span range, keeping the original span flags. A tap hands the span's
     * URL to JumpHandler with the owner activity.
     */
    private void replaceUrlSpan(final SpannableStringBuilder builder, final URLSpan urlSpan) {
        int flag = builder.getSpanFlags(urlSpan);
        ClickableSpan url = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // jump
                JumpHandler.handleUrlAction(getOwnerActivity(),
                        this, urlSpan.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        builder.setSpan(url, 0, builder.length(), flag);
        builder.removeSpan(urlSpan);
    }

    /**
     * Works on a copy of the current text. Only when the copy holds URLSpans is the text replaced,
     * the tap highlight made transparent, link movement enabled and the view's own click listener
     * cleared, so taps reach the link through the movement method.
     */
    private void makeLinksClickable(TextView view) {
        CharSequence text = view.getText();
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        URLSpan[] spans = builder.getSpans(0, text.length(), URLSpan.class);

        if (spans.length > 0) {
            for (URLSpan urlSpan : spans) {
                replaceUrlSpan(builder, urlSpan);
            }
            view.setText(builder);
            view.setHighlightColor(ResUtils.color(android.R.color.transparent));
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setOnClickListener(null);
        }
    }

    @Override
    protected void initViews() {
        // When both button texts are empty, 20 dp of bottom padding is added to the parent layout.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            findViewById(ResUtils.id("m4399_ope_id_fll_aga_parent")).setPadding(0, 0, 0, ResUtils.dpToPx(20));
        }

        AlignTextView atvTitle = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        String titleTips = "";
        // The first text uses timeFormatTitle; the countdown started below keeps replacing the
        // placeholder in the original template.
        if (!TextUtils.isEmpty(title) && title.contains("%before_start%")) {
            titleTips = title.replaceAll("%before_start%",
                    formatTimeText(timeLeftSec, timeFormatTitle));
        } else {
            titleTips = title;
        }
        atvTitle.setAlignText(titleTips, ResUtils.color("m4399_ope_color_666666"), 4, 15);
        // A countdown starts only when time remains and the template holds the placeholder.
        if (timeLeftSec > 0 && !TextUtils.isEmpty(title) &&
                title.contains("%before_start%")) {
            startCountdown(null, atvTitle, timeLeftSec, title, "%before_start%");
        }

        AlignTextView atvContent = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_content"));
        String contentText = "";
        if (!TextUtils.isEmpty(content) && content.contains("%before_start%")) {
            contentText = content.replaceAll("%before_start%",
                    formatTimeText(timeLeftSec, timeFormatTitle));
        } else {
            contentText = content;
        }
        atvContent.setAlignText(contentText, ResUtils.color("m4399_ope_color_888888"), 3, 12);
        if (timeLeftSec > 0 && !TextUtils.isEmpty(content) && content.contains("%before_start%")) {
            startCountdown(null, atvContent, timeLeftSec, content, "%before_start%");
        }

        // Taps on link labels in either text reach onResult.
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);

        // The remaining-time row is filled only when both a countdown and a switch threshold are
        // set.
        if (timeLeftSec > 0 && timeThresholdSec > 0) {
            TextView tvTitle = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_remaining_title"));
            TextView tvTime = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_remaining_time"));
            // At or above the threshold, the row starts with remainingTitle and tvTitle is handed
            // to the countdown to be swapped later. Below it, the final title is shown at once and
            // tvTime counts down from its own template using timeFormatTitle.
            boolean isTitleSet = (timeLeftSec >= timeThresholdSec);
            String text = isTitleSet ? remainingTitle : remainingTimeText;
            tvTitle.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            tvTitle.setText(Html.fromHtml(text));

            tvTime.setVisibility(TextUtils.isEmpty(remainingTime) ? View.GONE : View.VISIBLE);
            // Without remainingTime, no countdown is started for this row.
            if (tvTime.getVisibility() != View.GONE) {
                tvTime.setText(Html.fromHtml(remainingTime.contains("%before_start%") ?
                        remainingTime.replaceAll("%before_start%", formatTimeText(timeLeftSec, timeFormatTitle))
                        : remainingTime));
                startCountdown(isTitleSet ? tvTitle : null, tvTime, timeLeftSec, remainingTime,
                        "%before_start%");
            }
            // The row container is hidden only when both its title and time are gone.
            boolean isVisible = !(tvTitle.getVisibility() == View.GONE &&
                    tvTime.getVisibility() == View.GONE);
            findViewById(ResUtils.id("m4399_ope_id_ll_remaining")).setVisibility(isVisible ?
                    View.VISIBLE : View.GONE);
        }

        TextView tvDetailTitle = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_detail"));
        if (!TextUtils.isEmpty(detail)) {
            tvDetailTitle.setText(detail);
            View llDetail = findViewById(ResUtils.id("m4399_ope_id_ll_detail"));
            llDetail.setVisibility(View.VISIBLE);
            llDetail.setOnClickListener(detailClickListener);
        }

        setDimAmount(dimAmount);
        DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.ANTI);
    }

    /**
     * Gets the URL of a link label tapped in the title or body and opens it through JumpHandler
     * with the owner activity.
     */
    @Override
    public void onResult(Result<String> result) {
        JumpHandler.handleUrlAction(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void onBindViews() {
        // Link rewriting runs after super.onBindViews and only for buttons that have text.
        super.onBindViews();

        if (!TextUtils.isEmpty(negativeText)) {
            TextView tvNegative = (TextView) findViewById(ResUtils.id("m4399_id_tv_negative"));
            makeLinksClickable(tvNegative);
        }

        if (!TextUtils.isEmpty(positiveText)) {
            TextView tvPositive = (TextView) findViewById(ResUtils.id("m4399_id_tv_positive"));
            makeLinksClickable(tvPositive);
        }

    }
}
