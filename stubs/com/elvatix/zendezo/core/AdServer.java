/*
 * Stand-in for the ad server (not rebuilt), which hands the ad SDK each ad position's config. A
 * position id that starts with a channel's name and "_" (tencent_..., kuaishou_..., baidu_...) is
 * served by that channel, any other by Pangle (toutiao). The channel's own position id is a number
 * made from the id, and every position cools down for COOLING_TIME seconds between requests.
 */
package com.elvatix.zendezo.core;

import com.elvatix.zendezo.core.channel.ChannelNames;
import com.elvatix.zendezo.core.model.AdPosition;

public class AdServer {
    public static final int COOLING_TIME = 10;

    public static AdPosition getAdPosition(String auPositionId) {
        String channel = ChannelNames.TOUTIAO;
        for (String name : new String[]{ChannelNames.TENCENT, ChannelNames.KUAISHOU, ChannelNames.BAIDU}) {
            if (auPositionId.startsWith(name + "_")) {
                channel = name;
            }
        }
        String channelPositionId = String.valueOf(auPositionId.hashCode() & 0x7fffffff);
        return new AdPosition(auPositionId, channel, channelPositionId, COOLING_TIME);
    }
}
