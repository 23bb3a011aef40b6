/*
 * Shows a view's tooltip text as a custom toast with a downward arrow, placed above the view, or
 * below it when the view is near the top of the screen. setTooltip stores the text as the content
 * description, and a click reads it back. The static currentToast is cancelled before each new
 * toast, so only one tooltip shows at a time.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.vtlib.R;

public class ViolationTooltip {
    private static Toast currentToast;

    public void setTooltip(View view, CharSequence tooltipText) {
        view.setContentDescription(tooltipText);
        view.setOnClickListener(v -> showTooltip(v, v.getContentDescription()));
    }

    private Toast showTooltip(View anchor, CharSequence contentDesc) {
        // Null or empty text shows nothing and returns null.
        if(TextUtils.isEmpty(contentDesc)) {
            return null;
        } else {
            int[] location = new int[2];
            Rect displayRect = new Rect();
            anchor.getLocationOnScreen(location);
            anchor.getWindowVisibleDisplayFrame(displayRect);
            Context context = anchor.getContext().getApplicationContext();
            int anchorWidth = anchor.getWidth();
            int anchorHeight = anchor.getHeight();
            int anchorCenterX = location[0] + anchorWidth / 2;
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // 48dp converted to pixels; at density 2 this is 96px.
            int topThreshold = (int)(48.0F * context.getResources().getDisplayMetrics().density);
            // Too close to the top of the screen: show the tooltip below the anchor.
            boolean showBelow = location[1] < topThreshold;
            LinearLayout layout = new LinearLayout(context);
            LinearLayout textWrapper = new LinearLayout(context);
            LinearLayout arrowWrapper = new LinearLayout(context);
            layout.setOrientation(1);
            arrowWrapper.setOrientation(1);
            textWrapper.setOrientation(0);
            textWrapper.setBackgroundResource(R.drawable.violation_tooltiptext_bg);
            textWrapper.setPadding(10, 10, 10, 10);
            layout.setPadding(0, 0, 0, 10);
            TextView view = new TextView(context);
            TextView arrow = new TextView(context);
            view.setText(contentDesc);
            view.setMaxWidth((int)this.dpToPixels(context, 320));
            view.setTextColor(-1);
            // Unit 0 is pixels, which matches the pixel size read from the dimension.
            view.setTextSize(0, (float)context.getResources().getDimensionPixelSize(R.dimen.textSizeExtraSmall));
            arrow.setBackgroundResource(R.drawable.tooltip_arrow_down);
            arrow.setWidth(30);
            arrow.setHeight(31);
            // -2 is WRAP_CONTENT and gravity 17 centers the arrow. Both the gravity and the margin
            // are reset after the toast is shown.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.gravity = 17;
            arrow.setLayoutParams(params);
            textWrapper.addView(view);
            arrowWrapper.addView(arrow);
            layout.addView(textWrapper);
            layout.addView(arrowWrapper);
            // Unspecified measure specs give the layout its natural size. That size is needed to
            // place the toast above the anchor and to read the toast width later.
            layout.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            if(currentToast != null) {
                currentToast.cancel();
            }

            currentToast = new Toast(context);
            currentToast.setView(layout);
            currentToast.setDuration(0);
            if(showBelow) {
                // Gravity 49 is top plus horizontal center, so x is the anchor center's distance
                // from screen center: on a 1080px screen, an anchor centered at 900 gives 360. The
                // y offset is measured from the visible frame's top and puts the toast 20px above
                // the anchor's bottom edge.
                currentToast.setGravity(49, anchorCenterX - screenWidth / 2, location[1] - displayRect.top + anchorHeight - 20);
            } else {
                // Above the anchor: up by the tooltip's height, overlapping by 20px.
                currentToast.setGravity(49, anchorCenterX - screenWidth / 2, location[1] - displayRect.top - layout.getMeasuredHeight() + 20);
            }

            currentToast.show();
            int toastWidth = currentToast.getView().getMeasuredWidth();
            int anchorLeft = location[0];
            // A positive offset means the anchor lies right of screen center; zero keeps the
            // arrow under the anchor's center.
            boolean overlappingRightSide = currentToast.getXOffset() > 0;
            boolean overlappingLeftSide = currentToast.getXOffset() < 0;

            // Left edge of the toast on screen; used to point the arrow at the anchor's center.
            int toastLeft = screenWidth / 2 + currentToast.getXOffset() - toastWidth / 2;
            int arrowOffset = anchorCenterX - toastLeft;
            int offsetLeft = arrowOffset - 15;
            if(overlappingLeftSide) {
                // When the toast would reach past the left edge, it is taken to start at x 0, so
                // the arrow goes at the anchor center's screen x.
                offsetLeft = anchorLeft + anchorWidth / 2 - 15;
                if(toastLeft > 0) {
                    offsetLeft = arrowOffset - 15;
                }
            }

            if(overlappingRightSide) {
                // Here the toast is taken to end at the right edge. With screen 1080, toast 400
                // and anchor center 1050, toastLeft is 850 and the toast overruns the edge, so the
                // margin is 1050 - 1080 + 400 - 15 = 355.
                offsetLeft = anchorCenterX - (screenWidth - toastWidth / 2) + toastWidth / 2 - 15;
                if(toastLeft + toastWidth < screenWidth) {
                    offsetLeft = arrowOffset - 15;
                }
            }

            // Gravity 3 is left. params is the arrow's own layout-params object, so the margin now
            // places the arrow from its wrapper's left edge.
            params.gravity = 3;
            params.setMargins(offsetLeft, 0, 0, 0);
            arrow.setLeft(offsetLeft);
            return currentToast;
        }
    }

    private float dpToPixels(Context context, int size) {
        return (float)size * context.getResources().getDisplayMetrics().density;
    }
}
