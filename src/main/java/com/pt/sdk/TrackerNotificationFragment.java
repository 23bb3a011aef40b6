package com.pt.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

/**
 * A tracker notification fragment that provides
 * simple means to be notified of Tracker SDK lifecycle app.
 * <p>
 * Typically, this fragment will be attached to
 * your app Main Activity through AndroidManifest:
 * <p>
 * <fragment android:name="com.pt.sdk.TrackerNotificationFragment"
 * android:id="@+id/tracker_notification_fragment"
 * android:layout_width="match_parent"
 * android:layout_height="match_parent" />
 * <p>
 * And you need to set activity class to be launched when Tracker SDK
 * is in background and user tapping on the service notification:
 * <p>
 * TrackerNotificationFragment mTNF = (TrackerNotificationFragment) getFragmentManager().findFragmentById(R.id.tracker_notification_fragment);
 * mTNF.setNotifiedActivity(com.myapp.example.com.notificationtest.MainActivity.class);
 * <p>
 * You do not need to do anything else, and that's it. The fragment is now householding UI
 * lifecycle aware and you would receive notification when tracker service UI is visible
 * or not visible.
 */
public class TrackerNotificationFragment extends Fragment {

    public static final String TAG = "PT";

    private Class mNotifiedActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: TrackerNotificationFragment");
        // Once the app is visible again, the service leaves foreground and its ongoing
        // notification is removed.
        TrackerService.getInstance().runInForegroundCancel();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop:TrackerNotificationFragment");
        // Throws IllegalArgumentException from onStop if setNotifiedActivity() was never called.
        runInBackground();
    }

    /**
     * Set the activity to be launched when Tracker is running
     * and App is not visible.
     * <p>
     * App developer needs to set this otherwise IllegalArgumentException
     * will be thrown when TrackerService runs in background
     *
     * @param notifiedActivity
     */
    public void setNotifiedActivity(Class notifiedActivity) {
        mNotifiedActivity = notifiedActivity;
    }

    /**
     * Builds the notification tap intent and moves the tracker service to foreground. The service
     * itself decides whether it is connected and bound enough to do so.
     */
    void runInBackground() {
        if (mNotifiedActivity == null) {
            throw new IllegalArgumentException(
                    "Activity to be launch upon notification not defined!");
        }

        Intent i = new Intent(getActivity(), mNotifiedActivity);
        // The launched activity is kept out of the back stack and out of recents.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated stops for the same activity reuse
        // one PendingIntent, updated in place.
        PendingIntent intent = PendingIntent.getActivity(
                getActivity(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        TrackerService.getInstance().runInForeground(getActivity(), intent);
    }

}
