package com.solnonia.vtlib.model.impl;

import org.joda.time.Duration;

/**
 * A limit and the time used against it. The remaining time is their difference and is negative
 * once the limit is exceeded.
 */
public final class TriSpan {
    private final Duration limit;
    private final Duration used;

    public TriSpan(Duration limit, Duration used) {
        this.limit = limit;
        this.used = used;
    }

    public Duration getLimit() {
        return limit;
    }

    /** The time used against the limit. */
    public Duration getElapsed() {
        return used;
    }

    /** The time used beyond the limit; negative while within it. */
    public Duration getExceeded() {
        return used.minus(limit);
    }

    public Duration getRemaining() {
        return limit.minus(used);
    }

    /** Same as getRemaining: negative once the limit is exceeded. */
    public Duration getTimeLeft() {
        return getRemaining();
    }

    /** The remaining time, never below zero. */
    public Duration getAvailable() {
        Duration remaining = getRemaining();
        return remaining.isShorterThan(Duration.ZERO) ? Duration.ZERO : remaining;
    }

    @Override
    public String toString() {
        return "TriSpan(limit=" + limit + ", used=" + used + ")";
    }
}
