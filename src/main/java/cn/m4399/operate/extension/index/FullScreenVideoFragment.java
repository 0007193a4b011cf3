/*
 * Hosts a full-screen video player dialog inside a fragment, reading the video address from the
 * VIDEO_URL argument. When the player dialog is dismissed, the fragment finishes and sends a local
 * broadcast asking listeners to restore their video state. The fragment's pause and resume are
 * forwarded to the player.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.m4399.operate.ResUtils;
import app.ui.BaseFragment;
import app.operate.ui.FullscreenVideoDialog;

public class FullScreenVideoFragment extends BaseFragment {
  private FullscreenVideoDialog player;
  private String videoUrl;

  @Override
  protected int getLayoutId() {
    return ResUtils.getLayout("m4399_ope_fullscreen_video_fragment");
  }

  @Override
  protected boolean loadArguments() {
    Bundle args = getArguments();
    if (args != null) {
      // A missing key yields an empty string rather than null. loadArguments returns false only
      // when there is no argument bundle at all.
      videoUrl = args.getString("VIDEO_URL", "");
      return true;
    }
    return false;
  }

  @Override
  protected void showContent() {
    final Context context = getContext();
    if (context != null) {
      player = new FullscreenVideoDialog(context, videoUrl) {
        @Override
        public void dismiss() {
          super.dismiss();
          FullScreenVideoFragment.this.finish();
          LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"));
        }
      };
    }
    player.show();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (player != null) {
      player.pauseVideo();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (player != null) {
      player.resumeVideo();
    }
  }
}
