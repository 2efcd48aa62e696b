/*
 * A second connect on a BluetoothSocket that is already connected throws IOException, so a printer
 * accepts only one connection per socket; otherwise Robolectric's connect runs.
 */
package com.melmeno.android.http.driver.host;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/** A printer takes one RFCOMM connection: connecting a socket that is already connected fails. */
@Implements(BluetoothSocket.class)
public class ShadowPrinterSocket extends ShadowBluetoothSocket {
    @Override
    @Implementation
    protected void connect() throws IOException {
        // Checked before super.connect, which would otherwise just connect the socket again.
        if (isConnected()) throw new IOException("read failed, socket might closed or timeout");
        super.connect();
    }
}
