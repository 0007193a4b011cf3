/*
 * Event type carrying an integer code, with helpers that build a new event for a code or the
 * EventTag that pairs this class with it.
 */
package cn.m4399.operate.main;

import android.support.annotation.Keep;

import cn.m4399.operate.EventTag;
import cn.m4399.operate.XEvent;

/**
 * Used to handle public events.
 */

@Keep
public class PublicEvent extends XEvent {

    public static final int E_CLICK_REPORT = 1;

    public PublicEvent(int code) {
        super(code);
    }

    /**
     * Returns a new instance on each call; nothing is pooled.
     */
    public static PublicEvent obtain(int code) {
        return new PublicEvent(code);
    }

    public static EventTag tag(int code) {
        return new EventTag(PublicEvent.class, code);
    }
}
