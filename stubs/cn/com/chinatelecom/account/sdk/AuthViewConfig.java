/*
 * Stand-in for the login page views settings of China Telecom's one-key login SDK (see
 * AccountAuth): the views whose clicks go to the app, the app's logo, and the privacy text with
 * its links.
 */
package cn.com.chinatelecom.account.sdk;

import java.util.ArrayList;
import java.util.List;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

public class AuthViewConfig {
    final List<Integer> clickIds = new ArrayList<>();
    OnViewClickListener clickListener;
    int logoId, logoRes;
    int privacyTextId;
    CharSequence privacyText;
    int webNavLayoutId, webTitleId;

    public static class Builder {
        private final AuthViewConfig config = new AuthViewConfig();

        public Builder setViewClickListener(List<Integer> ids, OnViewClickListener listener) {
            config.clickIds.addAll(ids);
            config.clickListener = listener;
            return this;
        }

        /**
         * The width, height, hidden and offset arguments are the layout's own here.
         */
        public Builder setLogoView(int id, int drawableRes, int width, int height, boolean hidden,
                                   int offsetY) {
            config.logoId = id;
            config.logoRes = drawableRes;
            return this;
        }

        public Builder setPrivacyTextView(int id, CharSequence text) {
            config.privacyTextId = id;
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleId) {
            config.webNavLayoutId = navLayoutId;
            config.webTitleId = titleId;
            return this;
        }

        public AuthViewConfig build() {
            return config;
        }
    }
}
