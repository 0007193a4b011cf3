/*
 * Opens the announcement's link through the controller's openRouter, using what BubbleShowCallback
 * holds, and ignores the reported result.
 */
package cn.m4399.operate.addiction.anti;

import cn.m4399.operate.ResultCallback5;
import result.Result;

class BubbleActionCallback implements ResultCallback5<Void> {
  final BubbleShowCallback callback;

  BubbleActionCallback(BubbleShowCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onResult(Result<Void> b) {
    callback.controller.openRouter(callback.activity, callback.announcement.link);
  }
}
