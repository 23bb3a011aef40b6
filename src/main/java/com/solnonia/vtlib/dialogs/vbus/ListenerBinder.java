package com.solnonia.vtlib.dialogs.vbus;

import com.solnonia.vtlib.util.UserPermissionChecker;

public final class ListenerBinder {

	// Injects the user utility into the dialog.
	public static void bindListener(final VbusConnectDialog vbusConnectDialog, UserPermissionChecker userUtils) {
        // This assigns the field directly, so VbusConnectDialog.userUtils must stay visible to
        // this package.
        vbusConnectDialog.userUtils = userUtils;
	}

}
