/*
 * Answers a driver-profile request with one success broadcast. It carries the user's name and
 * server id, the chosen carrier's name and DOT number, the driving cycle name and the
 * home-terminal time zone. The user is looked up through UserPermissionChecker by the server id
 * stored in preferences. The carrier list comes from AccountPropertyReader.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.model.impl.CarrierInformation;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java.io.Serializable;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DriverProfileReceiver extends AbstractReceiver {

    private final AccountPropertyReader acctPropUtil;
    private final UserPermissionChecker userUtil;

    public void handle() {
        User user = this.userUtil.getUser(getUserPreferenceUtil().getUserServerId());
        List<CarrierInformation> carriers = this.acctPropUtil.getCarrierInformation();

        // Prefer the carrier chosen in the user preferences, otherwise fall back to the first one
        CarrierInformation carrierInfo = null;
        // Carriers are scanned in ascending id order for the one whose id equals the preferred
        // carrier id.
        for (CarrierInformation carrier : CollectionsKt.sortedWith(carriers,
                (CarrierInformation first, CarrierInformation second) -> Long.compare(first.getId(), second.getId()))) {
            if (carrier.getId() == getUserPreferenceUtil().getCarrierId()) {
                carrierInfo = carrier;
                break;
            }
        }
        if (carrierInfo == null) {
            // Without a match, the first carrier of the unsorted list is used; an empty list
            // leaves carrierInfo null.
            carrierInfo = CollectionsKt.getOrNull(carriers, 0);
        }

        String carrierName = (carrierInfo != null) ? carrierInfo.getName() : null;
        // A missing carrier or missing carrier fields become empty strings, so these two extras
        // are never null.
        if (carrierName == null) carrierName = "";
        String dotNumber = (carrierInfo != null) ? carrierInfo.getDotNumber() : null;
        if (dotNumber == null) dotNumber = "";

        Intent intent = new Intent(getIntent().getAction() + "_RESULT");
        intent.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        intent.putExtra("RESULT_CODE", -1);
        String firstName = (user != null) ? user.getFirstName() : null;
        if (firstName == null) firstName = "";
        intent.putExtra("HOS_EXTRA_DP_FIRST_NAME", firstName);
        // With no user found, both first and last name default to empty strings.
        intent.putExtra("HOS_EXTRA_DP_LAST_NAME", (user != null) ? user.getLastName() : "");
        intent.putExtra("HOS_EXTRA_DP_DRIVER_ID", getUserPreferenceUtil().getUserServerId());
        intent.putExtra("HOS_EXTRA_DP_CARRIER_NAME", carrierName);
        intent.putExtra("HOS_EXTRA_DP_CARRIER_DOT_NUMBER", dotNumber);
        intent.putExtra("HOS_EXTRA_DP_DRIVING_RULE", getUserPreferenceUtil().getCycle().name());
        // The time zone is attached as a Serializable extra, while the driving rule is sent as the
        // cycle's enum name.
        intent.putExtra("HOS_EXTRA_DP_HOME_TERMINAL_TIMEZONE", (Serializable) getUserPreferenceUtil().getTimeZone());

        getContext().sendBroadcast(intent);
    }

    public DriverProfileReceiver(Context context, Intent intent, AccountPropertyReader acctPropUtil, UserPermissionChecker userUtil) {
        super(context, intent);

        this.acctPropUtil = acctPropUtil;
        this.userUtil = userUtil;
    }
}
