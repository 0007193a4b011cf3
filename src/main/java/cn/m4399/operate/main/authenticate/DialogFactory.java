/*
 * Builds the dialog for an AuthConfig from its dialogType and defines one AuthDialog subclass per
 * type. Audit dialogs only report 54. And dialogs run the main button's two links in order. Or
 * dialogs offer the main button and an optional other link. Unary dialogs run the main button's
 * single link. The step dialogs share a rule: 50 or 54 finishes the round, 55 is silent and the
 * dialog stays open, and any other code shows a toast and keeps the dialog so the user can retry.
 * A type outside 1 to 4 gets a plain message dialog that reports 57 when dismissed.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.BaseDialog;
import ui.MessageDialog;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UiHelper;

/**
 * Used to create the varied dialogs.
 */

class DialogFactory {

    /**
     * The 57 result is sent from the dismiss listener, so it is reported however the message
     * dialog is closed.
     */
    private static BaseDialog createMissingConfigDialog(Activity activity, final AuthCallback callback) {
        BaseDialog dialog = new MessageDialog(activity, new BaseDialog.DialogBuilder()
                .message(ResUtils.stringId("m4399_ope_auth_logic_miss_config")));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onResult(57,
                        ResUtils.getString(ResUtils.stringId("m4399_ope_auth_logic_miss_config")));
            }
        });

        return dialog;
    }

    /**
     * Types 3, 4, 2 and 1 map to And, Or, Unary and Audit; parse sets only these four values, so
     * the fallback covers any other value.
     */
    static BaseDialog create(final Activity activity, final AuthConfig config,
                             final AuthCallback callback) {
        BaseDialog dialog = null;

        if (config.dialogType == 3) {
            dialog = new AndDialog(activity, config, callback);
        } else if (config.dialogType == 4) {
            dialog = new OrDialog(activity, config, callback);
        } else if (config.dialogType == 2) {
            dialog = new UnaryDialog(activity, config, callback);
        } else if (config.dialogType == 1) {
            dialog = new AuditDialog(activity, config, callback);
        } else {
            dialog = createMissingConfigDialog(activity, callback);
        }

        return dialog;
    }

    /**
     * Used when status is 54 and the main button is a close button, which has no links. Both deny
     * and the main button report 54, and AuthFlow passes that code on without restarting.
     */
    private static class AuditDialog extends AuthDialog {
        public AuditDialog(Activity activity, AuthConfig config, AuthCallback callback) {
            super(activity, config, callback);
        }

        @Override
        protected void onDenied() {
            // Let user wait for auditing.
            finishWithResId(54, ResUtils.stringId("m4399_ope_auth_logic_auditing"));
        }

        @Override
        protected void setupViews() {
            super.setupViews();
            setClickListener(ResUtils.id("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Let user wait for auditing.
                    finishWithResId(54, ResUtils.stringId("m4399_ope_auth_logic_auditing"));
                }
            });
        }
    }

    /**
     * Both steps must pass: a 50 from the first link starts the second link, and only the second
     * step's result can report a pass.
     */
    private static class AndDialog extends AuthDialog {
        public AndDialog(Activity activity, AuthConfig config, AuthCallback callback) {
            super(activity, config, callback);
        }

        @Override
        protected void setupViews() {
            super.setupViews();
            setClickListener(ResUtils.id("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndDialog.this.useFirstStep(config.mainButton.firstLink,
                            new AuthCallback() {
                                @Override
                                public void onResult(int resultCode, String message) {
                                    Logger.verbose("///=== AndDialog AuthStep useFirstStep: %s, %s",
                                            resultCode, message);
                                    // 54 from the first step ends the round at once; 55 is
                                    // ignored, and any other code only shows a toast, so the user
                                    // can tap again and reuse the cached first handler.
                                    if (resultCode == 50) {
                                        useSecondStep(config.mainButton.secondLink, new AuthCallback() {
                                            @Override
                                            public void onResult(int resultCode, String message) {
                                                Logger.verbose("///=== AndDialog AuthStep useSecondStep: %s, %s",
                                                        resultCode, message);
                                                // Same rule for the second step: 50 or 54 finishes,
                                                // 55 stays silent, and anything else shows a toast.
                                                if (resultCode == 50 ||
                                                        resultCode == 54) {
                                                    finish(resultCode, message);
                                                } else if (resultCode != 55) {
                                                    UiHelper.showToastText(message);
                                                }
                                            }
                                        });
                                    } else if (resultCode == 54) {
                                        finish(54, message);
                                    } else if (resultCode != 55) {
                                        UiHelper.showToastText(message);
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Either the main button's link or the other link's first link can finish the round, and both
     * are handled by the same callback.
     */
    private static class OrDialog extends AuthDialog {
        public OrDialog(Activity activity, AuthConfig config, AuthCallback callback) {
            super(activity, config, callback);
        }

        /**
         * The other button's view is hidden when otherLink is null. When it is shown, the main
         * button's top margin is set to 4dp, but only if its layout params carry margins.
         */
        private void setupOtherButton() {
            bindButton(ResUtils.id("m4399_ope_auth_logic_other_btn"), config.otherLink);
            if (config.otherLink != null) {
                TextView mainBtn = (TextView) findViewById(ResUtils.id("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams params = mainBtn.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
                    margin.topMargin = ResUtils.dp2px(4f);
                    mainBtn.setLayoutParams(margin);
                }
            }
            // The click listener is set even when the button is hidden, in which case it cannot be
            // tapped.
            setClickListener(ResUtils.id("m4399_ope_auth_logic_other_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs through useSecondStep so its handler is cached apart from the main
                    // button's first-step handler.
                    OrDialog.this.useSecondStep(config.otherLink.firstLink, createAuthCallback());
                }
            });
        }

        /**
         * A new callback is built for each click, but all of them share this one rule.
         */
        private AuthCallback createAuthCallback() {
            return new AuthCallback() {
                @Override
                public void onResult(int resultCode, String message) {
                    Logger.verbose("///=== OrDialog AuthStep: %s, %s", resultCode, message);
                    if (resultCode == 50 || resultCode == 54) {
                        finish(resultCode, message);
                    } else if (resultCode != 55) {
                        // Otherwise alert the message.
                        UiHelper.showToastText(message);
                    }
                }
            };
        }

        @Override
        protected void setupViews() {
            super.setupViews();

            setupOtherButton();

            setClickListener(ResUtils.id("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrDialog.this.useFirstStep(config.mainButton.firstLink, createAuthCallback());
                }
            });
        }
    }

    /**
     * Chosen when there is a main button with at most one link, no other link, and a status other
     * than 54; it runs only the first link.
     */
    private static class UnaryDialog extends AuthDialog {
        public UnaryDialog(Activity activity, AuthConfig config, AuthCallback callback) {
            super(activity, config, callback);
        }

        @Override
        protected void setupViews() {
            super.setupViews();

            setClickListener(ResUtils.id("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A main button without a first link goes through onStepError and ends the
                    // round with 57.
                    UnaryDialog.this.useFirstStep(config.mainButton.firstLink, new AuthCallback() {
                        @Override
                        public void onResult(int resultCode, String message) {
                            Logger.verbose("///=== UnaryDialog AuthStep firstStep: %s, %s",
                                    resultCode, message);
                            if (resultCode == 50 ||
                                    resultCode == 54) {
                                finish(resultCode, message);
                            } else if (resultCode != 55) {
                                UiHelper.showToastText(message);
                            }
                        }
                    });
                }
            });
        }
    }
}
