package cn.m4399.operate;

/**
 * Gets what a script run on a page gave back, with the url of that page.
 */
public interface ResponseCallback {
    /**
     * url is the page the script ran on, so one callback can serve several pages.
     */
    void onResponse(String data, String url);
}
