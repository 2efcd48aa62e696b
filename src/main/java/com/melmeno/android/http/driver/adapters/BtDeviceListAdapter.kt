/*
 * Shows Bluetooth devices as rows with a name and MAC address, for both a spinner's closed view
 * and its dropdown list.
 */
package com.melmeno.android.http.driver.adapters

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.melmeno.android.http.driver.R

class BtDeviceListAdapter constructor(context: Context, resource: Int, viewField:Int, devices: List<BluetoothDevice>)
        : ArrayAdapter<BluetoothDevice>(context,resource,viewField,devices) {

    /**
     * The dropdown reuses getView, so open list entries look the same as the selected item.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position,convertView,parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val dev = getItem(position)
        // A fresh row is inflated on every call and convertView is not reused; with a null root,
        // the inflated layout itself is returned.
        val linearLayout = LayoutInflater.from(context).inflate(R.layout.bluetooth_device_item,null,true)
        // getItem or the device name may be null, and the TextView then shows empty text.
        linearLayout.findViewById<TextView>(R.id.tvDeviceName).text = dev?.name
        linearLayout.findViewById<TextView>(R.id.tvDeviceMac).text = dev?.address
        return linearLayout
    }
}
