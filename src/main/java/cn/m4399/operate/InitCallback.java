package cn.m4399.operate;

/**
 * The user that the game is handed when init and login end; empty when there is none.
 */
public class InitCallback {
    public final String uid;
    public final String name;
    public final String nick;
    public final String state;
    public final String phone;
    public final boolean idChecked;
    /** The real-name state, or -1 when the init options don't expose it. */
    public final int idCardState;
    public final boolean idCardEditable;

    public InitCallback() {
        // No user: empty strings rather than null, not checked, and idCardState -1.
        this("", "", "", "", "", false, -1, false);
    }

    public InitCallback(String uid, String name, String nick, String state, String phone,
                        boolean idChecked, int idCardState, boolean idCardEditable) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.phone = phone;
        this.idChecked = idChecked;
        this.idCardState = idCardState;
        this.idCardEditable = idCardEditable;
    }

    @Override
    public String toString() {
        // state and phone are left out of the text.
        return "InitCallback{uid='" + uid + "', name='" + name + "', nick='" + nick + "', idChecked="
                + idChecked + ", idCardState=" + idCardState + '}';
    }
}
