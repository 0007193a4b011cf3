/*
 * Validates and submits real-name details. verify first checks whether the ID is well-formed and
 * belongs to someone under 18 while a device flag is on. If so, it clears the flag and goes
 * through a confirm popup (VerifyCallback), which later calls verify again; that call then skips
 * the check and posts to the server. A server result either updates the user, refreshes the
 * anti-addiction state and closes the dialogs, or reshows the auth dialog on failure. IdCardInfo
 * parses the server's id_info block.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.PayApi;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;
import app.ui.ProgressDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

class RealNameVerifier {

    static void verify(Activity activity, String name, String identity,
                       final RealNameAuthDialog dialog,
                       final DialogInterface dialogInterface,
                       final ResultCallback5<IdCardInfo> callback) {
        // Disabling the flag makes isMinor return false from then on. A retry from the confirm
        // popup therefore goes straight to the server instead of looping.
        if (isValidIdCard(identity) && isMinor(identity)) {
            DeviceManager.getInstance().flagHolder.setEnabled(false);
            startSecondVerify(activity, name, identity, dialog, callback);
            return;
        }

        final Dialog loadingDialog = ProgressDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
        loadingDialog.show();

        final UserModel user = DeviceManager.getInstance().getUser();

        final ResultCallback5<IdCardInfo> resultHandler =
                new ResultCallback5<IdCardInfo>() {
                    @Override
                    public void onResult(Result<IdCardInfo> result) {
                        // On failure the auth dialog is shown again, since VerifyCallback may have
                        // hidden it. On success, refreshUserState dismisses it later.
                        loadingDialog.dismiss();
                        if (result.isSuccess()) {
                            IdCardInfo response = result.getData();
                            user.change(response.idcardState, response.idChecked,
                                    response.idEditable, response.validateState);
                            refreshUserState(dialog);
                        } else {
                            dialog.show();
                        }
                        // callback runs after the user update, and a confirm popup passed as
                        // dialogInterface is dismissed last.
                        callback.onResult(result);
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }
                };

        // 提交用户实名信息到后台
        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", user.state);
        // The name and ID are sent through PayApi.appendEncoded rather than as plain text.
        params.put("real_name", PayApi.appendEncoded("zExv8", name));
        params.put("id_serial", PayApi.appendEncoded("UPaGq", identity));

        HttpRequestBuilder.post()
                .setUrl("https://api.example/openapiv2/oauth-realname.html")
                .addBodyParams(params)
                .executeAsyncTyped(IdCardInfo.class, resultHandler);
    }

    /**
     * 请求 sdk_smrz_window_ok 配置并弹出确认框
     */
    private static void startSecondVerify(final Activity activity, final String name,
                                          final String identity,
                                          final RealNameAuthDialog dialog,
                                          final ResultCallback5<IdCardInfo> callback) {
        RealNameAuthLauncher.requestWindowOk(
                new VerifyCallback(activity, name, identity, dialog, callback));
    }

    /**
     * 校验身份证号合法性
     */
    private static boolean isValidIdCard(String id) {
        // Null, empty or shorter-than-18 input is rejected before the regex runs.
        if (TextUtils.isEmpty(id) || id.length() < 18) {
            return false;
        }
        // The regex checks a region prefix starting with 1-9, a birth year from 18xx to 20xx, a
        // month from 01 to 12, a day, three sequence digits and a final digit or X.
        String rules = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])" +
                "|10|20|30|31)\\d{3}[0-9Xx]$)|" +
                "(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|" +
                "10|20|30|31)\\d{3}$)";
        boolean valid = id.matches(rules);
        if (valid && id.length() == 18) {
            try {
                char[] ids = id.toCharArray();
                // For the check digit, the first 17 digits are multiplied by these weights and
                // summed, and the sum modulo 11 indexes sourceValue. A sum of 134 gives 134 % 11 =
                // 2, so the last character must be X in either case.
                int[] factor = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                // 对比值
                // 0,1,2,3,4,5,6,7,8,9,10
                // 1,0,X,9,8,7,6,5,4,3,2
                String[] sourceValue = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
                char varify = ids[ids.length - 1];
                int res = 0;
                for (int i = 0; i < ids.length - 1; i++) {
                    res += Integer.parseInt(String.valueOf(ids[i])) * factor[i];
                }
                int modVal = res % 11;
                return sourceValue[modVal].equalsIgnoreCase(String.valueOf(varify));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return valid;
    }

    private static void refreshUserState(final RealNameAuthDialog dialog) {
        DeviceManager.getInstance().getAntiTool().verifyUser(DeviceManager.getInstance().getUser(),
                false, false,
                new ResultCallback5<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        // A result that needsRetry only shows a toast, and the dialog stays open.
                        if (LoginResults.needsRetry(result)) {
                            UiHelper.showToastText(result.getMessage());
                            return;
                        }
                        // The session is cleared on a success code before the dialog is dismissed
                        // and the anti-addiction tool proceeds.
                        if (LoginResults.isSuccessCode(result)) {
                            LoginResults.clearSession();
                        }

                        dialog.dismiss();
                        DeviceManager.getInstance().getAntiTool().proceed();
                    }
                });
    }

    /**
     * 校验是否未满 18 周岁且需要确认
     */
    private static boolean isMinor(String id) {
        try {
            // 满 18 周岁的日期
            String birthday = (Integer.parseInt(id.substring(6, 10)) + 18) + id.substring(10, 14);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = sdf.parse(birthday);
            Date curDate = new Date();
            // The ID counts as a minor when today is not after that date, so the birthday itself
            // counts, and the flag is on. An unparsable date falls through to false.
            return !curDate.after(date) && DeviceManager.getInstance().flagHolder.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static class IdCardInfo implements JsonResponse {

        private int idcardState;
        private int validateState;
        private boolean idChecked;
        private boolean idEditable;

        @Override
        public boolean isSuccess(int statusCode, JSONObject result) {
            // Success requires code 200 and a result object that contains id_info.
            return result.optInt("code") == 200
                    && result.optJSONObject("result") != null
                    && result.optJSONObject("result").optJSONObject("id_info") != null;
        }

        @Override
        public void parse(JSONObject result) {
            if (result != null) {
                // id_info is read from the object parse is given. Missing keys default to 0 or
                // false.
                JSONObject json = result.optJSONObject("id_info");
                if (json != null) {
                    idcardState = json.optInt("idcard_state");
                    idChecked = json.optBoolean("id_checked_real");
                    idEditable = json.optBoolean("idcard_editable");
                    validateState = json.optInt("validateState");
                }
            }
        }
    }
}
