/*
 * Holds one EventType in a final field set by the constructor.
 */
package com.solnonia.vtlib.events;

import com.solnonia.hos.model.impl.EventType;

public final class MalfunctionEventHolder {
   private final EventType malfuncEvent;

   public MalfunctionEventHolder(EventType malfuncEvent) {
      this.malfuncEvent = malfuncEvent;
   }
}
