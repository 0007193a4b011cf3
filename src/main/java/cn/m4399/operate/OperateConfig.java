/*
 * Holds host-supplied settings, filled by the nested Builder: the Builder applies defaults, takes
 * optional setters and has its fields copied into a new config on build. getOrientation is
 * computed on each call rather than stored: cloud mode forces portrait, otherwise a known current
 * activity's requested orientation overrides the configured one. isPortrait and isLandscape derive
 * from that result. Every field is final except supportExcess.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.provider.DeviceManager;

/**
 * 外部设置的参数
 */
public class OperateConfig {

    /**
     * 上下文
     */
    private final Context context;
    private final boolean debugEnabled;
    private final int orientation;
    private final String gameKey;
    private final int loginOrientation;
    private final boolean forCloud;
    /**
     * Package-private and non-final, so code in this package can change it after the config is
     * built.
     */
    boolean supportExcess;
    private final PopLogoStyle popLogoStyle;
    private final PopWinPosition popWinPosition;
    private final boolean smEnable;
    private final boolean checkEnable;
    private final boolean compatNotch;

    /**
     * Copies the builder's state as it is now; setter calls on the same builder afterwards do not
     * affect this config.
     */
    public OperateConfig(Builder builder) {
        context = builder.context;
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        loginOrientation = builder.loginOrientation;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
        forCloud = builder.forCloud;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
        smEnable = builder.smEnable;
        checkEnable = builder.checkEnable;
        compatNotch = builder.compatNotch;
    }

    public boolean isCompatNotch() {
        return compatNotch;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getOrientation() {
        Activity act = DeviceManager.getInstance().getActivity();
        if (isForCloud()) {
            // force to portrait for cloud.
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            // A known activity's requested orientation wins even when it is UNSPECIFIED or a
            // reverse variant; the configured value only applies when no activity is available.
            return act == null ? orientation : act.getRequestedOrientation();
        }
    }

    public int getPopLogoStyleIndex() {
        // Maps the styles to indexes 0 to 3 in declaration order; a null style throws
        // NullPointerException at the switch.
        switch (popLogoStyle) {
            case POPLOGOSTYLE_ONE:
                return 0;
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_FOUR:
                return 3;
        }
        // Reached by none of the four values; it is needed because the switch has no default
        // branch.
        return 0;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public boolean isSmEnable() {
        return smEnable;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    public boolean isPortrait() {
        final int orientation = getOrientation();
        // Only the two portrait constants count, so REVERSE_PORTRAIT or UNSPECIFIED makes
        // isPortrait false and isLandscape true.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isLandscape() {
        return !isPortrait();
    }

    /** The host app's package, which names the SDK's broadcasts apart from other apps'. */
    public String getAppPackage() {
        // Needs a non-null context; a Builder given null keeps null, and this call would then
        // throw NullPointerException.
        return context.getPackageName();
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    /**
     * 弹窗LOGO样式类型
     */
    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE,
        POPLOGOSTYLE_TWO,
        POPLOGOSTYLE_THREE,
        POPLOGOSTYLE_FOUR
    }

    /**
     * 弹窗位置类型
     */
    public enum PopWinPosition {
        /**
         * 居左
         */
        POS_LEFT,

        /**
         * 居底
         */
        POS_BOTTOM,

        /**
         * 居右
         */
        POS_RIGHT,

        /**
         * 居上
         */
        POS_TOP
    }

    public static class Builder {
        Context context;
        boolean debugEnabled;
        int orientation;
        /**
         * Not touched by setDefaults, so it stays UNSPECIFIED.
         */
        int loginOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        boolean supportExcess;
        String gameKey;
        boolean forCloud;
        PopLogoStyle popLogoStyle;
        //默认居左
        PopWinPosition popWinPosition;
        boolean smEnable;
        boolean checkEnable;
        boolean compatNotch;

        public Builder(Context context) {
            if (context != null) {
                // Keeps the application context rather than the passed one; a null context stays
                // null.
                this.context = context.getApplicationContext();
            }
            // After this, orientation is LANDSCAPE, the popup position is POS_LEFT, and sm and
            // check are enabled; gameKey stays null and forCloud and compatNotch stay false.
            setDefaults();
        }

        private void setDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            popWinPosition = PopWinPosition.POS_LEFT;
            smEnable = true;
            checkEnable = true;
        }

        private boolean isValidOrientation(int orientation) {
            // Only these four fixed landscape and portrait values are accepted.
            return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        public OperateConfig build() {
            return new OperateConfig(this);
        }

        public Builder setCompatNotch(boolean compat) {
            this.compatNotch = compat;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public Builder setOrientation(int orientation) {
            // Invalid values are ignored silently; for example,
            // setOrientation(SCREEN_ORIENTATION_UNSPECIFIED) keeps the previous value, LANDSCAPE
            // by default.
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }
    }

    @Override
    public String toString() {
        return "OperateConfig{" +
                "mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameKey='" + gameKey + '\'' +
                ", mForCloud=" + forCloud +
                ", mPopLogoStyle=" + popLogoStyle +
                ", mPopWinPosition=" + popWinPosition +
                ", mSMEnable=" + smEnable +
                ", mCheckEnable=" + checkEnable +
                ", mLoginOrientation=" + loginOrientation +
                ", mCompatNotch=" + compatNotch +
                ", mSupportExcess=" + supportExcess +
                '}';
    }
}
