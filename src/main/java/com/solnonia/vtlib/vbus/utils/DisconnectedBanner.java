/*
 * Inserts a disconnect notification bar above a screen's existing content and lets callers show or
 * hide it. The constructor inflates the bar, wires its connect and close buttons, and schedules
 * the re-parenting of the parent's first child. The connect button forwards to an optional
 * ConnectListener, and the close button just hides the bar.
 */
package com.solnonia.vtlib.vbus.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solnonia.vtlib.R;

/**
 * Adds a banner to display Vbus disconnect state
 */
public class DisconnectedBanner {

    public interface ConnectListener {
        void onConnect();
    }

    private final ViewGroup parent;
    private final View bar;

    private ConnectListener listener;

    public DisconnectedBanner(ViewGroup parent) {

        this.parent = parent;
        // Inflating with attachToRoot false applies the parent's layout params without adding the
        // bar, since it is placed later inside the wrapper layout.
        bar = LayoutInflater.from(parent.getContext()).inflate(R.layout.vbus_disconnected_notification_bar, parent, false);

        bar.findViewById(R.id.connectBtn).setOnClickListener(v -> {
            // Taps are ignored until setListener provides a listener.
            if (listener!=null) listener.onConnect();
        });
        bar.findViewById(R.id.closeBtn).setOnClickListener(v -> hide());

        // Runs asynchronously through post, so show and hide called right after construction only
        // change the bar's visibility until it is attached.
        wrapInLayout();
    }


    public void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    /**
     * Take the current view hierarchy and nest it in a linear layout with
     * a sub-view allotted for our bar.
     */
    private void wrapInLayout() {
        // Posted so that it runs after the parent's current children are in place.
        parent.post(() -> {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            LinearLayout linearLayout = new LinearLayout(parent.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(params);

            // If the parent has no children, nothing is added and the bar is never attached. Only
            // the first child moves; any later children stay in the parent after the new layout.
            if (parent.getChildCount() > 0) {
                // The first child must be a ViewGroup, because it is cast to one here.
                ViewGroup child = (ViewGroup) parent.getChildAt(0);
                parent.removeViewAt(0);

                linearLayout.addView(bar, 0);
                linearLayout.addView(child, 1);

                // Inserting at index 0 puts the wrapper where the original child was.
                parent.addView(linearLayout, 0);
            }
        });
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bar.setVisibility(View.GONE);
    }
}
