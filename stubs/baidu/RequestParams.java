/*
 * Stand-in for the Baidu ad SDK (not rebuilt), under the names the reward video adapter imports:
 * only the members it calls. A request is answered with a placeholder reward video that plays for
 * PlaceholderAd.PLAY_MS in a full-screen window over the app (the SDK gets only the application
 * context); see PlaceholderAd.
 */
package baidu;

public class RequestParams {
    public static class Builder {
        public Builder addExtra(String key, String value) {
            return this;
        }

        public RequestParams build() {
            return new RequestParams();
        }
    }
}
