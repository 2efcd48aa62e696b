/*
 * A Robolectric shadow of BluetoothDevice that returns a new BluetoothSocket from both RFCOMM
 * factory methods. It passes the socket through AppHost.attach together with this device's
 * address. The UUID is ignored, so any service record reaches the same printer.
 */
package com.melmeno.android.http.driver.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Gives the app a new RFCOMM socket per call (Robolectric shares one socket among all devices)
 * and hands it to the host, which attaches the stand-in printer of that address to its streams.
 */
@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {
    /**
     * The device this shadow belongs to; its address selects which registered printer is attached.
     */
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // A new socket per call means each connection gets its own streams and its own connected
        // state.
        return AppHost.Companion.attach(device.getAddress(), Shadow.newInstanceOf(BluetoothSocket.class));
    }

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return AppHost.Companion.attach(device.getAddress(), Shadow.newInstanceOf(BluetoothSocket.class));
    }
}
