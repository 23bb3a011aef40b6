/*
 * Defines a receiver built with no context or intent, together with a nested value holder for a
 * driver's count of uncertified logs whose equality, hash and text form all derive from that
 * single count.
 */
package com.solnonia.hos_integration.receivers;

import com.google.gson.Gson;

/**
 * Receiver to retrieve uncertified logs of driver
 */
public final class UncertifiedLogsReciever extends AbstractReceiver {

    private Gson gson;

    protected UncertifiedLogsReciever() {
        super(null, null);
    }

    @Override
    protected void handle() {
    }

    /**
     * Number of unsigned logs for driver
     */
    public static final class UncertifiedLogsJSON {

        /**
         * Count of the driver's uncertified logs; it is the only state that equals, hashCode and
         * toString look at.
         */
        private int numUncertifiedlogs;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // instanceof is false for null, so a null argument returns false here.
            if (!(o instanceof UncertifiedLogsJSON)) {
                return false;
            }
            UncertifiedLogsJSON other = (UncertifiedLogsJSON) o;
            return numUncertifiedlogs == other.numUncertifiedlogs;
        }

        @Override
        public int hashCode() {
            // The count is its own hash, so equal objects always hash alike, e.g. a count of 3
            // hashes to 3.
            return numUncertifiedlogs;
        }

        @Override
        public String toString() {
            return "UncertifiedLogsJSON(numUncertifiedlogs=" + numUncertifiedlogs + ")";
        }
    }
}
