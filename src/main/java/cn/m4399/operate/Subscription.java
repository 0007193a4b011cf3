/*
 * One subscriber registration carrying its thread mode, id, priority and flags. Subscriptions sort
 * with the highest priority first.
 */
package cn.m4399.operate;

import app.thread.ThreadMode;

public class Subscription implements Comparable<Subscription> {
    ResultListener2 subscriber;
    ThreadMode threadMode;
    int id;
    int priority;
    boolean snap;
    boolean active;

    @Override
    public int compareTo(Subscription o) {
        // Negating the comparison reverses the order: priorities 5 and 1 give -1, so 5 sorts
        // first.
        return -Integer.compare(priority, o.priority);
    }

    @Override
    public String toString() {
        String desc = "Subscription{" +
                "subscriber=" + subscriber +
                ", id=" + id;
        // Negative priorities and a false snap flag are left out of the text.
        if (priority > -1) {
            desc += ", priority=" + priority;
        }
        if (snap) {
            desc += ", snap=" + snap;
        }
        desc += ", active=" + active +
                ", threadMode=" + threadMode +
                '}';
        return desc;
    }
}
