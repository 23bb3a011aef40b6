/*
 * Records check-ins and check-outs of work orders and keeps each work order's total time worked.
 * Check-in inserts a row with the current time and starts VtService with the tracking override set
 * to true. Check-out stamps the latest row, adds that session to the stored total, and sends the
 * same service intent with the override set to false. The shown time worked is the stored total
 * plus the elapsed time of any open row, computed on each call. Each work order change goes
 * through saveWorkOrder, which marks it DIRTY before updating.
 */
package com.solnonia.hvat.workorder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.WorkOrderCheckInOut;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderCheckProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderProvider;
import com.solnonia.vtlib.services.VtService;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class WorkOrderCheckInOutManager {

   private final WorkOrderProvider workOrderProvider;

   private final WorkOrderCheckProvider checkInOutProvider;

   private final JobSiteProvider jobSiteProvider;

   private final Context context;

   public WorkOrderCheckInOutManager(Context context, WorkOrderProvider workOrderProvider, WorkOrderCheckProvider checkInOutProvider,
         JobSiteProvider jobSiteProvider) {
      // Keeping the application context means no activity context is held here.
      this.context = context.getApplicationContext();
      this.workOrderProvider = workOrderProvider;
      this.checkInOutProvider = checkInOutProvider;
      this.jobSiteProvider = jobSiteProvider;
   }

   public void checkIn(WorkOrder workOrder, String note) {
      WorkOrderCheckInOut workOrderCheckinout = new WorkOrderCheckInOut();

      workOrderCheckinout.setCheckInTime(DateTime.now());

      workOrderCheckinout.setWorkOrderId(workOrder.getLocalId());
      workOrderCheckinout.setNote(note);

      checkInOutProvider.insert2(workOrderCheckinout);

      // Zero millis means no start time yet, so only the first check-in sets it and later
      // check-ins keep it.
      if (workOrder.getStartTime().getMillis() == 0) {
         workOrder.setStartTime(DateTime.now());
      }

      startSyncService();
      saveWorkOrder(workOrder);
   }

   public void checkOut(WorkOrder workOrder) {
      // Requires that at least one check-in row exists, because the result is used directly.
      WorkOrderCheckInOut workOrderCheckinout = getLatestCheckInOut(workOrder);

      workOrderCheckinout.setCheckOutTime(DateTime.now());
      checkInOutProvider.update2(workOrderCheckinout);

      Duration prevTimeWorked = workOrder.getTimeWorked();
      // Example: with 1 h stored, a check-in at 9:00 and a check-out at 9:30, the new total is 1 h
      // 30 m and the end time becomes 9:30.
      Duration thisTimeWorked = new Duration(workOrderCheckinout.getCheckInTime(), workOrderCheckinout.getCheckOutTime());
      Duration newTimeWorked = prevTimeWorked.plus(thisTimeWorked);

      workOrder.setEndTime(workOrderCheckinout.getCheckOutTime());
      workOrder.setTimeWorked(newTimeWorked);
      saveWorkOrder(workOrder);

      stopSyncService();
   }

   public void closeWorkOrder(WorkOrder workOrder) {
      // An open session is added to the time worked before the completion time is stamped.
      if (isCheckedIn(workOrder)) {
         checkOut(workOrder);
      }

      workOrder.setCompleteTime(DateTime.now());
      saveWorkOrder(workOrder);
   }

   public WorkOrder getCurrentWorkOrder() {
      // Stays null when getAuthority returns no row; otherwise it is the work order that row
      // names.
      WorkOrderCheckInOut currentCheckIn = checkInOutProvider.getAuthority();
      WorkOrder currentWorkOrder = null;

      if (currentCheckIn != null) {
         currentWorkOrder = (WorkOrder) workOrderProvider.findById(currentCheckIn.getWorkOrderId());
      }

      return currentWorkOrder;
   }

   /** @return First assigned work order or null if none found */
   public WorkOrder getFirstAssignedWorkOrder(IUserPreferenceUtil prefUtil) {
      List<WorkOrder> workOrders = workOrderProvider.findPending(prefUtil.getUserServerId());

      return workOrders.isEmpty() ? null : workOrders.get(0);
   }

   public boolean isCheckedIn(WorkOrder workOrder) {
      boolean isCheckedIn = false;

      // Checked in means findOpenForWorkOrder returns a row for this work order.
      WorkOrderCheckInOut checkInOut = checkInOutProvider.findOpenForWorkOrder(workOrder);

      if (checkInOut != null) {
         isCheckedIn = true;
      }

      return isCheckedIn;
   }

   public WorkOrderCheckInOut getLatestCheckInOut(WorkOrder workOrder) {
      List<WorkOrderCheckInOut> checkInOuts = checkInOutProvider.findAllForWorkOrder(workOrder);

      WorkOrderCheckInOut workOrderCheckInOut = null;

      // An empty list gives -1, so the method returns null.
      int lastIndex = checkInOuts.size() - 1;

      if (lastIndex >= 0) {
         workOrderCheckInOut = checkInOuts.get(lastIndex);
      }
      return workOrderCheckInOut;
   }

   public Duration getTimeWorked(WorkOrder workOrder) {
      WorkOrderCheckInOut checkInOut = checkInOutProvider.findOpenForWorkOrder(workOrder);

      Duration timeWorked = workOrder.getTimeWorked();

      if (checkInOut != null) {
         // Example: 2 h stored and an open row started 15 minutes ago give 2 h 15 m; nothing is
         // saved.
         Duration timeCheckedIn = new Duration(checkInOut.getCheckInTime(), DateTime.now());

         return timeWorked.plus(timeCheckedIn);
      } else {
         return timeWorked;
      }
   }

   public void checkOutCurrent() {
      WorkOrder workOrder = getCurrentWorkOrder();

      if (workOrder != null) {
         checkOut(workOrder);
      }
   }

   private void saveWorkOrder(WorkOrder workOrder) {
      workOrder.setRestState(RestState.DIRTY);
      workOrderProvider.update2(workOrder);
   }

   private void startSyncService() {
      // Both service calls start the same service; only the override value differs, true here and
      // false in stopSyncService.
      Intent manualSyncIntent = new Intent(context, VtService.class).putExtra(VtService.Companion.getOverrideTrackingKey(), true);

      ContextCompat.startForegroundService(context, manualSyncIntent);
   }

   private void stopSyncService() {
      Intent manualSyncIntent = new Intent(context, VtService.class).putExtra(VtService.Companion.getOverrideTrackingKey(), false);

      ContextCompat.startForegroundService(context, manualSyncIntent);
   }
}
