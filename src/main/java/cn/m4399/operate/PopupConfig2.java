/*
 * Parses the popup configuration response into typed popup models. parse fills the token,
 * interval, remaining time and a verified flag. It then takes one popup per type 1 to 7 from
 * pop_config, type-2 countdown entries keyed by moment, an optional offline popup, and the keyed
 * entries of other_popups. Finally the type 1 to 3 popups from pop_config are also put into
 * otherPopups under their ids, so any of them can be found by key. isSuccess accepts every
 * response whose HTTP code is 200, without looking at the body.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.faceverify.FaceVerifyInfo;
import app.faceverify.SimplePopup;
import app.faceverify.TwoButtonPopup;

/**
 * 弹窗配置接口
 */
public class PopupConfig2 implements JsonResponse {
    public String token;
    public int interval;
    // 剩余时长
    public int timeRemaining;

    // verify_status 与 idcard_status 均为 1 时为 true
    public boolean verified;

    // Type-1 弹窗
    public NoticeConfig toastPopup;
    // Type-2 弹窗
    public Announcement bannerPopup;
    // Type-3 弹窗
    public DoubleImagePopupModel redirectPopup;
    // Type-4 弹窗
    public ImagePopupModel alertPopup;
    // Type-5 弹窗
    public PopupConfig notePopup;
    // Type-6 弹窗
    public SimplePopup floatingPopup;
    // Type-7 弹窗
    public FaceVerifyInfo pushPopup;

    // 倒计时弹窗数据类
    public CountdownConfig countdown;
    // 离线配置
    public NoticeConfig offlinePopup;

