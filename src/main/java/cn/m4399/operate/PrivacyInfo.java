/*
 * Groups privacy entries under either a numeric type or a name, and checks whether the group
 * includes the carrier's operator privacy. OperatorPrivacy builds its name and URL from the
 * detected carrier on every call. Plain and URL entries just return their stored values.
 */
package cn.m4399.operate;

public class PrivacyInfo {

    private Privacy[] privacies = new Privacy[]{};
    private int type;
    private String name;

    /**
     * Only type is set here, so name stays null. A null varargs array keeps the empty default, so
     * getPrivacies never returns null.
     */
    public PrivacyInfo(int desc, Privacy... privacy) {
        type = desc;
        if (privacy != null) {
            privacies = privacy;
        }
    }

    public PrivacyInfo(String tip, Privacy... privacy) {
        name = tip;
        if (privacy != null) {
            privacies = privacy;
        }
    }

    /**
     * Zero passes through as 0; any other value goes through ResUtils.getColor.
     */
    private static int toResId(int desc) {
        return desc == 0 ? 0 : ResUtils.getColor(desc);
    }

    private static String format(int desc, Object... args) {
        return ResUtils.format(desc, args);
    }

    public Privacy[] getPrivacies() {
        return privacies;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Anything else, for example a group with only UrlPrivacy entries, yields the resource id of
     * the m4399_login_error_no_operator_privacy message.
     */
    public final int checkPrivacy() {
        // returns 0 if there is no privacy or one of them is an operator privacy
        if (privacies.length == 0) {
            return 0;
        }

        for (Privacy p : privacies) {
            if (p instanceof OperatorPrivacy) {
                return 0;
            }
        }

        return ResUtils.getResId("m4399_login_error_no_operator_privacy");
    }

    public static class Privacy {

        protected final String name;
        protected final int type;

        public Privacy(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    public static class UrlPrivacy extends Privacy {

        protected final String url;

        public UrlPrivacy(String name, int type, String url) {
            super(name, type);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "Privacy{" + "name='" + name + '\'' + ", url='" + url + '\'' + '}';
        }
    }

    public static class OperatorPrivacy extends UrlPrivacy {

        /**
         * Stores an empty name and URL because both getters are overridden to build their text
         * from login.Carrier.detect().
         */
        public OperatorPrivacy(int type) {
            super("", toResId(type), "");
        }

        @Override
        public String getName() {
            return format(ResUtils.getResId("ct_account_fmt_link_privacy_span"),
                    format(login.Carrier.detect().getSpIconRes()));
        }

        @Override
        public String getUrl() {
            return format(login.Carrier.detect().getPrivacyRes());
        }
    }
}
