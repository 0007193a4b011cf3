/*
 * Text helpers: emptiness checks built on TextUtils, null-to-empty, date formatting, copying plain
 * text to the clipboard of AppContext's context, and formatting a string resource in which each
 * inserted value carries its own character styles.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {
    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    public static boolean notEmpty(CharSequence text) {
        return isNotEmpty(text);
    }

    /**
     * Fails on the first null or empty text. With no arguments the loop never runs, so the result
     * is true.
     */
    public static boolean allNotEmpty(CharSequence... texts) {
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNoneEmpty(CharSequence... texts) {
        return allNotEmpty(texts);
    }

    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    public static String formatTime(long millis, String pattern) {
        // A new formatter is made on each call, using the default locale and time zone. An invalid
        // pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, in which case the copy is silently skipped.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * Formats the string resource with the pairs' values, each value carrying its own styles, as
     * in "%1$s of %2$s" with two styled sizes.
     */
    @SafeVarargs
    public static CharSequence applySpans(int formatRes, Pair<Object, CharacterStyle[]>... args) {
        String format = ResUtils.getString(formatRes);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i].first;
        }
        // Formatting comes first, so each value's text can then be searched for in the finished
        // string.
        SpannableStringBuilder text = new SpannableStringBuilder(String.format(format, values));
        int from = 0;
        // Each search starts after the previous match, which requires the values to appear in the
        // output in argument order. For "5 of 5", the first "5" is found at 0, and the search from
        // 1 finds the second at 5.
        for (Pair<Object, CharacterStyle[]> arg : args) {
            String value = String.valueOf(arg.first);
            int start = text.toString().indexOf(value, from);
            if (start < 0) {
                // A value that isn't found is left unstyled, and from stays where it was for the
                // next value.
                continue;
            }
            for (CharacterStyle style : arg.second) {
                // wrap gives a fresh span object for each range; setting the very same style
                // object again would move it instead of adding a second span.
                text.setSpan(CharacterStyle.wrap(style), start, start + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = start + value.length();
        }
        return text;
    }

    @SafeVarargs
    public static CharSequence spannableFormat(int formatRes, Pair<Object, CharacterStyle[]>... args) {
        return applySpans(formatRes, args);
    }
}
