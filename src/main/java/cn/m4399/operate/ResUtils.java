/*
 * Resolves the app's resources by name against the package of AppContext's context, then reads
 * their values (strings, colors, pixel sizes, drawables) and converts between dp and px with the
 * same Resources' display metrics. Most public methods are aliases that forward to one method per
 * resource type, and each of those ends in resId. Every call fetches the context from AppContext
 * again, so AppContext must hold a context before anything here runs. A missing name resolves to
 * id 0, and passing 0 to the value readers makes Resources throw NotFoundException.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Looks the app's resources up by name (the SDK ships as source in the host app, so it has no R
 * class of its own) and reads them. Lookups of a missing name give 0.
 */
public final class ResUtils {
    private ResUtils() {
    }

    /**
     * Looked up on each call, so every method sees whatever context AppContext holds at that
     * moment.
     */
    private static Context context() {
        return AppContext.getContext();
    }

    public static Resources getResources() {
        return context().getResources();
    }

    public static Resources resources() {
        return getResources();
    }

    /**
     * getIdentifier searches only this package for type/name, such as ("m4399_action_confirm",
     * "string"). It returns 0 instead of throwing when there is no match, so callers must treat 0
     * as missing.
     */
    public static int resId(String name, String type) {
        Context context = context();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    // ---- ids by name ----

    public static int id(String name) {
        return resId(name, "id");
    }

    /**
     * getId, getViewId, viewId and getIdRes give the same result as id. The layout, string, color,
     * dimen, drawable, style and anim groups below alias their own resolver in the same way.
     */
    public static int getId(String name) {
        return id(name);
    }

    public static int getViewId(String name) {
        return id(name);
    }

    public static int viewId(String name) {
        return id(name);
    }

    public static int getIdRes(String name) {
        return id(name);
    }

    public static int layout(String name) {
        return resId(name, "layout");
    }

    public static int layoutId(String name) {
        return layout(name);
    }

    public static int getLayout(String name) {
        return layout(name);
    }

    public static int getLayoutId(String name) {
        return layout(name);
    }

    public static int getLayoutRes(String name) {
        return layout(name);
    }

    public static int string(String name) {
        return resId(name, "string");
    }

    public static int stringId(String name) {
        return string(name);
    }

    public static int getStringId(String name) {
        return string(name);
    }

    public static int getStringRes(String name) {
        return string(name);
    }

    /**
     * Despite the general name, this resolves the name only as a string resource.
     */
    public static int getResId(String name) {
        return string(name);
    }

    public static int color(String name) {
        return resId(name, "color");
    }

    public static int colorId(String name) {
        return color(name);
    }

    public static int getColorId(String name) {
        return color(name);
    }

    public static int getColorRes(String name) {
        return color(name);
    }

    public static int colorRes(String name) {
        return color(name);
    }

    public static int dimenId(String name) {
        return resId(name, "dimen");
    }

    public static int getDimenId(String name) {
        return dimenId(name);
    }

    public static int getDimenRes(String name) {
        return dimenId(name);
    }

    public static int drawable(String name) {
        return resId(name, "drawable");
    }

    public static int drawableId(String name) {
        return drawable(name);
    }

    public static int getDrawableId(String name) {
        return drawable(name);
    }

    public static int style(String name) {
        return resId(name, "style");
    }

    public static int styleId(String name) {
        return style(name);
    }

    public static int getStyle(String name) {
        return style(name);
    }

    public static int getStyleId(String name) {
        return style(name);
    }

    /**
     * Themes are declared as style resources, so a theme name is looked up under "style".
     */
    public static int themeId(String name) {
        return style(name);
    }

    public static int anim(String name) {
        return resId(name, "anim");
    }

    public static int animId(String name) {
        return anim(name);
    }

    public static int getAnim(String name) {
        return anim(name);
    }

    public static int getAnimId(String name) {
        return anim(name);
    }

    /** The id of the same-named resource of this app, for an id that may come from elsewhere. */
    public static int resolveId(int id) {
        Resources res = getResources();
        // The id's entry and type names, such as a library's string "m4399_action_confirm", are
        // resolved again in this package; if this package has no such entry the result is 0. An id
        // unknown to Resources throws NotFoundException before any lookup.
        return resId(res.getResourceEntryName(id), res.getResourceTypeName(id));
    }

    // ---- values ----

    public static String getString(int id) {
        // Id 0, which is what a missing name gives, throws Resources.NotFoundException.
        return context().getString(id);
    }

    public static String getString(String name) {
        return getString(string(name));
    }

    /**
     * The args fill the resource's format specifiers in the same way as String.format.
     */
    public static String getString(int id, Object... args) {
        return context().getString(id, args);
    }

    public static String string(int id) {
        return getString(id);
    }

    public static String text(int id) {
        return getString(id);
    }

    public static String getText(int id, Object... args) {
        return getString(id, args);
    }

    public static String resString(int id) {
        return getString(id);
    }

    public static String stringOf(int id) {
        return getString(id);
    }

    public static String toText(int id) {
        return getString(id);
    }

    public static String format(int id, Object... args) {
        return getString(id, args);
    }

    public static String formatString(int id, Object... args) {
        return getString(id, args);
    }

    public static String getFormattedString(int id, Object... args) {
        return getString(id, args);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        // This uses the theme-less Resources.getColor, so the result is a packed ARGB int with no
        // theme attributes resolved.
        return getResources().getColor(id);
    }

    public static int getColor(String name) {
        return getColor(color(name));
    }

    public static int color(int id) {
        return getColor(id);
    }

    public static int getColorValue(String name) {
        return getColor(name);
    }

    /** A dimension in pixels, by name. */
    public static int dimen(String name) {
        // getDimensionPixelSize rounds to whole pixels and keeps a nonzero size at least 1 px.
        return dimenPixels(dimenId(name));
    }

    public static int dimenPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public static int getDimen(String name) {
        return dimen(name);
    }

    public static int getDimension(String name) {
        return dimen(name);
    }

    public static int getDimenPixels(String name) {
        return dimen(name);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int id) {
        // This is loaded without a theme, so any theme attributes inside the drawable are not
        // resolved.
        return getResources().getDrawable(id);
    }

    public static Drawable getDrawable(String name) {
        return getDrawable(drawable(name));
    }

    // ---- display ----

    public static DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // applyDimension multiplies by the density and the cast truncates: 10 dp at density 2.75
        // is 27.5, which gives 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics());
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int px2dp(float px) {
        // Adding 0.5 before the cast rounds non-negative values to the nearest dp: 25 px at
        // density 2 is 12.5 + 0.5 = 13.0, which gives 13.
        return (int) (px / getDisplayMetrics().density + 0.5f);
    }

    /**
     * Despite the name, this is px2dp, so the result is in dp.
     */
    public static int scale(float px) {
        return px2dp(px);
    }

    public static int getScreenWidth() {
        // This reads the current configuration's metrics, so width and height swap when the
        // orientation changes.
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }
}
