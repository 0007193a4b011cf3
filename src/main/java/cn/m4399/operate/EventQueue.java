package cn.m4399.operate;

/**
 * Singly linked FIFO of pooled messages; head and tail are both null or both set.
 */
final class EventQueue {
    private PooledMessage head;
    private PooledMessage tail;

    /**
     * Retrieves and removes the head of this queue, or returns null if this
     * queue is empty.
     *
     * @return the head of this queue, or {@code null} if this queue is empty
     */
    synchronized PooledMessage poll() {
        PooledMessage pm = head;
        if (pm == null) {
            return null;
        }

        if ((head = pm.next) == null) {
            // Reached the tail of the queue node, so there isn't a head, either.
            tail = null;
        }
        return pm;
    }

    /**
     * Waits up to the given time if the queue is empty, then retrieves and removes the head.
     *
     * @param timeout timeout in milliseconds.
     * @return the head of this queue, or {@code null} if this queue is still empty
     * @throws InterruptedException if current thread into wait state, and was interrupted by
     *                              another thread.
     */
    synchronized PooledMessage pollWithTimeout(int timeout) throws InterruptedException {
        // Waits once only; a spurious or early wakeup can still return null before the timeout.
        if (head == null) {
            wait(timeout);
        }

        return poll();
    }

    /**
     * Inserts the specified element at the tail of this queue.
     *
     * @param pm the element to add
     * @throws NullPointerException if the specified element is null
     */
    synchronized void offer(PooledMessage pm) {
        if (pm == null) {
            throw new NullPointerException("null cannot be enqueued");
        }

        if (tail != null) {
            tail.next = pm;
            tail = pm;
        } else if (head == null) {
            head = tail = pm;
        } else {
            // Tail missing while head is set breaks the queue rule, so it fails loudly.
            throw new IllegalStateException("Head present, but no tail");
        }

        // Wakes threads blocked in pollWithTimeout.
        notifyAll();
    }
}
