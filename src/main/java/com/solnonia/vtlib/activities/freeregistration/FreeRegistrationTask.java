package com.solnonia.vtlib.activities.freeregistration;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;

import com.solnonia.vtlib.dialogs.ErrorMessageDialog;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.Map;

/**
 * Stand-in for the free-registration service (sign-up and the resent confirmation e-mail): no such
 * service can be reached here, so every request ends in the subclass's error message.
 */
public abstract class FreeRegistrationTask extends AsyncTask<Void, Void, Boolean> {

	protected final OkHttpHelper okHttpHelper;

	public FreeRegistrationTask(OkHttpHelper okHttpHelper) {
		this.okHttpHelper = okHttpHelper;
	}

	public abstract Map<String, String> buildRequestParams();

	public abstract String getErrorMessage();

	protected abstract void showResentDialog();

	protected abstract FragmentManager getFragmentManagerForTask();

	protected abstract Activity getActivityForTask();

	@Override
	protected Boolean doInBackground(Void... voids) {
		buildRequestParams();
		return Boolean.FALSE;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (Boolean.TRUE.equals(success)) {
			showResentDialog();
		} else {
			ErrorMessageDialog.newInstance(getErrorMessage()).show(getFragmentManagerForTask(), "FreeRegistrationError");
		}
	}
}
