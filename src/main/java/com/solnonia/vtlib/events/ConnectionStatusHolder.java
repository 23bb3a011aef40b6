/*
 * Carries one ConnectionStatus, fixed at construction and read back through getConnectionStatus;
 * the holder itself never changes.
 */
package com.solnonia.vtlib.events;

import com.solnonia.vtlib.model.impl.ConnectionStatus;

public final class ConnectionStatusHolder {
   private final ConnectionStatus connectionStatus;

   public ConnectionStatusHolder(ConnectionStatus connectionStatus) {
      this.connectionStatus = connectionStatus;
   }

   public final ConnectionStatus getConnectionStatus() {
      return this.connectionStatus;
   }
}
