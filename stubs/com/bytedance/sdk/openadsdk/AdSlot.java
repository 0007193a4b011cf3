/*
 * Stand-in for the Pangle (Toutiao) ad SDK (not rebuilt): only the members the reward video
 * adapter calls. A request is answered with a placeholder reward video that plays for
 * PlaceholderAd.PLAY_MS in a full-screen dialog; see PlaceholderAd.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    /**
     * Setters here ignore their arguments, unlike Pangle, whose slot keeps them for the request.
     */
    public static class Builder {
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setUserID(String userId) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
