/*
 * Formats ad load outcomes into single debug lines showing the ad unit, the channel's display name
 * and both position ids.
 */
package zendezo.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elvatix.zendezo.core.channel.ChannelNames;
import com.elvatix.zendezo.core.model.AdPosition;

public class AdEventLog {

    @SuppressLint("LogTagMismatch")
    public static void logDebug(String msg) {
        // Output appears only when the AU4399 tag is loggable at VERBOSE, for example after
        // setting the log.tag.AU4399 system property; otherwise every message is dropped.
        if (Log.isLoggable("AU4399", Log.VERBOSE)) {
            Log.d("AU4399", msg);
        }
    }

    /**
     * curMediaPos must not be null, since its fields are read directly.
     */
    public static void logLoadError(String adUnitName, int retryCount,
                                    int nowMediaIndex, AdPosition curMediaPos, String errorMsg) {
        logDebug(String.format("%s load error,retryNumber=%d,index=%d,platform=%s,auPosID=%s,"
                        + "realPosId=%s, errorMessage=%s",
                adUnitName, retryCount, nowMediaIndex, ChannelNames.getDisplayName(curMediaPos.platformName),
                curMediaPos.auPositionId, curMediaPos.positionId, errorMsg));
    }

    public static void logLoadSuccess(String adUnitName, AdPosition curMediaPos) {
        logDebug(String.format("%s load success,platform=%s,auPosID=%s,realPosId=%s", adUnitName,
                ChannelNames.getDisplayName(curMediaPos.platformName), curMediaPos.auPositionId,
                curMediaPos.positionId));
    }
}
