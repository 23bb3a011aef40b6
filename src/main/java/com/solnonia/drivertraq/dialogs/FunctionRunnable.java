/*
 * Adapts a Kotlin no-argument function to Runnable: each run invokes it once and discards its
 * result.
 */
package com.solnonia.drivertraq.dialogs;

import kotlin.jvm.functions.Function0;

final class FunctionRunnable implements Runnable {

    private final Function0<?> block;

    FunctionRunnable(Function0<?> block) {
        this.block = block;
    }

    @Override
    public final void run() {
        block.invoke();
    }
}
