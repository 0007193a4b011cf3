package cn.m4399.operate;

import android.text.TextUtils;

/**
 * One of the accounts bound to the phone number of a carrier one-key login, as the token exchange
 * lists them when the number has more than one. Selecting it logs in that account.
 */
public class AccountItem {
    private final String uid;
    private final String username;
    private final String nick;
    private final String loginTime;
    private final String avatarUrl;

    public AccountItem(String uid, String username, String nick, String loginTime, String avatarUrl) {
        this.uid = uid;
        this.username = username;
        this.nick = nick;
        this.loginTime = loginTime;
        this.avatarUrl = avatarUrl;
    }

    /**
     * The user name that the carrier token is exchanged for.
     */
    public String getData() {
        // The user name, not the uid, is what the exchange uses.
        return username;
    }

    /**
     * The nick when there is one, else the user name.
     */
    public String getName() {
        // A null or empty nick falls back to the user name.
        return TextUtils.isEmpty(nick) ? username : nick;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Logs in this account: the current carrier provider exchanges its token for this user.
     */
    public void select() {
        login.LoginManager.getInstance().onAccountNegotiated(this);
    }

    @Override
    public String toString() {
        // The avatar URL is left out of the text.
        return "AccountItem{uid='" + uid + "', username='" + username + "', nick='" + nick
                + "', loginTime='" + loginTime + "'}";
    }
}
