/*
 * Shows one image full screen on black, centred and scaled to fit, by loading generated HTML into
 * a WebView inside the FullscreenDialog frame. The image URL is HTML-escaped into the img src and
 * resolved against baseUrl. A tap anywhere, the back key or the close button dismisses the dialog.
 */
package app.operate.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class FullscreenImageDialog extends FullscreenDialog {
    private final String baseUrl;
    private final String imageUrl;

    public FullscreenImageDialog(Context context, String baseUrl, String imageUrl) {
        super(context);
        this.baseUrl = baseUrl;
        this.imageUrl = imageUrl;
    }

    private String buildImageHtml(String imageUrl) {
        // 转义后再写入 src 属性
        String src = imageUrl == null ? null : TextUtils.htmlEncode(imageUrl);
        String html = "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + src + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
        return html;
    }

    @Override
    protected void setupContent(FrameLayout container) {
        // Overrides the base class's cancelable(false), so the back key also dismisses this
        // dialog.
        setCancelable(true);

        WebView webView = new WebView(container.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Dismisses when the finger lifts, so any tap on the image closes it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                // Every touch event is consumed, so the page never scrolls or zooms.
                return true;
            }
        };
        String html = buildImageHtml(imageUrl);
        // A null MIME type makes WebView use text/html, and baseUrl lets a relative image URL
        // resolve.
        webView.loadDataWithBaseURL(baseUrl, html, null, null, null);
        container.addView(webView);
    }

    @Override
    protected void onCloseClicked() {
        dismiss();
    }
}
