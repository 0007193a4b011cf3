package cn.m4399.operate;

import org.json.JSONObject;

import java.util.Map;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

/**
 * The complaint service's notice to the current user, shown once after login. A notice the user
 * closed with "do not show again" is kept closed on this device: fetching it again answers code
 * 10605, the server's code for "no notice", so the start-up dialogs go on as if there was none.
 */
public class ComplaintNotice {
    static final int CODE_NO_NOTICE = 10605;

    public static class NoticeInfo implements JsonResponse {
        public String id;
        public String title;
        public String content;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // All three must hold: HTTP 200, a body code of 200, and a "result" object.
            return code == 200 && json.optInt("code") == 200 && null != json.optJSONObject("result");
        }

        @Override
        public void parse(JSONObject json) {
            id = json.optString("id");
            title = json.optString("title");
            content = json.optString("content");
        }
    }

    private static String closedKey() {
        // The key includes the uid, so each account on the device has its own closed notice. Only
        // the last closed id is kept per account.
        return "key_closed_complaint_notice_" + DeviceManager.getInstance().getUser().uid;
    }

    public static void fetchNotice(final ResultCallback5<NoticeInfo> callback) {
        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("game_key", SessionManager.getInstance().getProvider().getGameKey());
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/complaint-notice.html")
                .addBodyParams(params)
                .executeAsyncTyped(NoticeInfo.class, new ResultCallback5<NoticeInfo>() {
                    @Override
                    public void onResult(Result<NoticeInfo> result) {
                        // Only the notice whose id matches the saved one is hidden; a notice with
                        // a new id shows again.
                        if (result.isSuccess() && result.getData().id.equals(SharedPrefs.getString(closedKey(), null))) {
                            // Reported as a failure with 10605, so callers handle a closed notice
                            // exactly like the server's no-notice reply.
                            callback.onResult(new Result<NoticeInfo>(CODE_NO_NOTICE, false, result.getMessage()));
                        } else {
                            callback.onResult(result);
                        }
                    }
                });
    }

    public static void closeNotice(String id) {
        // Overwrites any earlier closed id for this account.
        SharedPrefs.saveString(closedKey(), id);
    }
}
