package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each event class its own range of event ids: an event's id is its class segment plus its
 * offset, so two classes never share an id while their offsets stay below the segment size.
 */
final class EventSegments {
    /**
     * Gives 65536 ids per class. Offsets must stay within 0..65535, or they run into the next
     * class's range.
     */
    static final int SEGMENT_SIZE = 1 << 16;
    private static final Map<Class<?>, Integer> segments = new HashMap<>();

    private EventSegments() {
    }

    /**
     * The class's segment, handed out in the order classes first ask: the first gets
     * SEGMENT_SIZE, the next twice that, and so on; a class always gets the same one.
     */
    static synchronized int segmentOf(Class<?> clazz) {
        Integer segment = segments.get(clazz);
        if (segment == null) {
            // Segment 0 is never handed out. For example, the third class gets 3 × 65536 = 196608.
            // From the 32768th class on, the product overflows int.
            segment = (segments.size() + 1) * SEGMENT_SIZE;
            segments.put(clazz, segment);
        }
        return segment;
    }
}
