/*
 * Plays one video full screen on black inside the FullscreenDialog frame, from generated HTML with
 * a video element that has controls and autoplay. setupContent builds and loads the WebView during
 * initView and stores it in the public field. pauseVideo and resumeVideo forward to that WebView
 * and do nothing before it exists. The back key or the close button dismisses the dialog.
 */
package app.operate.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class FullscreenVideoDialog extends FullscreenDialog {
    private final String videoUrl;

    /**
     * Null until setupContent runs during initView; public so callers can reach the player
     * directly.
     */
    public WebView webView;

    public FullscreenVideoDialog(Context context, String videoUrl) {
        super(context);
        this.videoUrl = videoUrl;
    }

    private String buildVideoHtml(String videoUrl) {
        // 转义后再写入 src 属性
        String src = videoUrl == null ? null : TextUtils.htmlEncode(videoUrl);
        String html = "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen video</title>\n" +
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
                "        .video {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <video class=\"video\" controls autoplay src=\"" + src + "\"></video>\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
        return html;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setupContent(FrameLayout container) {
        // Overrides the base class's cancelable(false), so the back key also closes the video.
        setCancelable(true);

        webView = new WebView(container.getContext());

        // 配置支持视频播放
        WebSettings settings = webView.getSettings();
        // The setter exists only from API 17; turning off the gesture requirement lets the
        // autoplay attribute start playback without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        String html = buildVideoHtml(videoUrl);
        // No base URL is given, so the video URL has to be absolute.
        webView.loadDataWithBaseURL(null, html, null, null, null);
        container.addView(webView);
    }

    @Override
    protected void onCloseClicked() {
        dismiss();
    }

    /**
     * Forwards to WebView.onPause; before setupContent has run, the null check makes this a no-op.
     */
    public void pauseVideo() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resumeVideo() {
        if (webView != null) {
            webView.onResume();
        }
    }
}