    // 按键索引的弹窗，也包含有 id 的 Type-1、Type-2、Type-3 弹窗
    public Map<String, Object> otherPopups;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return 200 == code;
    }

    @Override
    public void parse(JSONObject json) {
        token = json.optString("token");
        interval = json.optInt("interval");
        timeRemaining = json.optInt("time_remaining");
        // Both keys default to 0 when missing. Example: verify_status 1 with idcard_status 0 gives
        // false; only 1 and 1 give true.
        verified = 1 == json.optInt("verify_status", 0)
                && 1 == json.optInt("idcard_status", 0);

        // 解析 pop_config 中的弹窗
        JSONArray notices = json.optJSONArray("pop_config");
        // Each type keeps one field, so a later entry of the same type replaces an earlier one.
        if (null != notices && notices.length() > 0) {
            int size = notices.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonPopup = notices.optJSONObject(i);
                if (null == jsonPopup) {
                    continue;
                }

                // Type-1 ~ Type-7
                int type = jsonPopup.optInt("type");
                if (1 == type) {
                    // Type 1 here becomes a NoticeConfig filled by parseButtons, while in
                    // other_popups type 1 becomes a FuncNotice.
                    toastPopup = new NoticeConfig();
                    toastPopup.parseButtons(jsonPopup);
                } else if (2 == type) {
                    bannerPopup = new Announcement();
                    bannerPopup.parse(jsonPopup);
                } else if (3 == type) {
                    redirectPopup = new DoubleImagePopupModel();
                    redirectPopup.parse(jsonPopup);
                } else if (4 == type) {
                    alertPopup = new ImagePopupModel();
                    alertPopup.parse(jsonPopup);
                } else if (5 == type) {
                    // Type 5 here is a PopupConfig, while in other_popups type 5 is a
                    // NoticeConfig.
                    notePopup = new PopupConfig();
                    notePopup.parse(jsonPopup);
                } else if (6 == type) {
                    floatingPopup = new SimplePopup();
                    floatingPopup.parse(jsonPopup);
                } else if (7 == type) {
                    pushPopup = new FaceVerifyInfo();
                    pushPopup.parse(jsonPopup);
                }
            }
        }

        JSONArray jCountdown = json.optJSONArray("countdown");
        // A missing or empty countdown array leaves countdown null.
        if (null != jCountdown && jCountdown.length() > 0) {
            countdown = new CountdownConfig();
            countdown.parseCountdown(jCountdown);
        }

        // 离线弹窗
        JSONObject jsonOffline = json.optJSONObject("offline");
        if (null != jsonOffline) {
            int type = jsonOffline.optInt("type");
            // type 不为 1 时直接结束解析
            if (1 != type) {
                // Any type other than 1, including a missing one, ends parse here. other_popups is
                // then not read, otherPopups stays null and the id indexing below is skipped.
                return;
            }

            offlinePopup = new NoticeConfig();
            offlinePopup.parseButtons(jsonOffline);
        }

        // 没有其它弹窗则过
        JSONObject jOtherPopups = json.optJSONObject("other_popups");
        // A fresh map is made on every parse that reaches this point, so otherPopups is non-null
        // from here even without other_popups.
        otherPopups = new HashMap<>();
        if (null != jOtherPopups) {
            // 过滤出其它弹窗
            Iterator<String> iter = jOtherPopups.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject jsonPopup = jOtherPopups.optJSONObject(key);
                if (null == jsonPopup) {
                    // A key whose value is not an object ends the whole parse. Later keys and the
                    // id indexing below are left undone.
                    return;
                }

                Object popup = null;
                // Type-1 / Type-2 / Type-3 / Type-4 / Type-5 / Type-6 / Type-7 / Type-8
                int type = jsonPopup.optInt("type");
                if (1 == type) {
                    popup = new FuncNotice();
                    ((FuncNotice) popup).parse(jsonPopup);
                } else if (2 == type) {
                    popup = new Announcement();
                    ((Announcement) popup).parse(jsonPopup);
                } else if (3 == type) {
                    popup = new DoubleImagePopupModel();
                    ((DoubleImagePopupModel) popup).parse(jsonPopup);
                } else if (4 == type) {
                    popup = new ImagePopupModel();
                    ((ImagePopupModel) popup).parse(jsonPopup);
                } else if (5 == type) {
                    popup = new NoticeConfig();
                    ((NoticeConfig) popup).parseButtons(jsonPopup);
                } else if (6 == type) {
                    popup = new SimplePopup();
                    ((SimplePopup) popup).parse(jsonPopup);
                } else if (7 == type) {
                    popup = new FaceVerifyInfo();
                    ((FaceVerifyInfo) popup).parse(jsonPopup);
                } else if (8 == type) {
                    popup = new TwoButtonPopup();
                    ((TwoButtonPopup) popup).parse(jsonPopup);
                }

                // Unknown types are skipped without stopping the loop.
                if (null == popup) {
                    continue;
                }

                otherPopups.put(key, popup);
            }
        }

        // 把 Type-1、Type-2、Type-3 弹窗也按 id 索引起来，方便查找
        if (null != toastPopup
                && !TextUtils.isEmpty(toastPopup.id)
                && !otherPopups.containsKey(toastPopup.id)) {
            // An other_popups entry under the same key wins, and a popup with an empty or null id
            // is not indexed. The same rules apply to the banner and redirect popups.
            otherPopups.put(toastPopup.id, toastPopup);
        }
        if (null != bannerPopup
                && !TextUtils.isEmpty(bannerPopup.id)
                && !otherPopups.containsKey(bannerPopup.id)) {
            otherPopups.put(bannerPopup.id, bannerPopup);
        }
        if (null != redirectPopup
                && !TextUtils.isEmpty(redirectPopup.id)
                && !otherPopups.containsKey(redirectPopup.id)) {
            otherPopups.put(redirectPopup.id, redirectPopup);
        }
    }

    /**
     * Countdown announcements in two views: moments keeps every entry in array order, duplicates
     * included, while popupsByMoment keeps only the last popup for each moment. Example: two
     * entries at moment 60 give moments [60, 60] and the second popup under 60.
     */
    public static class CountdownConfig {
        public SparseArray<Announcement> popupsByMoment;
        public List<Integer> moments;

        public CountdownConfig() {
            popupsByMoment = new SparseArray<>();
            moments = new ArrayList<>();
        }

        private void parseCountdown(JSONArray ret) {
            int size = ret.length();
            for (int i = 0; i < size; i++) {
                JSONObject jobj = ret.optJSONObject(i);
                // Only type-2 entries take part; null or other types are skipped.
                if (null == jobj || jobj.optInt("type") != 2) {
                    continue;
                }

                // A missing moment becomes -1 and is stored under that key like any other moment.
                int moment = jobj.optInt("moment", -1);
                Announcement popup = new Announcement();
                popup.parse(jobj);
                moments.add(moment);
                popupsByMoment.put(moment, popup);
            }
        }
    }
}
