package cn.m4399.operate.provider;

import cn.m4399.operate.SharedPrefs;

/**
 * The udid that the server gave this device (handed over by the game box's login), kept in the
 * preferences and sent as the payload's UDID. Empty until one was given.
 */
class UdidProvider2 {
    private String udid = "";

    void loadUdid() {
        udid = SharedPrefs.getString("remote_udid", "");
    }

    void cacheRemoteUdid(String remote) {
        // A null udid is stored as an empty string, so getUdid never returns null after this call.
        udid = remote == null ? "" : remote;
        SharedPrefs.saveString("remote_udid", udid);
    }

    String getUdid() {
        return udid;
    }
}
