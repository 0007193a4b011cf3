/*
 * Shows the user-center web page in a full-width dialog. A JavaScript bridge named opeNativeApi
 * links the page to native state, and native code calls back into the page's opeApi functions.
 * show registers user, network, display and local video-state listeners, and dismiss unregisters
 * each of them. onStart and onStop resume and pause both the activity tracker and the WebView.
 * Page videos go full screen through FullScreenVideoManager; on return, or when a recover
 * broadcast arrives, the inline video is muted and then paused on mobile data or played on Wi-Fi.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.ActivityTracker;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.GameApi;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PayStatusManager;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.HttpClientHelper;
import floatball.FloatBallPrefs;
import result.Result;
import app.ui.BaseDialog;
import ui.BaseWebDialog;

import java.util.Observable;
import java.util.Observer;

public class UserCenterWebDialog extends BaseWebDialog implements Observer {
  private final String entryPoint;
  /**
   * When false, the page's opeApi.onFirstOpenWindow hook is called from show or from the bridge
   * callback. It can be reset through setFirstOpen.
   */
  private boolean firstOpen;
  private final boolean landscape;
  /**
   * Created in initViews, so onStart and onStop rely on initViews having run first.
   */
  private ActivityTracker webViewBridge;
  private BroadcastReceiver userCenterReceiver;
  private ViewUtils.DisplayListener displayListener;
  private final RecoverVideoStateReceiver recoverReceiver;
  /**
   * Set true by the bridge callback and false on page errors. Together with the entry URL match,
   * it decides who handles the back key.
   */
  private boolean videoReady;

  public UserCenterWebDialog(final Activity host, final String url, final String entryPoint,
      boolean firstOpen, boolean landscape) {
    super(host, url, 2, new BaseDialog.DialogBuilder().
        layout(ResUtils.getLayout("m4399_ope_uc_dialog")).
        width(ViewGroup.LayoutParams.MATCH_PARENT).
        animation(ResUtils.getStyle("m4399.Operate.Anim.New.UserCenterDialog")).
        theme(ResUtils.getStyle("m4399.Operate.UserCenterDialog.Theme")).
        cancelable(true)
    );
    setOwnerActivity(host);

    this.entryPoint = entryPoint;
    this.firstOpen = firstOpen;
    this.landscape = landscape;

    recoverReceiver = new RecoverVideoStateReceiver();
  }

  private void setVideoMuted(boolean mute) {
    // %b formats the flag as the JavaScript literal true or false, which is assigned to the muted
    // property of the element with id thread_video.
    String muteJS = String.format(
        "{" +
            "document.getElementById('thread_video').muted = %b;" +
            "}",
        mute
    );

    runJs(muteJS);
  }

  private void runJs(String js) {
    // From KitKat on, the script goes through evaluateJs. Older versions load it as a javascript:
    // URL instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      webView.evaluateJs(js, null);
    } else {
      webView.load("javascript:" + js);
    }
  }

  private void checkRedDot() {
    new GameApi().fetchComplaintInfo(new ResultCallback5<HttpResponse2>() {
      @Override
      public void onResult(Result<HttpResponse2> result) {
        if (!result.isSuccess()) {
          return;
        }

        // The red dot is shown only when the fetched message id is not already the latest one
        // stored in preferences. A failed request changes nothing.
        String msgId = result.getData().getJson().optString("id");
        if (!new FloatBallPrefs().isLatestMsg(msgId)) {
          webView.callJs("opeApi.onMSGRedDotVisible");
        }
      }
    });
  }

  private void setupTouchListener() {
    // Inset sizes are read once, when the listener is set up, so later window changes do not move
    // these bounds.
    final int maxXValue = ViewUtils.getSystemInset(getWindow(), "right");
    final int maxYValue = ViewUtils.getSystemInset(getWindow(), "height");
    findViewById(ResUtils.getId("m4399_native_webview")).setOnTouchListener(
        new View.OnTouchListener() {
          @SuppressLint("ClickableViewAccessibility")
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              int x = (int) event.getX();
              int y = (int) event.getY();

              // The provider's init state chooses the axis: a touch in the bottom inset strip
              // counts when it is true, otherwise a touch in the right inset strip.
              boolean useYValue = SessionManager.getInstance().getProvider().isPortrait();
              // For a view 1000 px tall with a 100 px bottom inset on the portrait axis, a touch
              // at y = 950 pauses the network-switch popup, while a touch at y = 850 does not.
              boolean isDropDownManager = (useYValue ? (y > v.getHeight() - maxYValue)
                  : (x > v.getWidth() - maxXValue));
              if (isDropDownManager) {
                DeviceManager.getInstance().getNetworkSwitch().pausePopup();
              }
            }
            // Returning false lets the WebView still handle every touch.
            return false;
          }
        });
  }

  private class VideoChromeClient extends AlWebView.ChromeClient {
    /**
     * Each flag makes its action run once per client. The first progress event shows the dialog,
     * and the first event above 99 checks the red dot.
     */
    private boolean firstProgress = true;
    private boolean redDotPending = true;

    public VideoChromeClient(AlWebView webView) {
      super(webView);
    }

    private void pauseVideoJs() {
      String pauseVideoJS = "{\n" +
          "    let videoEle = document.getElementById('thread_video');\n" +
          "    videoEle.pause();\n" +
          "}";
      runJs(pauseVideoJS);
    }

    private void setMuted(boolean mute) {
      String muteJS = String.format(
          "{\n" +
              "    let videoEle = document.getElementById('thread_video');\n" +
              "    videoEle.muted = %b;\n" +
              "}\n",
          mute
      );
      runJs(muteJS);
    }

    private void playVideoJs() {
      String playJS = "{\n" +
          "    let videoEle = document.getElementById('thread_video');\n" +
          "    videoEle.play();\n" +
          "}";
      runJs(playJS);
    }

    @Override
    public void onHideCustomView() {
      // Closes the full-screen page, then mutes the inline video. It is paused on mobile data and
      // played on Wi-Fi; any other network type leaves playback as it is.
      FullScreenVideoManager.dismissCurrent();

      syncVideoState();
      setMuted(true);
      String networkType = BuildInfo.getNetworkType();
      if (BuildInfo.isMobile(networkType)) {
        pauseVideoJs();
      } else if (BuildInfo.isWifi(networkType)) {
        playVideoJs();
      }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      if (newProgress > 99 && redDotPending) {
        checkRedDot();
        redDotPending = false;
      }

      if (firstProgress) {
        ViewUtils.setVisibility(UserCenterWebDialog.this, View.VISIBLE);
        firstProgress = false;
      }
    }

    @Override
    public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
      // The page's video view moves into the full-screen page. Any result from that page, whether
      // from back or from close, tells the WebView its custom view is hidden.
      FullScreenVideoManager.show(getOwnerActivity(), webViewBridge, view,
          new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
              callback.onCustomViewHidden();
            }
          });
      setMuted(false);
      playVideoJs();
    }
  }

  private void pauseVideo() {
    String pauseVideoJS = "{" +
        "document.getElementById('thread_video').pause();" +
        "}";
    runJs(pauseVideoJS);
  }

  private void playVideo() {
    String playJS = "{" +
        "document.getElementById('thread_video').play();" +
        "}";
    runJs(playJS);
  }

  /**
   * Muting comes first, so a video resumed on Wi-Fi plays silently inline. Network types that are
   * neither mobile nor Wi-Fi are only muted.
   */
  private void syncVideoState() {
    setVideoMuted(true);
    String networkType = BuildInfo.getNetworkType();
    if (BuildInfo.isMobile(networkType)) {
      pauseVideo();
    } else if (BuildInfo.isWifi(networkType)) {
      playVideo();
    }
  }

  public class RecoverVideoStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The action matches the broadcast sent when the full-screen video fragment's player is
      // dismissed, so leaving that player resyncs the inline video.
      if ("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE".equals(intent.getAction())) {
        syncVideoState();
      }
    }
  }

  private void registerRecoverReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE");
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(recoverReceiver, filter);
  }

  private void unregisterRecoverReceiver() {
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(recoverReceiver);
  }

  public void setVideoReady(boolean ready) {
    videoReady = ready;
  }

  public void setFirstOpen(boolean firstOpen) {
    this.firstOpen = firstOpen;
  }

  public void clearPage() {
    if (webView != null) {
      webView.load("about:blank");
    }
  }

  public boolean isOnEntryUrl() {
    if (webView == null) {
      return false;
    }

    // The entry URL is rebuilt through the domain recovery helper before being compared with the
    // WebView's entry URL. The method returns true only when the two match and videoReady is set.
    String bkUrl = HttpClientHelper.getDomainRecovery().buildUrl(url);
    String prevUrl = webView.getEntryUrl();
    Logger.verbose("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);
    return (prevUrl.equals(bkUrl) && videoReady);
  }

  @Override
  public void onPageError(final String url, String desc) {
    super.onPageError(url, desc);

    final View container = findViewById(ResUtils.getId("m4399_ope_id_container"));
    container.setVisibility(View.VISIBLE);
    webView.setVisibility(View.GONE);

    ViewUtils.refreshStatusBar(getOwnerActivity());
    ViewUtils.setVisibility(UserCenterWebDialog.this, View.GONE);
    // A failed page clears videoReady, so the back key cancels the dialog until the bridge
    // callback reports ready again.
    setVideoReady(false);

    final View retry = errorView.findViewById(
        ResUtils.getId("m4399_webview_error_view_container"));
    retry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Retry does nothing while offline. Otherwise the web view replaces the error views and
        // the original url loads again.
        if (!SystemChecks.isNetworkAvailable()) {
          return;
        }
        ViewUtils.setVisibility(UserCenterWebDialog.this, View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        webView.loadPage(UserCenterWebDialog.this.url);
      }
    });
  }

  @Override
  public void dismiss() {
    // Undoes each registration made in show: the user observer, user receiver, network monitor,
    // display listener and recover receiver.
    DeviceManager.getInstance().removeUserObserver(this);

    // Unregister broadcast
    ViewUtils.unregisterUserReceiver(getOwnerActivity(), userCenterReceiver);
    super.dismiss();

    // Un-register listener who monitors network switching.
    NetworkChangeMonitor.unregister(getOwnerActivity());
    ViewUtils.unregisterDisplayListener(getOwnerActivity(), displayListener);

    unregisterRecoverReceiver();
  }

  @Override
  public void onDetachedFromWindow() {
    // Intentionally does not call super.
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewUtils.applyWindowFlags(getWindow());
  }

  @Override
  protected void onStart() {
    super.onStart();
    webViewBridge.resume();
    webViewBridge.attach(getOwnerActivity());
    webView.resumeWeb();
  }

  @Override
  protected void onStop() {
    super.onStop();
    webViewBridge.detach(getOwnerActivity());
    webViewBridge.pause();
    webView.pauseWeb();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // On the entry page with video ready, the page handles back through opeApi.onBackPressed.
      // Elsewhere, for example after a page error, the key cancels the dialog. Both paths consume
      // the key.
      if (isOnEntryUrl()) {
        webView.callJs("opeApi.onBackPressed");
        return true;
      }
      cancel();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void show() {
    super.show();

    ViewUtils.setFullScreen(true);

    if (landscape) {
      webView.callJs("opeApi.onChangeScreen");
    }

    ViewUtils.setupWindow(this);
    DeviceManager.getInstance().addUserObserver(this);
    userCenterReceiver = ViewUtils.registerUserReceiver(getOwnerActivity(), this,
        "userCenter");
    NetworkChangeMonitor.register(getOwnerActivity(),
        new NetworkChangeMonitor.NetworkChangeListener() {
          @Override
          public void onNetworkChanged(String networkType) {
            if (UserCenterWebDialog.this.webView == null) {
              return;
            }
            UserCenterWebDialog.this.webView.callJs("opeApi.networkChange", networkType);
          }
        });
    // 应用窗口的布局尺寸
    ViewUtils.applyLayoutParams(getWindow());
    // For a reopened dialog that is already on its entry page, the page is told it opened again.
    // The bridge callback covers the case where it is not yet there.
    if (!firstOpen && isOnEntryUrl()) {
      webView.callJs("opeApi.onFirstOpenWindow");
    }

    // Display changes re-apply the window layout while the owner activity is alive. The listener
    // is only registered on JELLY_BEAN_MR1 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      displayListener = new ViewUtils.DisplayListener() {
        @Override
        public void onDisplayChanged(int displayId) {
          super.onDisplayChanged(displayId);
          if (!SystemChecks.isAlive(getOwnerActivity())) {
            return;
          }
          ViewUtils.applyLayoutParams(getWindow());
        }
      };

      ViewUtils.registerDisplayListener(getOwnerActivity(), displayListener);
    }

    // An interrupted payment is reported to the page once. The flag is then cleared so the next
    // show does not repeat the call.
    if (PayStatusManager.getInstance().isInterrupted()) {
      webView.callJs("opeApi.onRecharge");
      PayStatusManager.getInstance().setInterrupted(false);
    }
    registerRecoverReceiver();
  }

  @Override
  protected void initViews() {
    super.initViews();
    // The tracker is built before the chrome client so onShowCustomView can pass it to
    // FullScreenVideoManager.
    webViewBridge = new ActivityTracker(getOwnerActivity().getApplication(), webView);
    webView.initSettings();
    webView.addJsBridge(
        new UserCenterJsInterface(getOwnerActivity(), webView, this, entryPoint,
            new ResultCallback5<Void>() {
              @Override
              public void onResult(Result<Void> result) {
                // Runs when the bridge reports back. It marks video ready afterwards, which is
                // what lets isOnEntryUrl return true.
                if (!firstOpen && !isOnEntryUrl()) {
                  webView.callJs("opeApi.onFirstOpenWindow");
                }
                setVideoReady(true);
              }
            }),
        "opeNativeApi");

    webView.setWebChromeClient(new VideoChromeClient(webView));
    webView.start();
    setupTouchListener();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // On each focus change, the received coupon list is sent to the page with every "<uid>-"
    // removed from its string form. For uid 42, the text "42-a" becomes "a".
    String receiveCoupons = DeviceManager.getInstance().getCouponDelayManager()
        .getReceivedCoupons().toString();
    receiveCoupons = receiveCoupons.replaceAll(DeviceManager.getInstance().getUser().uid + "-",
        "");
    if (webView != null) {
      webView.callJs("opeApi.couponRenderStatus", receiveCoupons);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void update(Observable o, Object arg) {
    // Only user-model updates matter here. The page is told to refresh its user data, and the
    // status bar is redrawn.
    if (arg instanceof UserModel) {
      if (webView != null) {
        webView.callJs("opeApi.onUserRefresh");
      }
      ViewUtils.refreshStatusBar(getOwnerActivity());
    }
  }
}
