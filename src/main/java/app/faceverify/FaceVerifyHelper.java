/*
 * Requests face verification data from the server and turns the reply into a FaceVerifyInfo for
 * the caller. It also defines two enums: the action types, and the four face statuses with their
 * numeric codes and localized messages. requestFaceVerify posts the device parameters together
 * with state, key and type. On success it parses the JSON and calls the callback. On failure it
 * shows a warning whose only button exits the app. The dialog that was passed in is dismissed
 * either way.
 */
package app.faceverify;

import android.content.DialogInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;
import app.ui.BaseDialog;
import ui.MessageDialog;

import java.util.Map;

public class FaceVerifyHelper {
    /**
     * key must be the name of a FaceStatus constant, otherwise valueOf throws
     * IllegalArgumentException inside the response handler. dialog may be null.
     */
    public static void requestFaceVerify(final DialogInterface dialog, final String key, String type,
                                         final ResultCallback5<FaceVerifyInfo> callback) {

        // The user state, the key and the type are added to the device parameter map before it is
        // sent as the form body.
        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", key);
        params.put("type", type);

        HttpRequestBuilder
                .post()
                .setUrl("https://api.example/openapiv2/faceDetect-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class,
                        new ResultCallback5<HttpResponse2>() {
                            @Override
                            public void onResult(Result<HttpResponse2> data) {
                                // Defaults come from the key: its status code and message. For
                                // example, key "fail" gives status 2 with the fail message as the
                                // title. The response JSON then overwrites whatever fields it
                                // carries.
                                FaceVerifyInfo info = new FaceVerifyInfo(
                                        FaceStatus.valueOf(key).getCode(),
                                        FaceStatus.valueOf(key).getMessage());
                                // The callback fires only on success. A failed request never
                                // reaches it and offers only the quit-game exit instead.
                                if (data.isSuccess()) {
                                    info.parse(data.getData().getJson());
                                    callback.onResult(new Result<>(Result.SUCCESS, info));
                                } else {
                                    // This warning has a single button, and that button calls
                                    // AppUtils.exitApp on the current activity.
                                    new MessageDialog(
                                            DeviceManager.getInstance().getActivity(),
                                            new BaseDialog.DialogBuilder()
                                                    .titleRes(ResUtils.getStringRes("m4399_ope_warning"))
                                                    .singleButton(
                                                            ResUtils.getStringRes("m4399_ope_quit_game"),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    AppUtils.exitApp(DeviceManager.getInstance().getActivity());
                                                                }
                                                            }),
                                            ResUtils.getStringRes("m4399_ope_anti_error")).show();
                                }
                                // This runs after both branches, so the calling dialog closes
                                // whether or not the request succeeded.
                                if (null != dialog) {
                                    dialog.dismiss();
                                }
                            }
                        });
    }

    /**
     * Each constant's value equals its own name.
     */
    public enum ActionType {

        login("login"), play("play"), pay("pay"), setting("setting");

        public final String value;

        ActionType(String value) {
            this.value = value;
        }
    }

    /**
     * The codes are 0 for maintain, 1 for success, 2 for fail and 3 for limit. FaceVerifyInfo
     * compares its status against these, and it starts at 4 so that it matches none of them.
     */
    public enum FaceStatus {

        maintain("maintain") {

            @Override
            public String getMessage() {
                return ResUtils.getString(ResUtils.getStringRes("m4399_ope_fv_status_maintain"));
            }

            @Override
            public int getCode() {
                return 0;
            }
        },
        success("success") {

            @Override
            public String getMessage() {
                return ResUtils.getString(ResUtils.getStringRes("m4399_ope_fv_status_success"));
            }

            @Override
            public int getCode() {
                return 1;
            }
        },
        fail("fail") {

            @Override
            public String getMessage() {
                return ResUtils.getString(ResUtils.getStringRes("m4399_ope_fv_status_fail"));
            }

            @Override
            public int getCode() {
                return 2;
            }
        },
        limit("limit") {

            @Override
            public String getMessage() {
                return ResUtils.getString(ResUtils.getStringRes("m4399_ope_fv_status_limit"));
            }

            @Override
            public int getCode() {
                return 3;
            }
        };

        /**
         * Equal to the constant name, which is also the string valueOf expects.
         */
        final String value;

        FaceStatus(String value) {
            this.value = value;
        }

        public abstract String getMessage();

        public abstract int getCode();
    }
}
