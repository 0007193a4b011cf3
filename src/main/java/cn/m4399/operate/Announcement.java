package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Announcement
 * {
 * "id": "string",
 * "content": "string", // 公告内容
 * "link": <link>{...},  // <item>
 * "final": {
 * "time": 123456789,  // 结束时间
 * "text": "string" // 审核完成要显示的内容
 * },
 * "buttons": [...]
 * }
 */
public class Announcement {
    /**
     * The content of new message.
     */
    public String content;//内容
    /**
     * The id of this app message.
     */
    public String id;//id
    /**
     * Link information opened from this notice.
     */
    public ForumTopic link;//链接
    /**
     * The finish time of review.
     */
    public long finalTime = -1;//审核的时间点
    /**
     * The display information of review.
     */
    public String finalText;//审核文本

    public ActionInfo buttons;//按钮

    /**
     * Parses one announcement object. link and buttons are always created, even when their keys
     * are missing. ForumTopic.parse receives null when "link" is absent.
     */
    void parse(JSONObject root) {
        content = root.optString("content");
        id = root.optString("id");
        //链接解析
        JSONObject topic = root.optJSONObject("link");
        link = new ForumTopic();
        link.parse(topic);
        //审核相关信息解析
        JSONObject finalResult = root.optJSONObject("final");
        //审核相关信息
        if (finalResult != null) {
            // finalTime stays -1 when "final" is missing or has no "time". finalText stays null
            // when "final" is missing.
            finalTime = finalResult.optLong("time", -1);
            finalText = finalResult.optString("text", "");
        }
        //按钮信息的解析
        buttons = new ActionInfo();
        // Only the first element of "buttons" is read. An absent array leaves buttons as an
        // unparsed ActionInfo, never null.
        JSONArray buttonArr = root.optJSONArray("buttons");
        if (buttonArr != null) {
            buttons.parse(buttonArr.optJSONObject(0));
        }
    }
}
