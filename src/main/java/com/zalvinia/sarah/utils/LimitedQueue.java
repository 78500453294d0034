/*
 * A LinkedList whose add appends an element and then drops from the front until at most limit
 * elements remain. With limit 3, adding a, b, c and d leaves b, c and d.
 */
package com.zalvinia.sarah.utils;

import java.util.LinkedList;

/**
 * A FIFO list that keeps at most limit elements: adding beyond the limit drops the oldest.
 */
public class LimitedQueue<E> extends LinkedList<E> {

    private final int limit;

    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E e) {
        boolean added = super.add(e);
        while (size() > limit) {
            removeFirst();
        }
        return added;
    }
}
