/*
 * Builds the floating anti-addiction bubble for an announcement. It inflates the bubble layout
 * into a new popup and renders the announcement text as HTML, plus an optional tappable link. It
 * then sets the popup's countdown, width, vertical offset and outside-tap dismissal. Taps on links
 * in the text go to the caller's callback.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.Announcement;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.FloatingPopup;
import cn.m4399.operate.ForumTopic;
import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.NavigationBarUtil;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.component.AlignTextView;

class AntiBubbleBuilder {
    static FloatingPopup buildBubble(Activity activity, Announcement announcement,
                                     ResultCallback5<String> onLabelClick) {
        // 防沉迷通知气泡
        FloatingPopup popup = FloatingPopup.create();

        View bubbleView = AppContext.inflate(ResUtils.getLayout("m4399_ope_banner_anti_bubble"));
        popup.setContentView(bubbleView);
        AlignTextView textContentTv = bubbleView.findViewById(
                ResUtils.getId("m4399_ope_id_atv_content"));
        // When the layout has no such text view, the popup is still returned with its content
        // view, but with no text, countdown, width or offset set.
        if (textContentTv != null) {
            textContentTv.setOnALabelClick(onLabelClick);

            String content = announcement.content;

            ForumTopic link = announcement.link;
            // The anchor is added only when both url and name are non-empty, and its href carries
            // a customonclick: prefix before the url. link itself is dereferenced, so it must not
            // be null.
            if (StringUtils.isNoneEmpty(link.url, link.name)) {
                content += "  <a href='customonclick:" + link.url + "' style='color:#ffa92d'>" +
                        link.name + "</a>";
            }
            textContentTv.setHtml(content,
                    ResUtils.color("m4399_ope_color_ffffff"), 2.5f, 13);
            // finalTime is in seconds; multiplying by 1000L gives milliseconds in long arithmetic,
            // so 5 becomes 5000.
            popup.setCountdown(announcement.finalText, announcement.finalTime * 1000L);
            // The vertical offset is zero only in portrait with a remote bar height of 0;
            // otherwise it is the navigation bar offset.
            popup.setWidth(activity.getResources().getDimensionPixelOffset(
                            ResUtils.getDimenRes("m4399_ope_banner_width")))
                    .setOffsetY(SessionManager.getInstance().getProvider().isPortrait()
                            && ImmersiveHelper.getRemoteBarHeight() == 0
                            ? 0 : NavigationBarUtil.getNavBarOffset(false, activity))
                    .setOutsideDismiss(true);
        }

        return popup;
    }
}
