/*
 * Display strings for operator service-term dialogs in simplified Chinese, traditional Chinese and
 * English.
 */
package cn.m4399.operate;

public class ServiceTerms {

    /**
     * Each title array lists China Mobile, China Telecom, China Unicom in that order; termKeywords
     * and agreementPrompts are ordered simplified, traditional, English.
     */
    public static final String[]
            simplifiedTitles = new String[]{"中国移动认证服务条款", "中国电信天翼账号服务条款", "中国联通认证服务协议"},
            traditionalTitles = new String[]{"中國移動認證服務條款", "中國電信天翼賬號服務條款", "中國聯通認證服務協議"},
            englishTitles = new String[]{
                    "China Mobile Authentication Service Term",
                    "China Telecom Esurfing Account Service Terms",
                    "China Unicom Certification Service Agreement"
            },
            termKeywords = new String[]{"服务条款", "服務條款", "Service Term"},
            agreementPrompts = new String[]{"是否已经阅读并同意以下服务条款?\n", "是否已經閱讀並同意以下服務條款？\n",
                    "Service Have you read and agreed to the following terms of service?\n"};
}
