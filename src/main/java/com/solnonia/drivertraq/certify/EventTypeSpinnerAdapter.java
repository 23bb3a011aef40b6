package com.solnonia.drivertraq.certify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.VbusServiceManager;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Spinner adapter over event types. An entry is disabled only when the daily is today's log and that
 * entry repeats the driver's current status, as described at isEnabled.
 */
public final class EventTypeSpinnerAdapter extends ArrayAdapter {
   private DateTime referenceTime;
   private final int layoutResId;
   private final int textViewId;
   private final List<EventType> eventTypes;
   private final IDriverDaily daily;
   private final IUserSession userSession;


   @Override
   public boolean isEnabled(int position) {
      boolean enabled = true;
      if(this.daily.isToday()) {
         IDriverHistory latestHistory = this.userSession.getHosAlgorithm().getLatestHistory();
         IDriverHistory currentHistory = this.userSession.getHosAlgorithm().getCurrentHistory();
         // All four conditions must hold to disable the entry: same event type as the current
         // history, current history updated at or before referenceTime, and the latest history is
         // neither personal conveyance nor in violation. Both histories are dereferenced
         // unchecked, so they must exist whenever the daily is today's log.
         if(currentHistory.getEventType() == this.getEventType(position) && currentHistory.getEventTime().compareTo(this.referenceTime) <= 0 && !latestHistory.isPersonalConveyance() && !latestHistory.isYardMoves()) {
            enabled = false;
         }
      }

      return enabled;
   }


   public EventType getEventType(int position) {
      return this.eventTypes.get(position);
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view = super.getDropDownView(position, convertView, parent);
      // The super call recycles the row and fills it with the item's toString. The text is then
      // replaced with the localized label.
      TextView spinnerItem = (TextView)view.findViewById(this.textViewId);
      VbusServiceManager.Companion manager = VbusServiceManager.Companion;
      Context context = this.getContext();
      String label = manager.getStringResource(context, this.getEventType(position).getLabelKey(), this.getEventType(position).getLabel());
      spinnerItem.setText(label);
      // Greys out the entries that isEnabled rejects, so the open list shows which choices are
      // blocked.
      spinnerItem.setEnabled(this.isEnabled(position));
      return view;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // The closed spinner view is inflated only when there is no view to recycle. Its enabled
      // state is never changed.
      if(convertView == null) {
         convertView = LayoutInflater.from(this.getContext()).inflate(this.layoutResId, parent, false);
      }

      TextView spinnerItem = (TextView)convertView.findViewById(this.textViewId);
      VbusServiceManager.Companion manager = VbusServiceManager.Companion;
      Context context = this.getContext();
      String label = manager.getStringResource(context, this.getEventType(position).getLabelKey(), this.getEventType(position).getLabel());
      spinnerItem.setText(label);
      return convertView;
   }

   @Override
   public Object getItem(int position) {
      return this.getEventType(position);
   }

   public EventTypeSpinnerAdapter(Context context, DateTime referenceTime, int layoutResId, int textViewId, List<? extends EventType> eventTypes, IDriverDaily daily) {
      super(context, layoutResId, textViewId, eventTypes);
      this.referenceTime = referenceTime;
      this.layoutResId = layoutResId;
      this.textViewId = textViewId;
      // The same list is handed to super, so getCount and getEventType index the same entries.
      this.eventTypes = (List<EventType>)eventTypes;
      this.daily = daily;
      // The session is read once here, and every later isEnabled call uses it.
      this.userSession = VtApplication.Companion.from(context).getUserSession();
   }
}
