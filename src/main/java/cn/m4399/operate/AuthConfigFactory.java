/*
 * Builds the page and view configuration for the telecom one-tap login screen from a
 * PrivacyPolicyConfig. buildPageConfig maps layout resources and view ids, resolved by name, onto
 * AuthPageConfig. buildViewConfig inflates the auth layout once to read the logo and the
 * other-login view, then sets the logo, the clickable privacy text and the click handlers on
 * AuthViewConfig. The login button proceeds only once the privacy checkbox is ticked, either
 * directly or after a privacy dialog is confirmed, and privacy links open in an HtmlFragment
 * hosted by OperateActivity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.component.OperateActivity;

import java.util.ArrayList;
import java.util.List;

class AuthConfigFactory {
    private final LayoutInflater inflater;
    /**
     * Set to true by buildViewConfig when the inflated layout shows the other-login view; nothing
     * resets it, so once true it stays true for this factory.
     */
    boolean hasOtherLoginWay;
    private login.Carrier operator;

    AuthConfigFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Detects the carrier on first use and caches it; it is read only when a default logo is
     * needed.
     */
    private login.Carrier getOperator() {
        if (null == operator) {
            operator = login.Carrier.detect();
        }
        return operator;
    }

    /**
     * Shared by the privacy dialog and the privacy text spans; the page's URL is loaded and its
     * name is used as the title.
     */
    private void startPage(Activity activity, final PrivacyInfo.UrlPrivacy urlPrivacy) {
        app.ui.HtmlFragment.Builder.create().url(urlPrivacy.getUrl()).title(urlPrivacy.getName())
                .start(activity, OperateActivity.class);
    }

    /**
     * Registers the login button and the text views of the links for click interception. A login
     * click continues the SDK flow only when the privacy checkbox is checked; otherwise a privacy
     * dialog asks first, and on confirm the flow resumes and the box is ticked. A link click goes
     * to the matching link's own listener.
     */
    private void setClickListeners(AuthViewConfig.Builder builder, final PrivacyPolicyConfig config) {
        final PrivacyPolicyConfig.ClickableLink[] links = config.getLinks();

        //setPrivacyClickLister
        List<Integer> clickIds = new ArrayList<>();
        clickIds.add(ResUtils.getIdRes("ct_account_login_btn"));
        // Caps registration at three links: with five links, only the first three are registered,
        // so the fourth and fifth never reach the dispatch loop below.
        final int size = 3;
        if (null != links) {
            for (int i = 0; i < size && i < links.length; i++) {
                PrivacyPolicyConfig.ClickableLink link = links[i];
                if (null != link) {
                    clickIds.add(link.textRes);
                }
            }
        }
        builder.setViewClickListener(clickIds, new OnViewClickListener() {
            @Override
            public void onClick(View v, final UiHandler handler) {
                final int id = v.getId();

                if (id == ResUtils.getIdRes("ct_account_login_btn")) {
                    final CheckBox checkBox = (CheckBox) handler.findViewById(ResUtils.getIdRes("ct_auth_privacy_checkbox"));

                    if (checkBox.isChecked()) {
                        handler.continueExecution();
                    } else {
                        Activity activity = (Activity) v.getContext();
                        // If the activity is no longer alive, no dialog appears and
                        // continueExecution is not called, so this login click goes no further.
                        if (SystemChecks.isAlive(activity)) {
                            new login.PrivacyDialog(activity, config) {
                                @Override
                                public void onConfirm() {
                                    handler.continueExecution();
                                    checkBox.setChecked(true);
                                }

                                @Override
                                public void onPrivacyClick(Activity context, PrivacyInfo.UrlPrivacy urlPrivacy) {
                                    startPage(context, urlPrivacy);
                                }
                            }.show();
                        }
                    }
                } else if (null != links) {
                    // Null entries are skipped, and only the first link whose textRes equals the
                    // clicked id handles the click.
                    for (PrivacyPolicyConfig.ClickableLink link : links) {
                        if (null != link && id == link.textRes) {
                            link.clickListener.onClick(v);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * A non-zero getTitleTheme value is passed as the logo resource. Otherwise the carrier's
     * default logo is set only when the inflated logo view has no drawable, so a layout that
     * already shows an image keeps it. Width and height always come from the inflated view's
     * layout params.
     */
    private void setLogo(AuthViewConfig.Builder builder, PrivacyPolicyConfig config, ViewGroup rootView) {
        ImageView logo = (ImageView) rootView.findViewById(ResUtils.getIdRes("ct_account_app_logo"));
        ViewGroup.LayoutParams layoutParams = logo.getLayoutParams();

        if (config.getTitleTheme() != 0) {
            builder.setLogoView(ResUtils.getIdRes("ct_account_app_logo"), config.getTitleTheme(),
                    layoutParams.width, layoutParams.height, false, 0);
        } else {
            if (null == logo.getDrawable()) {
                builder.setLogoView(ResUtils.getIdRes("ct_account_app_logo"),
                        getOperator().getDefaultLogoRes(), layoutParams.width,
                        layoutParams.height, false, 0);
            }
        }
    }

    /**
     * The spans open pages through startPage; findActivity yields null when the clicked view's
     * context is not an Activity.
     */
    private void setPrivacyText(AuthViewConfig.Builder builder, PrivacyPolicyConfig config) {
        //setPrivacyText
        SpannableStringBuilder text = new ClickableTextBuilder() {
            @Override
            public Activity findActivity(View view) {
                if (view.getContext() instanceof Activity) {
                    return (Activity) view.getContext();
                }
                return null;
            }

            @Override
            protected void onSpanClick(Activity context, PrivacyInfo.UrlPrivacy urlPrivacy) {
                startPage(context, urlPrivacy);
            }
        }.buildText(config);
        builder.setPrivacyTextView(ResUtils.getIdRes("ct_auth_privacy_text"), text);
        builder.setPrivacyWebviewActivity(ResUtils.getIdRes("ct_account_webview_nav_layout"),
                ResUtils.getIdRes("ct_account_webview_title"));
    }

    AuthPageConfig buildPageConfig(PrivacyPolicyConfig config) {
        AuthPageConfig.Builder builder = new AuthPageConfig.Builder();

        // setAuthActivity
        builder.setAuthActivityLayoutId(config.getAuthActivityRes())
                .setAuthActivityViewIds(ResUtils.getIdRes("ct_account_nav_return"),
                        ResUtils.getIdRes("ct_account_insensitive_phone"),
                        ResUtils.getIdRes("ct_account_brand_view"),
                        ResUtils.getIdRes("ct_account_login_btn"), ResUtils.getIdRes("ct_account_login_loading"),
                        ResUtils.getIdRes("ct_account_login_text"),
                        ResUtils.getIdRes("ct_account_other_login_way"),
                        ResUtils.getIdRes("ct_auth_privacy_checkbox"), ResUtils.getIdRes("ct_auth_privacy_text"));
        // setPrivacyDialog
        builder.setPrivacyDialogLayoutId(config.getPrivacyDialogRes())
                .setPrivacyDialogViewIds(ResUtils.getIdRes("ct_account_dialog_privacy"),
                        ResUtils.getIdRes("ct_account_dialog_cancel"), ResUtils.getIdRes("ct_account_dialog_confirm"));
        // setPrivacyWebview
        builder.setWebviewActivityLayoutId(config.getPrivacyWebViewRes())
                .setWebviewActivityViewIds(ResUtils.getIdRes("ct_account_webview_return"),
                        ResUtils.getIdRes("ct_account_progressbar_gradient"),
                        ResUtils.getIdRes("ct_account_webview"));
        // setTransition
        builder.setStartActivityTransition(config.getPrivacyTitleRes(), config.getPrivacyBodyRes())
                .setFinishActivityTransition(config.getDialogRes(), config.getDialogStyleRes());
        return builder.build();
    }

    public AuthViewConfig buildViewConfig(PrivacyPolicyConfig config) {
        // Inflated without a parent and never attached; it serves only to read the logo, its size
        // and the other-login view's visibility.
        ViewGroup rootView = (ViewGroup) inflater.inflate(config.getAuthActivityRes(), null);
        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();

        setLogo(builder, config, rootView);
        setPrivacyText(builder, config);
        setClickListeners(builder, config);

        View tvFastLogin = rootView.findViewById(ResUtils.getIdRes("ct_account_other_login_way"));
        // A missing view, or any visibility other than VISIBLE, leaves the flag as it was.
        if (null != tvFastLogin && tvFastLogin.getVisibility() == View.VISIBLE) {
            hasOtherLoginWay = true;
        }
        return builder.build();
    }
}
