/*
 * Turns the user-center dialog into a titled page whose navigation bar has a back arrow that calls
 * onBackPressed and one tool button that calls onParentClick. The page id serves as the title.
 * When it equals the information-center string resource, the container switches to software
 * layering and no URL handlers are installed. For other pages, when the router action is
 * available, shouldOverride claims links whose last path segment is a positive number, and
 * shouldOverrideUrl opens that number as a game detail id. dismiss also destroys the inner
 * WebView.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.WebViewUrlHandler;
import app.ui.NavigationBar;

public class InformationCenterDialog extends UserCenterDialog {
  private final String pageId;

  public InformationCenterDialog(final Activity host, final String pageId, String frs) {
    super(host, false, frs, 0);
    this.pageId = pageId;
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // The WebView is looked up and destroyed only after super.dismiss has closed the dialog. A
    // missing view is skipped.
    WebView webView = (WebView) this.webView.findViewById(
        ResUtils.getId("m4399_native_webview"));
    if (webView != null) {
      webView.destroy();
    }
  }

  @Override
  protected void initViews() {
    super.initViews();

    final View container = findViewById(ResUtils.getId("m4399_ope_id_ll_container"));
    if (pageId.equals(ResUtils.getString(ResUtils.getStringId("m4399_ope_uc_information_center")))) {
      container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    new NavigationBar(container).setTitle(pageId).setReturnListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        }
    ).addTool(ResUtils.getLayout("m4399_ope_extension_nav_tools_single_text"),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onParentClick();
          }
        }
    );
  }

  @Override
  protected WebViewUrlHandler[] getUrlHandlers() {
    if (pageId.equals(ResUtils.getString(ResUtils.getStringId("m4399_ope_uc_information_center"))) ||
        !GameBoxLauncher.isActionAvailable("com.m4399.gamecenter.action.ROUTER")) {
      return null;
    }

    return new WebViewUrlHandler[]{
        new WebViewUrlHandler() {
          @Override
          public boolean shouldOverrideUrl(WebView view, String url) {
            // A URL ending in "/123.html" gives the segment "123", which parseInt turns into game
            // id 123.
            String startUrl = Uri.parse(url).getLastPathSegment().replace(".html", "");

            new GameBoxLauncher().from(ResUtils.getStringId("m4399_ope_game_box_from_index")).
                gameDetail(Integer.parseInt(startUrl)).
                launch(getOwnerActivity());

            return false;
          }

          @Override
          public boolean shouldOverride(String url) {
            boolean handled = false;

            if (SystemChecks.isGameCenterInstalled() &&
                TextUtils.indexOf(url, "http://games.example/mobile") != -1) {

              String startUrl = Uri.parse(url).getLastPathSegment().replace(".html", "");
              // Segments such as "abc" or "0" are not claimed by this handler.
              if (TextUtils.isDigitsOnly(startUrl) && Integer.parseInt(startUrl) > 0) {
                handled = true;
              }
            }

            return handled;
          }
        }
    };
  }
}
