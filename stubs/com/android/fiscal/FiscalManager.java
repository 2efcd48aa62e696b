/*
 * Stand-in for the POS device's built-in fiscal module service: there is no module here. It
 * switches the one FiscalModule on and opens sockets to it.
 */
package com.android.fiscal;

import android.content.Context;

import java.io.IOException;

public class FiscalManager {
    private static FiscalManager instance;

    public static synchronized FiscalManager getInstance(Context context) {
        if (instance == null) instance = new FiscalManager();
        return instance;
    }

    /** 0 while the module is off, 1 once it is on. */
    public int getStatus() {
        return FiscalModule.get().isOn() ? 1 : 0;
    }

    public void turnOn() {
        FiscalModule.get().setOn(true);
    }

    public FiscalSocket openDevice() throws IOException {
        if (!FiscalModule.get().isOn()) throw new IOException("Fiscal module is off");
        return new FiscalSocket();
    }
}
