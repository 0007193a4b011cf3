/*
 * FIFO queue of pending popups behind a shared instance. add ignores null and always writes into
 * the shared instance, even when called on another one. poll returns null once the queue is empty.
 */
package cn.m4399.operate;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 弹窗任务队列
 */
public class PendingTaskQueue {
    private static final PendingTaskQueue instance = new PendingTaskQueue();

    private final Queue<FloatingPopup> queue;

    public PendingTaskQueue() {
        queue = new LinkedList<>();
    }

    public static PendingTaskQueue getInstance() {
        return instance;
    }

    private void enqueue(FloatingPopup task) {
        queue.offer(task);
    }

    void clear() {
        queue.clear();
    }

    void add(FloatingPopup task) {
        if (null != task) {
            getInstance().enqueue(task);
        }
    }

    FloatingPopup poll() {
        return queue.poll();
    }
}
