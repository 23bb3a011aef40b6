/*
 * Adapts a Kotlin Function2 to DialogInterface.OnClickListener so that a lambda-style object can
 * serve as an AlertDialog click handler.
 */
package com.solnonia.drivertraq.dialogs;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;

// Forwards dialog clicks to a two-argument function
final class FunctionClickListener implements DialogInterface.OnClickListener {

    private final Function2 callback;

    FunctionClickListener(Function2 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is boxed to Integer; the function's return value is ignored.
        this.callback.invoke(dialog, which);
    }
}
