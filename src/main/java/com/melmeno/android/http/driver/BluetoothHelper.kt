/*
 * Wraps the system Bluetooth adapter to list paired devices or build an RFCOMM socket for one
 * device by MAC address. Nothing is cached; each call fetches the adapter again, and the caller
 * must connect and close the returned socket.
 */
package com.melmeno.android.http.driver

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.util.ArrayList
import java.util.UUID

object BluetoothHelper {

    fun getBluetoothDeviceList(ctx: Context): ArrayList<BluetoothDevice> {
        val output = ArrayList<BluetoothDevice>()
        val bluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        val bluetoothDevices = bluetoothAdapter.bondedDevices
        // An empty bonded set yields a fresh empty list instead.
        if (bluetoothDevices.size > 0) {
            return ArrayList(bluetoothDevices)
        }
        return output
    }

    @Throws(Exception::class)
    fun getBluetoothSocket(ctx: Context, mac: String): BluetoothSocket {
        var bluetoothSocket: BluetoothSocket? = null
        val MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        val bluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        val bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac)

        // Discovery is stopped first because an active scan slows RFCOMM connections.
        bluetoothAdapter.cancelDiscovery()
        // The unauthenticated socket is tried first; the secure call runs only if this returns
        // null.
        bluetoothSocket = bluetoothDevice!!.createInsecureRfcommSocketToServiceRecord(MY_UUID)
        if (bluetoothSocket == null) {
            // try the normal way
            bluetoothSocket = bluetoothDevice!!.createRfcommSocketToServiceRecord(MY_UUID)
        }
        // Reached only when neither factory call produced a socket.
        if (bluetoothSocket == null) {
            throw Exception("Неможе да се създаде RfcommSocket")
        }
        return bluetoothSocket
    }
}
