package com.solnonia.vtlib.vbus.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The byte streams of a device link (Bluetooth socket, file descriptor or network socket).
 */
public interface BluetoothStreamAdapter {
    InputStream openInput() throws IOException;

    OutputStream openOutput() throws IOException;

    void close() throws IOException;
}
