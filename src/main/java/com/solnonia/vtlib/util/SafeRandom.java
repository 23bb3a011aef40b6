/*
 * Random subclass with its own 48-bit linear congruential state. getInstance gives each thread its
 * own instance.
 */
package com.solnonia.vtlib.util;

import java.util.Random;

// Per-thread random generator whose seed cannot be changed from outside.
public class SafeRandom extends Random {
    private static final ThreadLocal<SafeRandom> threadInstance = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return create();
        }

        protected SafeRandom create() {
            return new SafeRandom();
        }
    };
    /**
     * Set to true only after the Random constructor returns; nothing here clears it, so any later
     * setSeed call throws.
     */
    boolean seedLocked = true;
    private long seed;

    public static SafeRandom getInstance() {
        return (SafeRandom)threadInstance.get();
    }

    SafeRandom() {
    }

    @Override
    public void setSeed(long newSeed) {
        if(this.seedLocked) {
            throw new UnsupportedOperationException();
        } else {
            this.seed = (newSeed ^ 25214903917L) & 281474976710655L;
        }
    }

    @Override
    protected int next(int bits) {
        this.seed = this.seed * 25214903917L + 11L & 281474976710655L;
        // Returns the top bits of the 48-bit state; next(32), for example, yields seed >>> 16.
        return (int)(this.seed >>> 48 - bits);
    }

    public double nextDoubleInRange(double min, double max) {
        if(min >= max) {
            throw new IllegalArgumentException();
        } else {
            // The result lies in [min, max): min 2, max 5 and a draw of 0.5 give 3.5.
            return this.nextDouble() * (max - min) + min;
        }
    }
}
