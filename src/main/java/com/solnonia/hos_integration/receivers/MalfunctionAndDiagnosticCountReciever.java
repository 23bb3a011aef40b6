/*
 * Models a pair of status flags, one for an unread data diagnostic and one for malfunctions, as a
 * value type with field-by-field equality, a matching hash and a readable text form. The
 * receiver's handle() has an empty body.
 */
package com.solnonia.hos_integration.receivers;

import com.google.gson.Gson;

public final class MalfunctionAndDiagnosticCountReciever extends AbstractReceiver {

    private Gson gson;

    protected MalfunctionAndDiagnosticCountReciever() {
        super(null, null);
    }

    @Override
    protected void handle() {
    }

    public static final class MalfunctionAndDiagnosticsQueryDataModel {
        private boolean hasUnreadDataDiagnostic;
        private boolean hasMalfunctions;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof MalfunctionAndDiagnosticsQueryDataModel)) return false;

			MalfunctionAndDiagnosticsQueryDataModel that = (MalfunctionAndDiagnosticsQueryDataModel) o;

			if (hasUnreadDataDiagnostic != that.hasUnreadDataDiagnostic) return false;
			return hasMalfunctions == that.hasMalfunctions;
		}

		@Override
		public int hashCode() {
			// Each flag maps to 0 or 1 and the two are combined with 31, so the four flag pairs
			// hash to 0, 1, 31 and 32, a distinct value for each combination.
			int result = (hasUnreadDataDiagnostic ? 1 : 0);
			result = 31 * result + (hasMalfunctions ? 1 : 0);
			return result;
		}

		@Override
		public String toString() {
			return "MalfunctionAndDiagnosticsQueryDataModel(hasUnreadDataDiagnostic=" + hasUnreadDataDiagnostic
					+ ", hasMalfunctions=" + hasMalfunctions + ")";
		}


    }
}
