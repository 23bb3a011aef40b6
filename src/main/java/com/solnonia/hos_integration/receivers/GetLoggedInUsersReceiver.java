/*
 * Reports every account that the provider's queryAll returns, as a JSON array of local-id and
 * email pairs, in one success broadcast. The list is not narrowed to the current session.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.IVtAccount;
import com.solnonia.vtlib.provider.asset.LoggedInUserProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class GetLoggedInUsersReceiver extends AbstractReceiver {
    private final Gson gson;
    private final LoggedInUserProvider loggedInUserDbHelper;

    public void handle() {
        List<IVtAccount> accounts = this.loggedInUserDbHelper.queryAll();
        // The output list is presized to the account count; an empty query result yields an empty
        // JSON array.
        List<LoggedInUserModel> loggedInUserModels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(accounts, 10));
        for (IVtAccount account : accounts) {
            loggedInUserModels.add(new LoggedInUserModel(account.getLocalId(), account.getEmail()));
        }
        Intent intent = new Intent(getIntent().getAction() + "_RESULT");
        intent.putExtra("RESULT_CODE", -1);
        intent.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        intent.putExtra("HOS_EXTRA_LOGGED_IN_USERS_JSON", this.gson.toJson(loggedInUserModels));

        getContext().sendBroadcast(intent);
    }

    public GetLoggedInUsersReceiver(Context context, Gson gson, LoggedInUserProvider loggedInUserDbHelper, Intent intent) {
        super(context, intent);

        this.gson = gson;
        this.loggedInUserDbHelper = loggedInUserDbHelper;
    }

    /**
     * Shape of one JSON entry, built by Gson from these two fields, so renaming them changes the
     * output.
     */
    private static final class LoggedInUserModel {
        private final long userClientId;
        private final String userEmail;

        public LoggedInUserModel(long userClientId, String userEmail) {
            this.userClientId = userClientId;
            this.userEmail = userEmail;
        }
    }
}
