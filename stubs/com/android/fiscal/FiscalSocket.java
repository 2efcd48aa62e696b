/*
 * Stand-in for a connection to the built-in fiscal module: what the protocol layer writes is kept
 * in the module's command log; the module answers through the protocol layer's return values.
 */
package com.android.fiscal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FiscalSocket {
    private final InputStream in = new ByteArrayInputStream(new byte[0]);
    private final OutputStream out = FiscalModule.get().commandLog();

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
    }
}
