/*
 * Holds the logged-in user's account data. parse fills the fields from a server JSON response,
 * persist caches the object through Storage, and toUser turns it into the InitCallback handed out
 * to callers. clear resets most fields to their defaults and persists the emptied object straight
 * away. isSuccess accepts a response by HTTP status alone. Being Serializable with a fixed
 * serialVersionUID keeps serialized copies readable while the fields stay compatible.
 */
package cn.m4399.operate.provider;

import android.support.annotation.Keep;
import android.text.TextUtils;

import cn.m4399.operate.InitCallback;
import cn.m4399.operate.Storage;
import cn.m4399.operate.JsonResponse;

import java.io.Serializable;

import org.json.JSONObject;

@Keep
public class UserModel implements JsonResponse, Serializable {
    /**
     * Changing this value makes data serialized under the old value fail to deserialize.
     */
    public static final long serialVersionUID = 8627285752132208436L;
    public static final String KEY_LOGIN_TYPE = "key_login_type";
    public static final String KEY_CLOUD_EXT = "key_cloud_ext";

    public String state = ""; // 登录状态
    public String code = ""; // 错误码
    public String name = ""; // 用 户 名
    public String nick = ""; // 昵 称
    public String uid = ""; // 用 户 uid
    public String phone = ""; // 手 机 号
    /**
     * Defaults to "0" and is reset to "0" by parse and clear; setServer is the only place that
     * gives it another value.
     */
    public String server = "0"; // 区服id
    public String avatar = ""; // 大 头 像
    public String accessToken = ""; // 服 务 器 Token
    public String accountType = ""; // 登 陆 方 式
    public String greeting = ""; // 问候语
    public int phoneBound; // 手机是否绑定
    /**
     * Package-private; parse and clear write it, but toUser and toString never read it.
     */
    boolean idChecked; // 是否实名认证过
    public boolean idCheckedReal; // 是否实名认证过
    public int idCardState; // 实名认证证件状态
    public String vipQq = ""; // VIP_QQ
    public String vipQqName = ""; // VIP_QQ姓名
    public boolean idCardEditable; // 实名认证信息是否可编辑
    public int validateState; // 资格认证状态
    public String level; // vip等级信息
    public String vipInfo = ""; // vip具体信息

    /**
     * 修改账号安全信息.
     */
    public void change(int idCardState, boolean idCardChecked, boolean idCardEditable,
                       int validateState) {
        this.idCardState = idCardState;
        // Sets idCheckedReal, not idChecked. Nothing is persisted here, so callers must call
        // persist to keep the change.
        this.idCheckedReal = idCardChecked;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    /**
     * 清除账号缓存信息.
     */
    public UserModel clear() {
        // phoneBound, idCheckedReal and idCardState are left as they are.
        this.state = "";
        this.code = "";
        this.name = "";
        this.nick = "";
        this.uid = "";
        this.phone = "";
        this.server = "0";
        this.avatar = "";
        this.greeting = "";
        this.accessToken = "";
        this.accountType = "";
        this.idCardEditable = false;
        this.validateState = 0;
        this.vipQq = "";
        this.vipQqName = "";
        // Becomes "" here, although a new instance starts with null.
        this.level = "";
        this.vipInfo = "";
        this.idChecked = false;
        // Persisting after the reset also clears the cached copy. The object is returned so calls
        // can be chained.
        this.persist();
        return this;
    }

    /**
     * The user is valid: has uid and state
     *
     * @return True if valid
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    @Override
    public void parse(JSONObject rsp) {
        // state and code keep their current values when the key is missing; the other string
        // fields fall back to "".
        this.state = rsp.optString("state", state);
        this.code = rsp.optString("code", code);
        // nick falls back to username when "nick" is missing or JSON null, so
        // {"nick":null,"username":"abc"} gives "abc".
        this.nick = rsp.isNull("nick") ? rsp.optString("username", "") : rsp.optString("nick", "");
        this.uid = rsp.optString("uid");
        this.phone = rsp.optString("bindedphone", "");
        this.name = rsp.optString("username", "");
        this.avatar = rsp.optString("avatar_middle", "");
        this.greeting = rsp.optString("hello", "");
        this.accessToken = rsp.optString("access_token", "");
        this.accountType = rsp.optString("account_type");
        // -1 marks a missing key, as distinct from 0.
        this.phoneBound = rsp.optInt("phone_bound", -1);
        this.idChecked = rsp.optBoolean("id_checked", false);
        this.idCheckedReal = rsp.optBoolean("id_checked_real", false);
        this.idCardState = rsp.optInt("idcard_state");
        this.idCardEditable = rsp.optBoolean("idcard_editable");
        this.validateState = rsp.optInt("validateState");
        this.vipQq = rsp.optString("vip_qq", "");
        this.vipQqName = rsp.optString("vip_qq_name", "");
        this.server = "0";
        // vip_info
        JSONObject vipInfo = rsp.optJSONObject("vip_info");
        // level is read only when vip_info is an object; vipInfo keeps the raw text of the same
        // value, and both are "" when it is absent.
        this.level = vipInfo == null ? "" : vipInfo.optString("level");
        this.vipInfo = rsp.optString("vip_info", "");
    }

    /**
     * Cache the user info in local.
     */
    public void persist() {
        Storage.saveUser(this);
    }

    public void setServer(String server) {
        this.server = server;
    }

    public InitCallback toUser() {
        // The real card state is exposed only when the init options allow it; otherwise -1 is
        // passed.
        boolean exposeId = DeviceManager.getInstance().getInitState().userOptions.exposeIdCardState;
        return new InitCallback(uid, name, nick, state, phone,
                idCheckedReal, exposeId ? idCardState : -1, idCardEditable);
    }

    @Override
    public boolean isSuccess(int httpStatus, JSONObject rsp) {
        // Only the status is checked; the response body is ignored.
        return httpStatus == 200 || httpStatus == 100;
    }

    @Override
    public String toString() {
        // idChecked and vipInfo are not included in this output.
        return "UserModel{" +
                "state='" + state + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", uid='" + uid + '\'' +
                ", phone='" + phone + '\'' +
                ", server='" + server + '\'' +
                ", avatar='" + avatar + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", accountType='" + accountType + '\'' +
                ", greeting='" + greeting + '\'' +
                ", phoneBound=" + phoneBound +
                ", idCheckedReal=" + idCheckedReal +
                ", idCardState=" + idCardState +
                ", vipQq='" + vipQq + '\'' +
                ", vipQqName='" + vipQqName + '\'' +
                ", idCardEditable=" + idCardEditable +
                ", validateState=" + validateState +
                ", level=" + level +
                '}';
    }
}
