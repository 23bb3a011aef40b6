/*
 * Handles user records at one path, plus a separate permissions query. After each user parse,
 * onParsed fills the account's visibility data when it is unset. It then rewrites each user's home
 * terminal from a server id into a local terminal id, syncing an unknown terminal from the server
 * or falling back to the default terminal. fetchUserPermissions decodes one user's short-form
 * permission list into an EnumSet.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.hos.model.impl.ModelChanges;
import com.solnonia.hos.model.impl.UserPermission;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.model.ITerminal;
import com.solnonia.vtlib.model.impl.Terminal;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import com.solnonia.vtlib.sync.TerminalSync;
import com.solnonia.vtlib.util.VtFileUtils;

import org.jetbrains.annotations.NotNull;

import java.io.Closeable;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class UserApi extends ModelRequest<User> {

    /**
     * Path of the permissions endpoint, kept separate from the users path passed to the base
     * class.
     */
    private final String apiPermissionsPath;
    private final AccountGeneral accountGeneral;
    private final TerminalProvider terminalDbHelper;
    private final TerminalSync terminalSync;
    private final Gson gson;

    public UserApi(@NotNull String apiUsersPath,
                   @NotNull String apiPermissionsPath,
                   @NotNull AccountGeneral accountGeneral,
                   @NotNull OkHttpHelper okHttpHelper,
                   @NotNull TerminalProvider terminalDbHelper,
                   @NotNull TerminalSync terminalSync,
                   @NotNull Gson gson) {

        super(okHttpHelper, apiUsersPath, new GsonModelConverter<>(User.class, gson));

        this.apiPermissionsPath = apiPermissionsPath;
        this.accountGeneral = accountGeneral;
        this.terminalDbHelper = terminalDbHelper;
        this.terminalSync = terminalSync;
        this.gson = gson;
    }

    @NotNull
    public final EnumSet<UserPermission> fetchUserPermissions(long userId, @NotNull Account account) throws IOException {
        // Asks for one user's permissions in short form, for example user-id=7 and
        // short-form=true.
        Map queryString = new HashMap<>();
        queryString.put("user-id", String.valueOf(userId));
        queryString.put("short-form", String.valueOf(true));

        okhttp3.Call call = getOkHttpHelper().newGet(account, apiPermissionsPath, queryString);
        Response response = null;

        EnumSet result;
        try {
            response = getOkHttpHelper().execute(call);
            ResponseBody responseBody = response.body();
            EnumSet permissions = null;
            if (responseBody != null) {
                // Gson decodes the body text into an EnumSet, using the type captured by the token
                // class.
                permissions = (EnumSet) gson.fromJson(responseBody.string(), new UserPermissionSetToken().getType());
            }

            if (permissions == null) {
                // A missing body or a JSON null gives an empty set rather than null.
                permissions = EnumSet.noneOf(UserPermission.class);
            }

            result = permissions;
        } finally {
            // Runs in finally, so the response is released even when reading or parsing throws.
            VtFileUtils.closeQuietly((Closeable) response);
        }

        return result;
    }

    @Override
    protected void onParsed(@NotNull List<User> users, @NotNull Account account) {
        // Store the visibility set ids of the account's user when the account has none yet
        boolean isModelSetIdPrefsEmpty = accountGeneral.getVisibilitySetIds(account).length == 0;
        // Only the entry whose remote id equals the account's user id is used, and its phone value
        // is stored under VISIBILITY_SET_IDS.
        if (isModelSetIdPrefsEmpty) {
            long userId = accountGeneral.getUserId(account);
            for (User user : users) {
                if (user.getRemoteId() == userId) {
                    accountGeneral.getAccountManager().setUserData(account,
                            "VISIBILITY_SET_IDS", user.getPhone());
                    break;
                }
            }
        }

        // All local terminals are loaded once and reused for every user in the list.
        List<Terminal> terminals = terminalDbHelper.queryAll();

        for (User user : users) {
            // The field holds a server id on arrival and is overwritten below with a local id. For
            // example, server id 12 for a stored terminal with local id 3 becomes 3.
            long terminalId = user.getHomeTerminalId();
            ITerminal terminal = null;
            // Linear search for the terminal whose remote id matches the user's home terminal id.
            for (Terminal candidate : terminals) {
                if (candidate.getRemoteId() == terminalId) {
                    terminal = candidate;
                    break;
                }
            }

            if (terminal == null) {
                // The terminal is not stored locally, so that one terminal is fetched from the
                // server. This gives null when the sync returns nothing.
                terminal = syncModel(
                        account,
                        terminalSync,
                        terminalDbHelper,
                        CollectionsKt.listOf(terminalId),
                        new ModelChanges.Builder<>());
            }

            // Fall back to the default terminal when the home terminal is unknown
            Long terminalLocalId;
            if (terminal == null) {
                Terminal defaultTerminal = null;
                for (Terminal candidate : terminals) {
                    // The first terminal flagged default in the local list wins. A terminal
                    // fetched by sync is not considered here.
                    if (candidate.isDefault()) {
                        defaultTerminal = candidate;
                        break;
                    }
                }
                terminalLocalId = defaultTerminal == null ? null : defaultTerminal.getLocalId();
            } else {
                terminalLocalId = terminal.getLocalId();
            }

            // 0 means neither the home terminal nor a default terminal was found, or the terminal
            // found had no local id.
            user.setHomeTerminalId(terminalLocalId != null ? terminalLocalId : 0L);
        }
    }
}
