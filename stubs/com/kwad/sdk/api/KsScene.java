/*
 * Stand-in for the Kuaishou ad SDK (not rebuilt): only the members the reward video adapter calls.
 * A request is answered with one placeholder reward video that plays for PlaceholderAd.PLAY_MS in
 * a full-screen dialog and can be shown once; see PlaceholderAd.
 */
package com.kwad.sdk.api;

public class KsScene {
    public static class Builder {
        public Builder(long posId) {
        }

        public KsScene build() {
            return new KsScene();
        }
    }
}
