/*
 * Snapshots a login response's uid, tokens and register flag into a standalone object whose
 * getters return the copied fields instead of asking the source.
 */
package cn.m4399.operate;

public final class GameBoxInfoCopy extends login.LoginResponse {

    /**
     * Reads through the source's getters, so an override of those getters decides what gets
     * copied.
     */
    public static GameBoxInfoCopy copyOf(login.LoginResponse userCopy) {
        GameBoxInfoCopy copy = new GameBoxInfoCopy();
        copy.uid = userCopy.getUid();
        copy.accessToken = userCopy.getAccessToken();
        copy.refreshToken = userCopy.getRefreshToken();
        copy.register = userCopy.isRegister();

        return copy;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public boolean isRegister() {
        return register;
    }

    @Override
    public String getUid() {
        return uid;
    }
}
