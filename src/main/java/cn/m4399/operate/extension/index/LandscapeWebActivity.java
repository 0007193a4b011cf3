/*
 * Opens a web page either in a dialog or in a translucent fragment that forces an orientation.
 * Both entry points set the static landscape flag, then launchWebPage compares it with the game's
 * portrait state. When they agree, meaning a portrait game with a portrait page or a landscape
 * game with a landscape page, the page shows in a dialog. Otherwise a fragment starts that
 * switches orientation in showContent and restores the game orientation in onDestroy. Links with
 * the custom scheme are claimed by its URL handler.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.webkit.WebView;

import cn.m4399.operate.SessionManager;
import cn.m4399.operate.WebViewUrlHandler;
import cn.m4399.operate.component.OperateActivity;
import app.ui.BaseDialog;
import app.ui.HtmlFragment;
import app.operate.ui.TranslucentBaseFragment;
import app.operate.ui.WebSupportDialog;

public class LandscapeWebActivity extends TranslucentBaseFragment {
  private static String landscapeParam(String type) {
    return "&" + type + "=landscape";
  }

  private static boolean landscape;

  public static void open(Activity host, final String title, final String link,
      String screenOrientation) {
    boolean gameOriention = SessionManager.getInstance().getProvider().isPortrait();

    // "follow_game" picks the opposite of the game's orientation, so a portrait game gives
    // landscape = true. "horizontal" gives true, and any other value gives false.
    landscape = "follow_game".equals(screenOrientation) ? !gameOriention
        : "horizontal".equals(screenOrientation);

    launchWebPage(host, title, link);
  }

  public static void openLandscape(Activity host, CharSequence title, String link,
      String orientation) {
    // The marker "&<orientation>=landscape" both sets the flag and is stripped from the link. For
    // example, with orientation "dir", a link ending "&dir=landscape" sets landscape and loads
    // without that suffix.
    landscape = link.contains(landscapeParam(orientation));
    String modifiedLink = link.replace(landscapeParam(orientation), "");
    launchWebPage(host, (String) title, modifiedLink);
  }

  private static void launchWebPage(Activity host, String title, String link) {
    boolean portrait = SessionManager.getInstance().getProvider().isPortrait();

    if ((portrait && !landscape) || (!portrait && landscape)) {
      WebSupportDialog pay = new WebSupportDialog(host, link, new BaseDialog.DialogBuilder().title(title));
      pay.show();
    } else {
      HtmlFragment.newBuilder()
          .fragment(LandscapeWebActivity.class)
          .url(link)
          .title(title)
          .start(host, OperateActivity.class);
    }
  }

  @Override
  protected void showContent() {
    super.showContent();
    // 0 is landscape, 1 is portrait
    setScreenOrientation(landscape ? 0 : 1);
  }

  @Override
  public void onDestroy() {
    setScreenOrientation(SessionManager.getInstance().getProvider().getOrientation());
    super.onDestroy();
  }

  @Override
  protected WebViewUrlHandler[] createProviders() {
    return new WebViewUrlHandler[]{new WebViewUrlHandler() {
      @Override
      public boolean shouldOverrideUrl(WebView view, String url) {
        return false;
      }

      @Override
      public boolean shouldOverride(String url) {
        return url.startsWith("m4399://");
      }
    }};
  }
}
