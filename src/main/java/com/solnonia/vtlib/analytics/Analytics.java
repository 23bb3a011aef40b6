package com.solnonia.vtlib.analytics;

import io.reactivex.Scheduler;

/**
 * Hands out the Rx schedulers, so tests and callers need not name them directly.
 */
public interface Analytics {
    Scheduler io();

    Scheduler ui();

    Scheduler background();
}
