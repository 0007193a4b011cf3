/*
 * Builds privacy-claim text in which each privacy's name is colored and, for URL entries, made
 * clickable without an underline. formatText fills a pattern with the names, then buildText
 * locates each name in the result to place its spans. A click resolves the hosting Activity
 * through the subclass's findActivity, is dropped if that Activity is not alive, and otherwise
 * goes to the subclass's onSpanClick, with any exception printed rather than thrown.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

public abstract class ClickableTextBuilder {
    public abstract Activity findActivity(View view);

    private String formatText(PrivacyInfo pageSpec) {
        PrivacyInfo.Privacy[] privacies = pageSpec.getPrivacies();
        final String[] placeholders = new String[privacies.length];
        for (int i = 0; i < privacies.length; i++) {
            PrivacyInfo.Privacy privacy = privacies[i];
            placeholders[i] = privacy.getName();
        }

        // The page spec's name, when non-null, is the format pattern; otherwise the string
        // resource keyed by getType() is formatted with the same placeholder array, in privacy
        // order.
        return pageSpec.getName() != null ?
                String.format(pageSpec.getName(), placeholders) :
                ResUtils.getString(pageSpec.getType(), placeholders);
    }

    private abstract static class NoUnderlineSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            // Only the underline is turned off; the rest of ClickableSpan's default link styling
            // is kept.
            ds.setUnderlineText(false);
        }
    }

    private NoUnderlineSpan createClickSpan(final PrivacyInfo.UrlPrivacy privacy) {
        return new NoUnderlineSpan() {
            @Override
            public void onClick(View widget) {
                Activity activity = findActivity(widget);
                // A dead or missing Activity makes the click a no-op, so onSpanClick always
                // receives a live Activity.
                if (!SystemChecks.isAlive(activity)) {
                    return;
                }

                try {
                    onSpanClick(activity, privacy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public SpannableStringBuilder buildText(PrivacyPolicyConfig policyConfig) {
        PrivacyInfo privacyInfo = policyConfig.getPageSpec();
        String claimText = formatText(privacyInfo);

        SpannableStringBuilder text = new SpannableStringBuilder(claimText);
        try {
            for (PrivacyInfo.Privacy privacy : privacyInfo.getPrivacies()) {
                String name = privacy.getName();
                // indexOf finds only the first occurrence, so a repeated name, or one contained in
                // an earlier part of the text, gets its spans on the first match. A name absent
                // from the text gives -1, setSpan throws, and the catch below ends the loop,
                // leaving later privacies unstyled.
                int start = claimText.indexOf(name);
                // The type value is used as the ARGB color of the span; zero means no color span
                // is added.
                if (privacy.getType() != 0) {
                    text.setSpan(
                            new ForegroundColorSpan(privacy.getType()),
                            start,
                            start + name.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (privacy instanceof PrivacyInfo.UrlPrivacy) {
                    PrivacyInfo.UrlPrivacy urlPrivacy = (PrivacyInfo.UrlPrivacy) privacy;
                    text.setSpan(
                            createClickSpan(urlPrivacy),
                            start,
                            start + name.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    protected abstract void onSpanClick(Activity activity, PrivacyInfo.UrlPrivacy privacy);
}
