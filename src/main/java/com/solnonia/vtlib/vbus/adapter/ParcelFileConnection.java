/*
 * Adapts a ParcelFileDescriptor to BluetoothStreamAdapter by building one FileInputStream and one
 * FileOutputStream on the same descriptor in the constructor. Every openInput or openOutput call
 * returns those same two objects, and close releases both streams and then the descriptor.
 */
package com.solnonia.vtlib.vbus.adapter;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class ParcelFileConnection implements BluetoothStreamAdapter {
    private final ParcelFileDescriptor parcelFileDescriptor;
    /**
     * Built once in the constructor, so a caller that closes the returned stream closes it for
     * every later openInput call too.
     */
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public ParcelFileConnection(ParcelFileDescriptor parcelFileDescriptor) {
        Intrinsics.checkParameterIsNotNull(parcelFileDescriptor, "parcelFileDescriptor");
        this.parcelFileDescriptor = parcelFileDescriptor;
        FileDescriptor fileDescriptor = this.parcelFileDescriptor.getFileDescriptor();
        this.inputStream = new FileInputStream(fileDescriptor);
        this.outputStream = new FileOutputStream(fileDescriptor);
    }

    @Override
    public InputStream openInput() {
        return (InputStream)this.inputStream;
    }

    @Override
    public OutputStream openOutput() {
        return (OutputStream)this.outputStream;
    }

    @Override
    public void close() throws IOException {
        // The streams are closed before the descriptor they were built on; if an earlier close
        // throws, the later ones do not run.
        this.inputStream.close();
        this.outputStream.close();
        this.parcelFileDescriptor.close();
    }
}
