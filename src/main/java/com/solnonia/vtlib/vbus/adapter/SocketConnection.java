/*
 * Adapts a java.net.Socket to BluetoothStreamAdapter, so a reader can take the socket's input and
 * output streams and later close it. Each open call asks the socket for its stream again, and
 * close closes the socket, which for java.net.Socket also closes the streams it handed out.
 */
package com.solnonia.vtlib.vbus.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import kotlin.jvm.internal.Intrinsics;

public final class SocketConnection implements BluetoothStreamAdapter {
    private final Socket socket;

    public SocketConnection(Socket socket) {
        Intrinsics.checkParameterIsNotNull(socket, "socket");
        this.socket = socket;
    }

    @Override
    public InputStream openInput() {
        try {
            InputStream inputStream = this.socket.getInputStream();
            Intrinsics.checkExpressionValueIsNotNull(inputStream, "socket.getInputStream()");
            return (InputStream)inputStream;
        } catch (Throwable thrown) {
            // openInput declares no checked exception, so an IOException from getInputStream is
            // thrown to the caller unchanged; rethrow always throws, and the outer throw only
            // gives the method an ending.
            throw rethrow(thrown);
        }
    }

    @Override
    public OutputStream openOutput() throws IOException {
        OutputStream outputStream = this.socket.getOutputStream();
        Intrinsics.checkExpressionValueIsNotNull(outputStream, "socket.getOutputStream()");
        return (OutputStream)outputStream;
    }

    @Override
    public void close() throws IOException {
        this.socket.close();
    }

    // Passes a checked exception on without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
