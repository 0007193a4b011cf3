/*
 * Shows the one-key login screen for a masked phone number and reports the outcome to the
 * provider's login callback. onCreate reads the masked number and access code from the intent,
 * takes the policy config and callback from the current CuLoginProvider, inflates the configured
 * layout and wires the views. The login button proceeds at once or, when the privacy box is
 * unticked, first shows a PrivacyDialog. Every exit path (login, back, other login way) passes
 * through handleResult, which restores the button, notifies the callback and decides whether the
 * screen closes.
 */
package cn.m4399.operate.account.onekey.cu;

import result.Result;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.ClickableTextBuilder;
import cn.m4399.operate.ExtendViewBinder;
import cn.m4399.operate.PrivacyInfo;
import cn.m4399.operate.PrivacyPolicyConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.component.OperateActivity;

import app.ui.HtmlFragment;

import login.Carrier;
import login.LoginManager;
import login.PrivacyDialog;

/**
 * Activity for Unicom login.
 */
public class CuLoginActivity extends FragmentActivity {
    /**
     * Time of the last accepted login click, used to debounce tryLogin.
     */
    private long lastClickTime = 0;

    private String desensitisedPhone;
    private String accessCode;
    private PrivacyPolicyConfig policyConfig;
    private ResultCallback5<String> resultCallback;

    private void tryLogin() {
        long now = System.currentTimeMillis();
        // Debounce: with lastClickTime at 10000, a click at 11500 is ignored (1500 is not above
        // 2000), while one at 12001 proceeds and becomes the new reference.
        if (now - lastClickTime > 2000) {
            lastClickTime = now;
            // Disables the button and starts the spinner; handleResult undoes both.
            showLoading();
            // Exchange access code.
            handleResult(Result.OK);
        }
    }

