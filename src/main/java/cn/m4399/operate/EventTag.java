/*
 * Identifies an event by a segment number that EventSegments.segmentOf looks up for a class, plus
 * a caller-chosen offset within that segment; sticky starts false.
 */
package cn.m4399.operate;

public class EventTag {
    public final int segmentId;
    public final int offsetId;
    boolean sticky = false;

    public EventTag(Class<?> clazz, int offsetId) {
        this.segmentId = EventSegments.segmentOf(clazz);
        this.offsetId = offsetId;
    }

    @Override
    public String toString() {
        return "XEventTag{" +
                "segmentId=" + segmentId +
                ", offsetId=" + offsetId +
                ", sticky=" + sticky +
                '}';
    }
}
