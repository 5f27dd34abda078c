/*
 * Blocking deque whose insertion methods put new elements at the head, so items taken from the
 * head come out newest first.
 */
package com.pellano.besticky.loader

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

class TaskQueue<E> : LinkedBlockingDeque<E>() {

    /**
     * Inserts at the head instead of the tail.
     */
    override fun add(element: E): Boolean {
        addFirst(element)
        return true
    }

    override val size: Int
        get() = super.size

    override fun offer(e: E): Boolean {
        return offerFirst(e)
    }

    override fun offer(e: E, timeout: Long, unit: TimeUnit?): Boolean {
        return offerFirst(e, timeout, unit)
    }

    override fun put(e: E) {
        putFirst(e)
    }

}
