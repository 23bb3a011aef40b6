/*
 * Rewrites server ids inside user preferences into local ids as they are parsed. Vehicle and
 * trailer asset preferences become one local asset id, or -1; a missing asset is first synced from
 * the server. The attached-trailers preference, a comma-separated list of server ids, becomes a
 * comma-separated list of the matching local ids.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.impl.ModelChanges;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserPreference;
import com.solnonia.vtlib.model.impl.PrefType;
import com.solnonia.vtlib.model.impl.UserPreference;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.sync.AssetSync;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class UserPreferenceApi extends ModelRequest<IUserPreference> {

    private final AssetTable assetDbHelper;
    private final AssetSync assetSync;
    private final Context context;

    public UserPreferenceApi(@NotNull Context context,
                             @NotNull String apiPath,
                             @NotNull OkHttpHelper okHttpHelper,
                             @NotNull Gson gson,
                             @NotNull AssetTable assetDbHelper,
                             @NotNull AssetSync assetSync) {

        // The converter produces UserPreference objects, and the raw cast lets it serve a request
        // typed on the IUserPreference interface.
        super(okHttpHelper, apiPath, (JsonConverter) new GsonModelConverter<>(UserPreference.class, gson));

        this.assetDbHelper = assetDbHelper;
        this.assetSync = assetSync;

        // Only the application context is stored, so this object does not hold on to the context
        // it was built with.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
    }

    @Override
    protected void onParsed(@NotNull List<IUserPreference> userPreferences, @NotNull Account account) {
        for (IUserPreference userPreference : userPreferences) {

            if (Intrinsics.areEqual(userPreference.getKey(), context.getString(R.string.key_prefs_vehicle_asset_id)) ||
                    Intrinsics.areEqual(userPreference.getKey(), context.getString(R.string.key_prefs_trailer_asset_id))) {

                // Only a LONG_PREF holds an id; any other type is read as -1.
                long assetRemoteId = userPreference.getType() == PrefType.LONG_PREF
                        ? userPreference.getLongValue()
                        : -1L;

                IAsset asset = assetDbHelper.findByRemoteId(assetRemoteId);

                // Server sync is tried only for a positive id that is not found locally.
                if (asset == null && assetRemoteId > 0) {
                    asset = syncModel(account, assetSync, assetDbHelper, CollectionsKt.listOf(assetRemoteId), new ModelChanges.Builder<>());

                }
                // -1 stands for no asset; otherwise the server id is replaced by the asset's local
                // id.
                userPreference.setValue(asset == null ? -1L : asset.getLocalId());
            }
            else if (Intrinsics.areEqual(userPreference.getKey(), context.getString(R.string.key_prefs_attached_trailer_ids))) {
                List<String> trailerIdStrs = kotlin.text.StringsKt.split(userPreference.getStringValue(), new String[] {","}, false, 0);

                // Drop trailing empty entries
                List<String> trimmedIdStrs = CollectionsKt.emptyList();
                // The scan runs from the end, and the first non-empty entry sets the cut. For
                // example, "5,7,," splits to [5, 7, "", ""] and is cut to [5, 7]. Input that is
                // all empty leaves an empty list.
                ListIterator<String> iterator = trailerIdStrs.listIterator(trailerIdStrs.size());
                while (iterator.hasPrevious()) {
                    if (iterator.previous().length() != 0) {
                        trimmedIdStrs = CollectionsKt.take((Iterable) trailerIdStrs, iterator.nextIndex() + 1);
                        break;
                    }
                }

                // Only all-digit entries survive, so entries such as "x", " 5" or an empty middle
                // entry are skipped rather than failing the parse.
                kotlin.text.Regex pattern = new kotlin.text.Regex("^[0-9]+$");
                List<String> filteredStrs = new ArrayList<>();
                for (String idStr : trimmedIdStrs) {
                    if (pattern.matches(idStr)) {
                        filteredStrs.add(idStr);
                    }
                }

                List<Long> localTrailerIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault((Iterable) filteredStrs, 10));
                for (String idStr : filteredStrs) {
                    localTrailerIds.add(Long.valueOf(idStr));
                }

                List localTrailers = assetDbHelper.findByServerIds(localTrailerIds);
                // The joined string lists the local id of each returned asset. For example,
                // trailers 5 and 7 stored as 21 and 22 give "21,22".
                userPreference.setStringValue(CollectionsKt.joinToString((Iterable) localTrailers, (CharSequence) ",", "", "", -1, "...",
                        (kotlin.jvm.functions.Function1<IAsset, String>) trailer -> String.valueOf(trailer.getLocalId())));
            }
        }
    }
}
