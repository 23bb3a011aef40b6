/*
 * Fixed-size history that keeps only the most recent items. add is synchronized, so checking the
 * size and dropping the oldest item happen as one step.
 */
package com.solnonia.vtlib.util;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class BoundedQueue<T> {
    private final int capacity;
    private final ConcurrentLinkedQueue<T> queue;

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
        this.queue = new ConcurrentLinkedQueue<>();
    }

    // Drops the oldest element once the queue is full.
    public final synchronized void add(T item) {
        if(this.queue.size() == this.capacity) {
            this.queue.poll();
        }

        this.queue.add(item);
    }

    @Override
    public String toString() {
        return this.queue.toString();
    }
}
