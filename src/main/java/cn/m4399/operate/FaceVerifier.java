package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * Asks the face-verify service for the arguments of one order (face id, agreement, signed open-API
 * values and licence), which the face SDK is then started with.
 */
class FaceVerifier {
    void verify(FvClient client, PageRequest request, ResultCallback5<FaceVerifyArgs> callback) {
        // The order's own values are added on top of the manager's common parameters.
        ParamMap<String, String> params = FaceVerifyManager.getInstance().copyParams()
                .add("platform", client.platform)
                .add("appid", client.id)
                .add("group", client.group)
                .add("uid", request.uid)
                .add("orderNo", request.orderNo);
        HttpRequestBuilder.post()
                .setUrl("https://service.example/facedetector/order.html")
                .addBodyParams(params)
                .executeAsyncTyped(FaceVerifyArgs.class, callback);
    }
}
