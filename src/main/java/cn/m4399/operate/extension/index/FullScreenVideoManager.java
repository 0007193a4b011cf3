/*
 * Opens a single full-screen page that shows a view handed over by the caller, such as a web
 * page's custom video view, inside a full-screen dialog. show stores the request in a static field
 * and launches the fragment. The fragment's constructor records itself as current, it reads the
 * pending request while alive, and onDestroy clears both statics so a later show can start again.
 * Back presses and the close button only report a cancel to the caller. The page itself closes
 * through dismissCurrent or its own dismiss.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.ActivityTracker;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.component.OperateActivity;
import result.Result;
import app.ui.BaseFragment;
import app.ui.FragmentLauncher;
import app.operate.ui.FullscreenDialog;

@SuppressLint("StaticFieldLeak")
public class FullScreenVideoManager {
  private static VideoRequest pendingRequest;
  private static FullScreenVideoPage current;

  public static void show(Activity host, ActivityTracker tracker, View sourceView,
      ResultCallback5<Void> callback) {
    // A call made while a page is already current is ignored, so the first request's view and
    // callback stay in use.
    if (current == null) {
      pendingRequest = new VideoRequest(tracker, sourceView, callback);
      FragmentLauncher.with(host, OperateActivity.class).fragment(FullScreenVideoPage.class).start();
    }
  }

  public static void dismissCurrent() {
    if (current != null) {
      current.dismiss();
    }
  }

  public static class FullScreenVideoPage extends BaseFragment {
    private FullscreenDialog dialog;

    public FullScreenVideoPage() {
      current = this;
    }

    @Override
    public void dismiss() {
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }

      finish();
    }

    @Override
    protected int getLayoutId() {
      return ResUtils.getLayout("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected void showContent() {
      showVideoDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (pendingRequest != null) {
        // Lets the tracker follow the activity hosting this page. The matching detach runs in
        // onDestroy, before the request is cleared.
        pendingRequest.host.attach(getHostActivity());
      }
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      if (pendingRequest != null) {
        pendingRequest.host.detach(getHostActivity());
      }
      pendingRequest = null;
      current = null;
    }

    @Override
    public boolean onBackPressed() {
      if (pendingRequest != null) {
        pendingRequest.callback.onResult(Result.CANCEL);
      }
      // Returning true consumes the back press, leaving the page open until the caller reacts to
      // the cancel result.
      return true;
    }

    public void showVideoDialog() {
      dialog = new FullscreenDialog(getHostActivity()) {
        @Override
        protected void setupContent(FrameLayout parent) {
          if (pendingRequest != null) {
            parent.addView(pendingRequest.videoView);
          }
        }

        @Override
        protected void onCloseClicked() {
          if (pendingRequest != null) {
            pendingRequest.callback.onResult(Result.CANCEL);
          }
        }
      };
      dialog.show();
    }
  }

  private static class VideoRequest {
    final ActivityTracker host;
    final View videoView;
    final ResultCallback5<Void> callback;

    public VideoRequest(ActivityTracker host, View videoView, ResultCallback5<Void> callback) {
      this.host = host;
      this.videoView = videoView;
      this.callback = callback;
    }
  }
}