    /**
     * Wires the listener only if the view exists in the inflated layout, so a configured layout
     * may leave a view out.
     */
    private void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (null != view) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }

    /**
     * Opens a policy clause URL in an HtmlFragment hosted by OperateActivity, titled with the
     * clause name.
     */
    private void openPrivacy(PrivacyInfo.UrlPrivacy clauseInfo) {
        HtmlFragment.newBuilder()
                .url(clauseInfo.getUrl())
                .title(clauseInfo.getName())
                .start(this, OperateActivity.class);
    }

    /**
     * First restores the button, label and spinner that showLoading changed, then reports and
     * possibly closes.
     */
    private void handleResult(Result<Void> result) {
        findViewById(ResUtils.getId("ct_account_login_btn")).setEnabled(true);
        findViewById(ResUtils.getId("ct_account_login_text")).setVisibility(View.VISIBLE);
        final ImageView loading = findViewById(ResUtils.getId("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);

        // Code 0 is success and hands accessCode to the callback; any other code reports failure
        // with an empty payload. With no callback only a toast is shown.
        long finalResult = result.code();
        if (null == resultCallback) {
            Toast.makeText(this, ResUtils.getStringId("m4399_login_error_no_login_listener"), Toast.LENGTH_SHORT).show();
        } else if (0 == finalResult) {
            resultCallback.onResult(new Result<String>(result.code(), true, "success", accessCode));
        } else {
            resultCallback.onResult(new Result<>(result.code(), false, result.message(), ""));
        }
        // Closes on success, on back (80200) or on switching login way (80201). Since && binds
        // tighter than ||, any other failure closes only when the policy has no links and the
        // other-login view is not visible; otherwise the screen stays open for another try.
        if (0 == finalResult || 80201 == finalResult || 80200 == finalResult ||
                policyConfig.hasNoLinks() && !isOtherLoginShown()) {
            finish();
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            // These keys must match the extras CuLoginProvider.startLoginActivity puts.
            desensitisedPhone = intent.getStringExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO");
            accessCode = intent.getStringExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE");
        }
        // A missing or empty masked number falls back to a default label string.
        if (TextUtils.isEmpty(desensitisedPhone)) {
            desensitisedPhone = getString(ResUtils.getStringId("ct_account_label_desensitise_phone_no_default"));
        }

        // The cast requires the current provider to be a CuLoginProvider and throws
        // ClassCastException otherwise; its config and callback are set by startLoginActivity
        // before this activity starts.
        CuLoginProvider provider = (CuLoginProvider) LoginManager.getInstance().getCurrentProvider();
        policyConfig = provider.getConfig();
        resultCallback = provider.getLoginCallback();
    }

    private void bindPrivacyText() {
        final TextView policyTv = findViewById(ResUtils.getId("ct_auth_privacy_text"));
        // The builder turns the policy config into clickable clause spans, and each click opens
        // its clause through openPrivacy.
        policyTv.setText(new ClickableTextBuilder() {
            @Override
            public Activity findActivity(View widget) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onSpanClick(Activity activity, PrivacyInfo.UrlPrivacy clauseInfo) {
                openPrivacy(clauseInfo);
            }
        }.buildText(policyConfig));
        // LinkMovementMethod makes the spans respond to taps; the transparent highlight hides the
        // pressed-span background.
        policyTv.setMovementMethod(LinkMovementMethod.getInstance());
        policyTv.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initViews() {
        // Navbar back.
        bindClick(ResUtils.getId("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Switch to another login way.
        bindClick(ResUtils.getId("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports code 80201 through handleResult, which always finishes the activity for
                // that code.
                handleResult(new Result<Void>(80201, false, ResUtils.getStringId("unicom_message_80201")));
            }
        });

        // Title.
        ImageView logoIv = findViewById(ResUtils.getId("ct_account_app_logo"));
        // A configured theme id wins; otherwise a drawable set by the layout is kept, and only an
        // empty image gets the carrier default logo.
        int logoRes = policyConfig.getTitleTheme();
        if (0 != logoRes) {
            logoIv.setImageResource(logoRes);
        } else if (null == logoIv.getDrawable()) {
            logoIv.setImageResource(Carrier.detect().getDefaultLogoRes());
        }

        // Phone no.
        final TextView phoneNoTv = findViewById(ResUtils.getId("ct_account_insensitive_phone"));
        phoneNoTv.setText(desensitisedPhone);

        // Brand name.
        TextView brand = findViewById(ResUtils.getId("ct_account_brand_view"));
        brand.setText(ResUtils.getStringId("unicom_label_service_provider"));
        Drawable unicomLogo = getResources().getDrawable(ResUtils.getDrawableId("unicom_account_brand_logo"));
        brand.setCompoundDrawablesWithIntrinsicBounds(unicomLogo, null, null, null);

        // Login button.
        bindClick(ResUtils.getId("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox checkBox = findViewById(ResUtils.getId("ct_auth_privacy_checkbox"));
                // With the box ticked, login starts at once; otherwise the dialog's confirm both
                // logs in and ticks the box, so the next click skips the dialog.
                if (checkBox.isChecked()) {
                    tryLogin();
                } else {
                    new PrivacyDialog(CuLoginActivity.this, policyConfig) {
                        @Override
                        public void onConfirm() {
                            tryLogin();
                            checkBox.setChecked(true);
                        }

                        @Override
                        public void onPrivacyClick(Activity activity, PrivacyInfo.UrlPrivacy clauseInfo) {
                            openPrivacy(clauseInfo);
                        }
                    }.show();
                }
            }
        });

        // Privacy text.
        bindPrivacyText();
        // Links.
        ExtendViewBinder.bindViews((ViewGroup) getWindow().getDecorView(), policyConfig.getLinks());

        final CheckBox checkBox = findViewById(ResUtils.getId("ct_auth_privacy_checkbox"));
        // The initial tick state comes from policyConfig.isClickable().
        checkBox.setChecked(policyConfig.isClickable());

        LoginManager.getInstance().getSessionState().attach(this);
    }

    private void showLoading() {
        findViewById(ResUtils.getId("ct_account_login_btn")).setEnabled(false);
        findViewById(ResUtils.getId("ct_account_login_text")).setVisibility(View.GONE);
        final ImageView loading = findViewById(ResUtils.getId("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);
        Animation rotate = AnimationUtils.loadAnimation(this,
                ResUtils.getAnimId("ct_account_rotate_anim_iv"));
        loading.startAnimation(rotate);
    }

    /**
     * Used by handleResult: a visible other-login option keeps the screen open after a failure.
     */
    private boolean isOtherLoginShown() {
        View otherView = findViewById(ResUtils.getId("ct_account_other_login_way"));
        return null != otherView && View.VISIBLE == otherView.getVisibility();
    }

    @Override
    public void finish() {
        super.finish();
        // Every close through finish() plays the transition resources from the policy config.
        overridePendingTransition(policyConfig.getDialogRes(), policyConfig.getDialogStyleRes());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling runs first; then code 80200 is reported to the callback.
        handleResult(new Result<>(80200, false, ResUtils.getStringId("unicom_message_80200")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntent must run first because it sets policyConfig, which supplies the layout id and
        // is read throughout initViews.
        readIntent();
        setContentView(policyConfig.getAuthActivityRes());
        initViews();
    }
}
