/*
 * Base dialog for one authentication round, with its text, tips, close and skip buttons built from
 * an AuthConfig. Subclasses wire the main button to useFirstStep or useSecondStep. These create an
 * AuthStep handler from a Link on first use and reuse it after that. Each outcome funnels through
 * finish, which reports to the callback only once and then dismisses. The constructor registers a
 * user observer and a cancel receiver, and show registers a repeat receiver; dismiss unregisters
 * all three, and a user change stops any further steps.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.operate.ui.JumpHandler;
import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import result.Result;

import java.util.Observable;
import java.util.Observer;

/**
 * Support showing the content:
 * title, description and other unique context.
 */
class AuthDialog extends ContentDialog {
    /**
     * The action is per app package: each shown dialog broadcasts it and listens for it, so a
     * newer dialog dismisses an older one.
     */
    private static final String ACTION =
            "cm.m4399.operate.LogicDialog." + SessionManager
                    .getInstance().getProvider().getAppPackage();

    AuthConfig config;
    AuthCallback callback;
    private AuthStep.StepHandler firstStep;
    private AuthStep.StepHandler secondStep;
    /**
     * Set once the observed user changes; after that both step methods return without doing
     * anything.
     */
    private boolean stateChanged;

    // Cancel the dialog when the user changes.
    private final Observer stateObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Only updates that carry a UserModel count; other notifications are ignored.
            if (arg instanceof UserModel) {
                stateChanged = true;
                finishWithResId(56, ResUtils.stringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };
    /**
     * Registered in the constructor against the user-center close filter; it ends the round with
     * 55.
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finishWithResId(55, ResUtils.stringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable e) {
                // Ignore...
            }
        }
    };
    /**
     * Dismisses without calling finish, so an older dialog that is replaced never reports to its
     * callback.
     */
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.verboseObject("Authentication dialog REPEAT, just dismiss this");
                dismiss();
            } catch (Throwable e) {
                // Ignore...
            }
        }
    };

    /**
     * The observer and receiver registered here stay live until dismiss, so every path out of the
     * dialog must go through dismiss.
     */
    public AuthDialog(Activity activity, AuthConfig config, AuthCallback callback) {
        super(activity,
                new BaseDialog.DialogBuilder()
                        .title(config.title)
                        .width(ResUtils.getDimen("m4399_dialog_width_304"))
                        .skipVisible(config.hasSkipButton())
                        .layout(ResUtils.layoutId("m4399_ope_auth_logic_dialog")));

        setCanceledOnTouchOutside(false);

        this.config = config;
        this.callback = callback;
        setOwnerActivity(activity);

        Logger.verbose("///=== user LogicDialog: %s", getClass().getName());
        DeviceManager.getInstance().addUserObserver(stateObserver);
        activity.registerReceiver(cancelReceiver, UserCenterHelper.buildCloseFilter());
    }

    private void setupCloseButton() {
        boolean visible = config.closeButton != null;
        ImageView btn = (ImageView) findViewById(ResUtils.id("m4399_ope_auth_logic_close_btn"));
        if (visible) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDenied();
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Recording the current user state makes later AuthFlow.start calls for that state return 53
     * at once, with no request or dialog.
     */
    private void setupSkipButton() {
        bindButton(ResUtils.id("m4399_ope_auth_logic_skip_btn"), config.skipButton);
        setClickListener(ResUtils.id("m4399_ope_auth_logic_skip_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthFlow.skippedStates.add(DeviceManager.getInstance().getUser().state);
                finish(53, ResUtils.getString(ResUtils.stringId("m4399_ope_auth_logic_skip")));
            }
        });
    }

    /**
     * Tips are rendered as HTML; an empty string hides the view, and the null check covers layouts
     * that have no tip view.
     */
    private void setupTipText() {
        TextView tipTextView = (TextView) findViewById(ResUtils.id("m4399_ope_auth_logic_tip_tv"));
        if (tipTextView != null) {
            if (!TextUtils.isEmpty(config.tips)) {
                tipTextView.setVisibility(View.VISIBLE);
                tipTextView.setText(Html.fromHtml(config.tips));
            } else {
                tipTextView.setVisibility(View.GONE);
            }
        }
    }

    private static IntentFilter createActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        return filter;
    }

    /**
     * The handler is built from the first link passed in and then reused, even if a later call
     * passes a link of another type. A null link or an unknown link type ends the round with 57.
     */
    void useSecondStep(AuthConfig.Link link, AuthCallback callback) {
        if (stateChanged) {
            return;
        }
        if (link != null) {
            if (secondStep == null) {
                secondStep = AuthStep.createStep(link);
            }

            Logger.verbose("///=== Authenticate use secondStep: %s", String.valueOf(secondStep));
            if (secondStep != null) {
                secondStep.perform(getOwnerActivity(), link.value, callback);
                return;
            }
        }
        onStepError();
    }

    /**
     * Reports 52; AuditDialog overrides it to report 54 instead.
     */
    protected void onDenied() {
        finishWithResId(52, ResUtils.stringId("m4399_ope_auth_logic_deny"));
    }

    protected final void onStepError() {
        finishWithResId(57, ResUtils.stringId("m4399_ope_auth_logic_error_step"));
    }

    /**
     * The unregister calls sit in a try block because unregisterReceiver throws for a receiver
     * that is not registered, which happens when dismiss runs twice or before show has registered
     * repeatReceiver.
     */
    @Override
    public void dismiss() {
        DeviceManager.getInstance().removeUserObserver(stateObserver);
        try {
            getOwnerActivity().unregisterReceiver(cancelReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable e) {
            // Ignore...
        }
        super.dismiss();
    }

    /**
     * Expects config.mainButton to be non-null; AuthFlow never builds a dialog without it.
     */
    @Override
    protected void setupViews() {
        AlignTextView content = (AlignTextView) findViewById(ResUtils.id("m4399_ope_auth_logic_msg_tv"));
        content.setStyledText(config.content, ResUtils.color("m4399_ope_color_de000000"),
                3.f, 14);
        // Links tapped inside the content text are routed to JumpHandler, not to any step.
        content.setOnALabelClick(new ResultCallback5<String>() {
            @Override
            public void onResult(Result<String> result) {
                JumpHandler.handleUrlAction(getOwnerActivity(),
                        this, result.getData());
            }
        });

        setButtonText(ResUtils.id("m4399_ope_auth_logic_main_btn"),
                config.mainButton.name);

        setupTipText();
        setupCloseButton();
        setupSkipButton();
    }

    /**
     * The broadcast is sent before this dialog registers its own receiver, so it reaches only
     * earlier dialogs.
     */
    @Override
    public void show() {
        super.show();
        try {
            getOwnerActivity().sendBroadcast(new Intent(ACTION));
            getOwnerActivity().registerReceiver(repeatReceiver, createActionFilter());
        } catch (Throwable e) {
            // Ignore...
        }
    }

    /**
     * A null button hides the view; otherwise the view shows the button's name.
     */
    void bindButton(int visibleLayoutId, AuthConfig.SimpleButton button) {
        TextView visibleView = (TextView) findViewById(visibleLayoutId);
        if (visibleView != null) {
            if (button != null) {
                visibleView.setVisibility(View.VISIBLE);
                visibleView.setText(button.name);
            } else {
                visibleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clearing callback makes finish report at most once. For example, a user change reports 56,
     * and a later cancel broadcast that also reaches finish only dismisses. Dropping the step
     * handlers lets the next use build fresh ones.
     */
    protected void finish(int resultCode, String message) {
        Logger.verbose("===== Authenticate finished with result: %d, %s", resultCode, message);
        if (null != callback) {
            callback.onResult(resultCode, message);
            firstStep = null;
            secondStep = null;
            callback = null;
        }
        dismiss();
    }

    /**
     * Same as useFirstStep but keeps its own cached handler, so two links can use two handlers in
     * the same dialog.
     */
    void useFirstStep(AuthConfig.Link link, AuthCallback callback) {
        if (stateChanged) {
            return;
        }
        if (link != null) {
            if (firstStep == null) {
                firstStep = AuthStep.createStep(link);
            }

            Logger.verbose("///=== Authenticate use firstStep: %s", String.valueOf(firstStep));
            if (firstStep != null) {
                firstStep.perform(getOwnerActivity(), link.value, callback);
                return;
            }
        }
        onStepError();
    }

    protected void finishWithResId(int resultCode, int msgResId) {
        finish(resultCode, ResUtils.getString(msgResId));
    }
}
