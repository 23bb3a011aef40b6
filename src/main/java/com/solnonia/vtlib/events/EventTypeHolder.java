/*
 * Holds one EventType, fixed when the holder is constructed.
 */
package com.solnonia.vtlib.events;

import com.solnonia.hos.model.impl.EventType;

public final class EventTypeHolder {
   private final EventType eventType;

   public EventTypeHolder(EventType eventType) {
      this.eventType = eventType;
   }
}
