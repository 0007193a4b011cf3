package com.elvatix.zendezo.core.model;

/**
 * One ad position as the ad server hands it out: the game's position id (auPositionId), the
 * channel that serves it (platformName), the channel's own position id, and the cooling time in
 * seconds between two requests.
 */
public class AdPosition {
    /**
     * This is the key of the reward video adapter cache.
     */
    public final String auPositionId;
    public final String platformName;
    public final String positionId;
    /**
     * A value of 0 lets every request through, since BaseAdAdapter compares coolingTime·1000 ms.
     */
    public final int coolingTime;

    public AdPosition(String auPositionId, String platformName, String positionId, int coolingTime) {
        this.auPositionId = auPositionId;
        this.platformName = platformName;
        this.positionId = positionId;
        this.coolingTime = coolingTime;
    }
}
