/*
 * Validates a face-verify request before it is used. verifyOrder checks that the activity is
 * alive, then checkParams, then that an order number is present. checkParams requires an
 * initialized SDK config, a client with id and group, and a user id. Any failure returns a Result
 * with code 411 and a message naming the first missing item.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import result.Result;

class FaceVerifyChecker {
    public Result<Void> verifyOrder(Activity activity, FvClient client, PageRequest order) {
        String err;
        if (!SystemChecks.isAlive(activity)) {
            err = "Activity not valid";
        } else {
            Result<Void> validParams = checkParams(client, order.uid);
            if (!validParams.isSuccess()) {
                // Params are not valid.
                return validParams;
            } else if (!TextUtils.isEmpty(order.orderNo)) {
                return Result.SUCCESS;
            } else {
                err = "Face Verify order number not provided";
            }
        }
        return failResult(err);
    }

    public Result<Void> checkParams(FvClient client, String userId) {
        String err;
        // Checks run in a fixed order and the first failure wins. For example, a null client
        // reports FvClient not provided even when the user id is also empty.
        if (FaceVerifyManager.getInstance().getConfig() == null) {
            err = "Face Verify SDK not initialized";
        } else if (client == null) {
            err = "FvClient not provided";
        } else if (TextUtils.isEmpty(client.id)) {
            err = "FvClient.id not provided";
        } else if (TextUtils.isEmpty(client.group)) {
            err = "FvClient.group not provided";
        } else if (TextUtils.isEmpty(userId)) {
            err = "Platform user id not provided";
        } else {
            return Result.SUCCESS;
        }
        return failResult(err);
    }

    private Result<Void> failResult(String err) {
        return new Result<>(411, false, err);
    }
}
