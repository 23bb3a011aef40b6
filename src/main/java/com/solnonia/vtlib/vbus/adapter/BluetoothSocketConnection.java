/*
 * Adapts an Android BluetoothSocket to BluetoothStreamAdapter, so a reader can take the raw input
 * and output streams from it and later close it. Each open call asks the socket for its stream
 * again, and close closes the socket itself.
 */
package com.solnonia.vtlib.vbus.adapter;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class BluetoothSocketConnection implements BluetoothStreamAdapter {
    private final BluetoothSocket socket;

    public BluetoothSocketConnection(BluetoothSocket socket) {
        Intrinsics.checkParameterIsNotNull(socket, "socket");
        this.socket = socket;
    }

    @Override
    public InputStream openInput() {
        try {
            InputStream inputStream = this.socket.getInputStream();
            Intrinsics.checkExpressionValueIsNotNull(inputStream, "socket.inputStream");
            return (InputStream)inputStream;
        } catch (Throwable thrown) {
            // openInput declares no checked exception, so an IOException from getInputStream
            // reaches the caller unchanged rather than wrapped; rethrow always throws, and the
            // outer throw only gives the method an ending.
            throw rethrow(thrown);
        }
    }

    @Override
    public OutputStream openOutput() throws IOException {
        OutputStream outputStream = this.socket.getOutputStream();
        Intrinsics.checkExpressionValueIsNotNull(outputStream, "socket.outputStream");
        return (OutputStream)outputStream;
    }

    @Override
    public void close() throws IOException {
        this.socket.close();
    }

    // Passes a checked exception on without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the same exception object is thrown without being copied
        // or wrapped.
        throw (T) thrown;
    }
}
