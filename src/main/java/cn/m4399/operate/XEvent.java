/*
 * Base of all events: each event holds an EventTag and an id derived from it, plus settable fields
 * for delivery such as data, priority, source, target, a linked next event and a time. Setters
 * return this so calls can be chained. Stickiness is stored on the tag rather than on the event.
 */
package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Base class of all events. Every event must be represented by an event class that is a subclass of this one.
 */
public abstract class XEvent {

    /**
     * The type of the event which is computed from the class and static id.
     */
    public final int id;

    /**
     * Identifies the event type; id is always tag.segmentId + tag.offsetId.
     */
    public final EventTag tag;

    //--------------- dynamic properties of an event ---------------
    protected int what = -1;
    protected int priority = -1;
    protected Object data;
    String source;
    String target;
    XEvent next;
    protected long when;

    public XEvent(int event) {
        // The tag is built from the runtime subclass, so the same number in two subclasses can
        // give different ids.
        this.tag = new EventTag(this.getClass(), event);
        this.id = tag.segmentId + tag.offsetId;
    }

    /**
     * Uses the given tag as is, so events built from the same tag instance share its sticky flag.
     */
    public XEvent(EventTag tag) {
        this.tag = tag;
        this.id = tag.segmentId + tag.offsetId;
    }

    public XEvent data(Object data) {
        this.data = data;
        return this;
    }

    public Object data() {
        return data;
    }

    public XEvent next() {
        return next;
    }

    public XEvent next(XEvent next) {
        this.next = next;
        return this;
    }

    public int priority() {
        return priority;
    }

    public XEvent priority(int priority) {
        this.priority = priority;
        return this;
    }

    public XEvent source(String source) {
        this.source = source;
        return this;
    }

    public String source() {
        return source;
    }

    /**
     * Sets the flag on the tag, not the event, so it also changes every other event holding the
     * same tag.
     */
    public XEvent sticky(boolean sticky) {
        this.tag.sticky = sticky;
        return this;
    }

    public boolean sticky() {
        return this.tag.sticky;
    }

    public XEvent target(String target) {
        this.target = target;
        return this;
    }

    public String target() {
        return target;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("XEvent{");
        b.append("id=").append(id);
        if (what > -1) {
            b.append(", what=").append(what);
        }
        if (!TextUtils.isEmpty(target)) {
            b.append(", target='").append(target).append('\'');
        }
        if (!TextUtils.isEmpty(source)) {
            b.append(", source='").append(source).append('\'');
        }
        if (priority > -1) {
            b.append(", priority=").append(priority);
        }
        if (when > 0) {
            b.append(", when=").append(when);
        }
        if (tag.sticky) {
            b.append(", sticky=").append(tag.sticky);
        }
        if (null != data) {
            b.append(", data=").append(data);
        }
        // Only the next event's id is printed, so a long or circular chain does not recurse.
        if (next != null) {
            b.append(", next=").append(next.id);
        }
        b.append("}");
        return b.toString();
    }

    public int what() {
        return what;
    }

    public XEvent what(int what) {
        this.what = what;
        return this;
    }

    public long when() {
        return when;
    }

    public XEvent when(long when) {
        this.when = when;
        return this;
    }
}
