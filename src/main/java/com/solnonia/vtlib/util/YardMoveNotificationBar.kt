/*
 * Adds a banner above the existing content of a ViewGroup and switches its text between a personal
 * conveyance label and a yard moves label. Construction queues a re-parenting step on the group.
 * show and hide only change the inflated bar's text and visibility, so they can be called before
 * that step runs.
 */
package com.solnonia.vtlib.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.solnonia.vtlib.R

class YardMoveNotificationBar(private val viewGroup: ViewGroup) {

    private val notificationBar: View = LayoutInflater.from(viewGroup.context).inflate(
        R.layout.personal_use_yard_move_notification_bar, viewGroup, false)


    init {
        wrapChildrenInLayout()
    }

    private fun wrapChildrenInLayout() {
        // Posted rather than run at once, so the rewrap happens on a later turn of the UI thread.
        // If the group has no children, nothing is wrapped and the bar never joins the hierarchy.
        viewGroup.post {
            // Create new parent layout
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
            val newLayout = LinearLayout(viewGroup.context)
            newLayout.orientation = LinearLayout.VERTICAL
            newLayout.layoutParams = params

            // Get the content layout as a viewGroup
            if (viewGroup.childCount > 0) {
                // Only the first child is moved, and it must be a ViewGroup or this cast throws.
                val contentLayout = viewGroup.getChildAt(0) as ViewGroup

                // Remove the content from the top level layout
                viewGroup.removeViewAt(0)

                // Add notification bar and content layout to the new layout
                newLayout.addView(notificationBar, 0)
                newLayout.addView(contentLayout, 1)

                // Add new layout to top level
                viewGroup.addView(newLayout, 0)
            }
        }
    }

    fun show(isPersonalConveyance: Boolean) {
        val textView = notificationBar.findViewById<TextView>(R.id.notificationMessageTV)!!

        if (isPersonalConveyance) {
            textView.setText(R.string.scd_personal_conveyance_label)
        } else {
            textView.setText(R.string.scd_yard_moves_label)
        }

        notificationBar.visibility = View.VISIBLE
    }

    fun hide() {
        notificationBar.visibility = View.GONE
    }
}
