/*
 * Renders driver violations as a grid of fixed-size circles inside a given LinearLayout.
 * showViolations takes the wrapper's context and passes it to populateLayout. populateLayout
 * collects each violation's icon label and tooltip text into parallel lists, empties the wrapper
 * and adds one ExpandedGridView backed by the inner adapter. The adapter builds one circle per
 * position from those lists and attaches a tooltip through the shared ViolationTooltip helper.
 * Calling showViolations again replaces the earlier grid, because the wrapper is emptied first.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.vtlib.R;

import java.util.ArrayList;
import java.util.List;

public final class ViolationCircles {
    /**
     * A single tooltip helper serves every adapter this object creates; getView reaches it through
     * ViolationCircles.this.
     */
    private final ViolationTooltip tooltipHelper = new ViolationTooltip();

    public final void showViolations(List<? extends IDriverViolation> violations, LinearLayout llViolationsWrapper) {
        Context context = llViolationsWrapper.getContext();
        populateLayout(context, violations, llViolationsWrapper);
    }

    private final void populateLayout(Context context, List<? extends IDriverViolation> violations, LinearLayout llGridViewWrapper) {
        // The label and tooltip lists are filled in the same order as violations, so index i in
        // each list refers to the same violation; the adapter depends on that alignment.
        List<String> circleLabel = new ArrayList<>(violations.size());

        for (IDriverViolation violation : violations) {
            circleLabel.add(violation.getIconLabel());
        }

        List<String> toolTipText = new ArrayList<>(violations.size());

        for (IDriverViolation violation : violations) {
            toolTipText.add(violation.getToolTipText());
        }

        // Clearing first keeps repeated calls from stacking grids in the wrapper.
        llGridViewWrapper.removeAllViews();
        // -1 is MATCH_PARENT for both width and height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        ViolationCircles.ViolationCircleAdapter adapter = new ViolationCircles.ViolationCircleAdapter(context, violations, circleLabel, toolTipText);
        ExpandedGridView gridView = new ExpandedGridView(context);
        gridView.setLayoutParams((ViewGroup.LayoutParams) params);
        gridView.setAdapter((ListAdapter) adapter);
        // -1 is AUTO_FIT and stretch mode 0 is NO_STRETCH, so the grid fits as many circle-width
        // columns as the row allows and keeps each column exactly the circle size.
        gridView.setNumColumns(-1);
        gridView.setStretchMode(0);
        gridView.setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.ViolationsCircleSize));
        gridView.setClickable(false);
        gridView.setFocusable(false);
        gridView.setEnabled(false);
        llGridViewWrapper.addView((View) gridView);
    }

    private final class ViolationCircleAdapter extends BaseAdapter {
        private final Context context;
        private final List<IDriverViolation> violations;
        private final List<String> circleLabels;
        private final List<String> toolTipTexts;

        public ViolationCircleAdapter(Context context, List<? extends IDriverViolation> violations, List<String> violationCircleLabel, List<String> violationToolTipTexts) {
            super();
            this.context = context;
            this.violations = (List) violations;
            this.circleLabels = violationCircleLabel;
            this.toolTipTexts = violationToolTipTexts;
        }

        @Override
        public int getCount() {
            return this.violations.size();
        }

        @Override
        public Object getItem(int position) {
            return this.violations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so a new wrapper and TextView are built for every position
            // the grid asks for.
            TextView tv = new TextView(this.context);
            LinearLayout llTvWrapper = new LinearLayout(this.context);
            IDriverViolation violation = this.violations.get(position);
            int cicleSize = this.context.getResources().getDimensionPixelSize(R.dimen.ViolationsCircleSize);
            tv.setText(this.circleLabels.get(position));
            tv.setContentDescription((CharSequence) this.toolTipTexts.get(position));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
            // 17 is Gravity.CENTER, which centres the label inside the circle.
            tv.setGravity(17);
            layoutParams.setMargins(5, 0, 0, 5);
            tv.setLayoutParams((ViewGroup.LayoutParams) layoutParams);
            // Above API 22 the single-argument setTextAppearance is used; older levels only have
            // the overload that takes a Context.
            if (Build.VERSION.SDK_INT > 22) {
                tv.setTextAppearance(R.style.ViolationCircle);
            } else {
                tv.setTextAppearance(this.context, R.style.ViolationCircle);
            }

            // The background is chosen by the rule's enum name: a name starting with "CA" or
            // "ALBERTA" gets the Canadian circle, and any other name gets the USA circle.
            String rule = violation.getDrivingRuleType().name();
            boolean isCanada = rule.startsWith("CA") || rule.startsWith("ALBERTA");
            if (isCanada) {
                tv.setBackgroundResource(R.drawable.violation_circle_ca);
            } else {
                tv.setBackgroundResource(R.drawable.violation_circle_usa);
            }

            tv.setWidth(cicleSize);
            tv.setHeight(cicleSize);
            llTvWrapper.setLayoutParams((ViewGroup.LayoutParams) (new AbsListView.LayoutParams(cicleSize, cicleSize)));
            // The tooltip reads the content description set above, so that text must be assigned
            // before this call.
            ViolationCircles.this.tooltipHelper.setTooltip(tv, tv.getContentDescription());
            llTvWrapper.setLayoutParams((ViewGroup.LayoutParams) (new AbsListView.LayoutParams(cicleSize, cicleSize)));
            llTvWrapper.addView((View) tv);
            return (View) llTvWrapper;
        }
    }
}
