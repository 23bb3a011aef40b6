/*
 * Asks the user to confirm checking out of a work order and shows the time worked that was passed
 * in at creation. newInstance packs the id and the duration into the fragment arguments, and
 * onCreateDialog unpacks them, fills the layout and wires both buttons. Yes hands the id back to
 * the target fragment through onActivityResult and dismisses; No only dismisses. The caller must
 * set a target fragment and request code before showing the dialog, because the Yes path reads
 * both.
 */
package com.solnonia.hvat.workorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.vtlib.R;

import org.joda.time.Duration;

public class CheckOutConfirmDialog extends AppCompatDialogFragment {
   private static final String ARG_WORK_ORDER_ID = "workOrderId";
   private static final String ARG_TIME_WORKED = "timeWorked";

   /**
    * Filled from the arguments in onCreateDialog and read by onConfirmCheckOut, so the dialog must
    * be created before Yes can be handled.
    */
   private long workOrderId;

   public static CheckOutConfirmDialog newInstance(long workOrderId, Duration timeWorked) {
      Bundle bundle = new Bundle();
      bundle.putLong(ARG_WORK_ORDER_ID, workOrderId);
      // Duration is Serializable, so it goes in as a serializable extra and is cast back in
      // onCreateDialog.
      bundle.putSerializable(ARG_TIME_WORKED, timeWorked);

      CheckOutConfirmDialog dialogFragment = new CheckOutConfirmDialog();
      dialogFragment.setArguments(bundle);

      return dialogFragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      LayoutInflater inflater = getActivity().getLayoutInflater();

      // The root is null because setView below places the view inside the AlertDialog.
      View dialogView = inflater.inflate(R.layout.workorder_check_out_confirmation_dialog, null);

      workOrderId = getArguments().getLong(ARG_WORK_ORDER_ID);
      Duration timeWorked = (Duration) getArguments().getSerializable(ARG_TIME_WORKED);

      TextView timeWorkedTV = (TextView) dialogView.findViewById(R.id.time_worked_TV);

      String timeWorkedStr = TimeFormatter.INSTANCE.formatTripTime(timeWorked);

      timeWorkedTV.setText(timeWorkedStr);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      builder.setView(dialogView) //
            .setTitle(getString(R.string.confirm_check_out)) //
            .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
               onConfirmCheckOut();
            }) //
            .setNegativeButton(getString(R.string.no), (dialog, which) -> {
               onCancelCheckOut();
            });

      return builder.create();
   }

   private void onConfirmCheckOut() {
      Intent intent = new Intent();
      // WorkOrderCheckInFragment reads this extra by the same "workOrderId" key with getLongExtra.
      intent.putExtra("workOrderId", workOrderId);

      // WorkOrderCheckInFragment's case for this request code reads only the intent extra and does
      // not check the result code.
      getTargetFragment().onActivityResult(getTargetRequestCode(), 5, intent);
      dismiss();
   }

   private void onCancelCheckOut() {
      dismiss();
   }
}
