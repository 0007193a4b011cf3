/*
 * Plain holder for a forum post parsed from JSON. A null object leaves every field unchanged;
 * missing keys give empty strings and zero ids.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 论坛帖子信息
 */
public class ForumTopic {
    public String url;
    public String name;
    public int forumId;
    public int topicId;

    public void parse(JSONObject json) {
        if (null == json) {
            return;
        }

        url = json.optString("url");
        name = json.optString("name", "");
        forumId = json.optInt("forums_id");
        topicId = json.optInt("tid", 0);
    }
}
