/*
 * Passed to AntiBubbleBuilder.buildBubble. A reported url goes to JumpHandler with the activity
 * and the controller's bubble, as read at that moment. A BubbleActionCallback built from this
 * object then opens the announcement link.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;

import cn.m4399.operate.Announcement;
import cn.m4399.operate.ResultCallback5;
import app.operate.ui.JumpHandler;
import result.Result;

class BubbleShowCallback implements ResultCallback5<String> {
  final AntiDialogController controller;
  final Activity activity;
  final Announcement announcement;

  BubbleShowCallback(AntiDialogController controller, Activity activity, Announcement announcement) {
    this.controller = controller;
    this.activity = activity;
    this.announcement = announcement;
  }

  @Override
  public void onResult(Result<String> t) {
    JumpHandler.handleUrl(this.activity, controller.bubbleView, t.getData(), new BubbleActionCallback(this));
  }
}
