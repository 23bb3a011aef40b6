/* Stands in for the IOSiX ELD SDK (not served): called members only. */
package com.caltafen.ble;

enum UpdateState {
    CHECK_DOWNLOAD, INIT_UPDATE, WAIT_UPDATE_START, SEND_FILE_BYTES, WAIT_NEXT_PKT, FINALIZE_UPDATE, EXIT_UPDATE
}
