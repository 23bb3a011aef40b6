/*
 * For each logged-in session, counts the inactive change requests stored under that user's server
 * id, then answers with one broadcast that carries the per-account counts as a JSON array. The
 * reply action is the request action plus "_RESULT". The request's REQUEST_CODE is echoed back so
 * the caller can match the reply to its request, and RESULT_CODE is fixed at -1 whatever the
 * counts are.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * Get pending requests info
 *
 * Retrieves the number of pending history update requests for each logged-in account
 * and broadcasts it as json.
 * Result format (json):
 *  [{
 *      "accountName": "...",
 *      "pendingRequestCount": 2
 *  }, ...
 *  ]
 */
public final class PendingHistoryUpdatesReceiver extends AbstractReceiver {

    private final UserSessionManager appState;
    private final DriverHistoryDao driverHistoryDbHelper;
    private final Gson gson;

    public PendingHistoryUpdatesReceiver(Context context,
                                         Intent intent,
                                         UserSessionManager appState,
                                         DriverHistoryDao driverHistoryDbHelper,
                                         Gson gson) {
        super(context, intent);
        this.appState = appState;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        this.gson = gson;
    }

    @Override
    public void handle() {
        // An empty session set still produces a reply, with the JSON "[]" as its payload.
        Set<IUserSession> sessions = this.appState.getLoggedInSessions();
        List<PendingRequestsModel> result = new ArrayList<>();
        for (IUserSession session : sessions){
            // Only the size of the returned request list is used, and it is looked up by the
            // session's server user id rather than its account name.
            int pendingRequests = this.driverHistoryDbHelper.findInactiveChangeRequests(session.getUserPreferenceUtil().getUserServerId()).size();
            result.add(new PendingRequestsModel(session.getAccountName(), pendingRequests));
        }
        // For example, a request with action X is answered on action X_RESULT.
        Intent intent = new Intent(getIntent().getAction() + "_RESULT");
        // REQUEST_CODE falls back to -1 when the request did not carry one.
        intent.putExtra("RESULT_CODE", -1)
                .putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1))
                .putExtra("HOS_EXTRA_NUMBER_OF_PENDING_REQUESTS_JSON", this.gson.toJson(result));
        getContext().sendBroadcast(intent);
    }

    public static final class PendingRequestsModel {
        private final String accountName;
        private final int pendingRequestCount;

        public PendingRequestsModel(String accountName, int pendingRequestCount) {
            this.accountName = accountName;
            this.pendingRequestCount = pendingRequestCount;
        }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof PendingRequestsModel)) return false;

			PendingRequestsModel that = (PendingRequestsModel) o;

			// Intrinsics.areEqual is a null-safe comparison, so two null account names count as
			// equal, consistent with hashCode using 0 for null.
			if (!Intrinsics.areEqual(accountName, that.accountName))
				return false;
			return pendingRequestCount == that.pendingRequestCount;
		}

		@Override
		public int hashCode() {
			// Example: account name null and count 2 give 31 * 0 + 2 = 2.
			int result = accountName != null ? accountName.hashCode() : 0;
			result = 31 * result + pendingRequestCount;
			return result;
		}

		@Override
		public String toString() {
			return "PendingRequestsModel(accountName=" + accountName + ", pendingRequestCount=" + pendingRequestCount
					+ ")";
		}

    }

}
