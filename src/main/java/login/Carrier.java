/*
 * Maps the SIM card's operator code to one of four carriers, each supplying resource ids for its
 * default logo, service-provider name and privacy text, and builds the one-key login provider for
 * a minor type. detect reads the code through getSimOperator from the system TelephonyManager.
 * resolveProvider and the providerAlias table turn the same codes into the provider names that
 * ClientConfig uses as keys into the server config. createAuthenticator picks the provider class
 * from the minor type name, and the Other carrier never yields one.
 */
package login;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.CmLoginProvider;
import cn.m4399.operate.CtLoginProvider;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PayPresenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.account.onekey.cu.CuLoginProvider;

import cn.m4399.operate.ParamMap;

/**
 * Supported carriers and their authenticator.
 *
 */
public enum Carrier {
    /**
     * Mobile, China
     */
    Mobile {
        @Override
        public int getDefaultLogoRes() {
            return ResUtils.getDrawableId("mobile_account_default_app_logo");
        }

        @Override
        public int getSpIconRes() {
            return ResUtils.getStringId("m4399_login_sp_mobile");
        }

        @Override
        public int getPrivacyRes() {
            return ResUtils.getStringId("m4399_login_privacy_protocol_mobile");
        }
    },
    /**
     * Unicom, China
     */
    Unicom {
        @Override
        public int getDefaultLogoRes() {
            return ResUtils.getDrawableId("unicom_account_default_app_logo");
        }

        @Override
        public int getSpIconRes() {
            return ResUtils.getStringId("m4399_login_sp_unicom");
        }

        @Override
        public int getPrivacyRes() {
            return ResUtils.getStringId("m4399_login_privacy_protocol_unicom");
        }
    },
    /**
     * Telecom, China
     */
    Telecom {
        @Override
        public int getDefaultLogoRes() {
            return ResUtils.getDrawableId("ct_account_default_app_logo");
        }

        @Override
        public int getSpIconRes() {
            return ResUtils.getStringId("m4399_login_sp_telecom");
        }

        @Override
        public int getPrivacyRes() {
            return ResUtils.getStringId("m4399_login_privacy_protocol_telecom");
        }
    },
    /**
     * Any other operator
     */
    Other {
        // Other has no login provider, so every minor type yields null here.
        @Override
        public PayPresenter createAuthenticator(String minorType, String appId) {
            return null;
        }

        @Override
        public int getDefaultLogoRes() {
            // Returns 0 instead of a resource id, as do the two methods below.
            return 0;
        }

        @Override
        public int getSpIconRes() {
            return 0;
        }

        @Override
        public int getPrivacyRes() {
            return 0;
        }
    };


    /**
     * Provider names per carrier key. ClientConfig uses the values as keys of the server config's
     * app and provider sections, to filter provider lists and to decode newerCheck entries.
     * resolveMinorType looks up its mnc argument here.
     */
    public static final ParamMap<String, String> providerAlias = new ParamMap<String, String>()
            .with("mobile", "")
            .with("unicom", "")
            .with("telecom", "tianyi");

    /**
     * Detect the mobile operator for the current SIM card
     */
    public static Carrier detect() {
        // Compares the operator code, e.g. "46001", against fixed lists. An empty code from
        // getSimOperator, or any code not listed, falls through to Other.
        String operator = getSimOperator();
        if ("46000".equals(operator) || "46002".equals(operator) || "46004".equals(operator)
                || "46007".equals(operator))
            return Mobile;
        else if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator))
            return Unicom;
        else if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator))
            return Telecom;
        else
            return Other;
    }

    /**
     * Maps an operator code to a provider name with the same code lists as detect, and codes not
     * listed give "unknown". The Unicom branch returns the literal "unicom" rather than reading
     * providerAlias.
     */
    public static String resolveProvider(String operatorType) {
        String provider = "unknown";
        if ("46000".equals(operatorType) || "46002".equals(operatorType)
                || "46004".equals(operatorType) || "46007".equals(operatorType))
            provider = providerAlias.get("mobile");
        else if ("46001".equals(operatorType) || "46006".equals(operatorType)
                || "46009".equals(operatorType))
            provider = "unicom";
        else if ("46003".equals(operatorType) || "46005".equals(operatorType)
                || "46011".equals(operatorType))
            provider = providerAlias.get("telecom");

        return provider;
    }

    public static void logLoginInfo(int res) {
        // The carrier name comes from the SIM detected at this moment, not from the provider in
        // use.
        String carrier = ResUtils.getString(detect().getSpIconRes());
        String loginType = ResUtils.getString(res);
        Logger.errorAlways(ResUtils.getFormattedString(
                ResUtils.getStringId("m4399_login_3rd_info"), carrier, loginType));
    }

    /**
     * @return The operator code of the current SIM card, e.g: "46000"; empty if there is no
     * telephony service.
     */
    public static String getSimOperator() {
        // Uses the application context from AppContext, so no Activity is needed. When the system
        // gives no telephony service, the method returns an empty string instead of failing.
        TelephonyManager mgr = (TelephonyManager) AppContext.get()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return mgr != null ? mgr.getSimOperator() : "";
    }

    /**
     * Get the default logo for the carrier.
     */
    public abstract int getDefaultLogoRes();

    /**
     * Get the service provider name string for the carrier.
     */
    public abstract int getSpIconRes();

    /**
     * Get the privacy text for the carrier.
     */
    public abstract int getPrivacyRes();

    /**
     * The provider class follows the listed names: Ct names build a CtLoginProvider, Cu names a
     * CuLoginProvider and Cm names a CmLoginProvider, e.g. "CuTelecom" builds a CuLoginProvider.
     * The full minor type is passed on unchanged. The carrier this is called on has no effect
     * except for Other, which overrides the method. Unlisted types give null, and a null minorType
     * makes the String switch throw NullPointerException.
     */
    public PayPresenter createAuthenticator(String minorType, String appId) {
        switch (minorType) {
            case "CtMobile":
            case "CtUnicom":
            case "CtTelecom":
                return new CtLoginProvider(minorType, appId);
            case "CuMobile":
            case "CuUnicom":
            case "CuTelecom":
                return new CuLoginProvider(minorType, appId);
            case "CmTelecom":
            case "CmMobile":
            case "CmUnicom":
                return new CmLoginProvider(minorType, appId);
            default:
                return null;
        }
    }
}
