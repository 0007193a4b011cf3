/*
 * Stand-in for the Baidu ad SDK (not rebuilt), under the names the reward video adapter imports:
 * only the members it calls. A request is answered with a placeholder reward video that plays for
 * PlaceholderAd.PLAY_MS in a full-screen window over the app (the SDK gets only the application
 * context); see PlaceholderAd.
 */
package baidu;

import android.content.Context;
import android.os.SystemClock;

import placeholder.PlaceholderAd;

public class BaiduRewardVideo {
    public interface Listener {
        void onAdShow();

        void onAdClick();

        void onAdClose(float playScale);

        void onAdFailed(String msg);

        void onAdLoaded();

        void playCompletion();

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void onRewardVerify(boolean rewardVerify);

        void onAdSkip(float playScale);
    }

    private final Context context;
    private final Listener listener;
    private boolean cached;
    private boolean shown;

    /**
     * The position id is ignored in this stub. The real SDK requests the ad for that placement.
     */
    public BaiduRewardVideo(Context context, String posId, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setDownloadConfirmPolicy(int policy) {
    }

    public void setRequestParameters(RequestParams params) {
    }

    public void load() {
        PlaceholderAd.later(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded();
                cached = true;
                listener.onVideoDownloadSuccess();
            }
        });
    }

    public boolean isReady() {
        return cached && !shown;
    }

    public void show() {
        shown = true;
        final long start = SystemClock.uptimeMillis();
        PlaceholderAd.play(context, "Reward video", PlaceholderAd.PLAY_MS, new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.playCompletion();
                listener.onRewardVerify(true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdClick();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdClose(Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) PlaceholderAd.PLAY_MS));
            }
        });
    }
}
