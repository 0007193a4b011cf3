/*
 * Shows text as justified rich text whose links report their href instead of opening. setContent
 * styles the view, parses the text, swaps each URLSpan for a ClickableSpan over the same range
 * that passes the href to the callback set by setOnALabelClick, and installs LinkMovementMethod so
 * those spans get clicks. The six other setters only forward to setContent.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResultCallback5;
import result.Result;

/**
 * Justified rich text from the server: HTML whose links are handed, by their href, to the label
 * click callback instead of a browser.
 */
public class AlignTextView extends TextView {
    /**
     * Read at click time, so a callback set after setContent still applies to links already shown.
     */
    private ResultCallback5<String> labelClick;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnALabelClick(ResultCallback5<String> callback) {
        labelClick = callback;
    }

    /**
     * Shows the text in the colour with that id, with the line spacing added (dp) and text size
     * (sp) given.
     */
    @SuppressWarnings("deprecation")
    public void setContent(CharSequence text, int colorRes, float lineSpacingDp, int textSizeSp) {
        setTextColor(getResources().getColor(colorRes));
        // Extra spacing in pixels with a multiplier of 1: 4 dp at density 2.5 adds 10 px between
        // lines.
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacingDp,
                getResources().getDisplayMetrics()), 1f);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // Inter-word justification exists only from API 26; older devices keep the view's normal
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        // Text that is already styled is kept as it is; plain text is parsed as HTML after
        // newlines become <br>, since HTML otherwise folds them into spaces, and null becomes
        // empty text.
        Spanned html = text instanceof Spanned ? (Spanned) text
                : Html.fromHtml(text == null ? "" : text.toString().replace("\n", "<br>"));
        // A mutable copy, so spans can be removed and added.
        SpannableStringBuilder content = new SpannableStringBuilder(html);
        // getSpans returns an array, so changing spans inside the loop does not disturb the
        // iteration.
        for (final URLSpan link : content.getSpans(0, content.length(), URLSpan.class)) {
            int start = content.getSpanStart(link);
            int end = content.getSpanEnd(link);
            content.removeSpan(link);
            content.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (labelClick != null) {
                        // Wrapped as a success Result carrying the link's href.
                        labelClick.onResult(new Result<>(Result.SUCCESS, link.getURL()));
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(content);
    }

    public void setStyledText(CharSequence text, int colorRes, float lineSpacingDp, int textSizeSp) {
        setContent(text, colorRes, lineSpacingDp, textSizeSp);
    }

    public void setAlignText(CharSequence text, int colorRes, float lineSpacingDp, int textSizeSp) {
        setContent(text, colorRes, lineSpacingDp, textSizeSp);
    }

    public void setAlignedText(CharSequence text, int colorRes, float lineSpacingDp, int textSizeSp) {
        setContent(text, colorRes, lineSpacingDp, textSizeSp);
    }

    public void setHtml(CharSequence text, int colorRes, float lineSpacingDp, int textSizeSp) {
        setContent(text, colorRes, lineSpacingDp, textSizeSp);
    }

    public void updateHtml(CharSequence text, int colorRes, float lineSpacingDp, int textSizeSp) {
        setContent(text, colorRes, lineSpacingDp, textSizeSp);
    }

    public void updateAlignText(CharSequence text, int colorRes, float lineSpacingDp, int textSizeSp) {
        setContent(text, colorRes, lineSpacingDp, textSizeSp);
    }
}
