/*
 * Backs a list of printer configurations, rendering each as a row with name, Bluetooth device,
 * port and type. Items come straight from the constructor list, so count, item and row all index
 * the same list.
 */
package com.melmeno.android.http.driver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.melmeno.android.http.driver.MyHelper
import com.melmeno.android.http.driver.databinding.ListItemPrinterBinding
import com.melmeno.android.http.driver.printer.PrinterConfig
import com.melmeno.android.http.driver.printer.PrinterType

class PrinterConfigsAdapter(val printerConfigs: List<PrinterConfig>): BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new binding is built for every row; passing parent with false gives layout params from
        // the list without attaching the view.
        val binding = ListItemPrinterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val printerConfig = printerConfigs[position]

        with(binding) {
            tvPrinterName.text = printerConfig.name
            // Shown as "name / mac", e.g. "Printer / 00:11:22:33:44:55".
            tvBtDevName.text = "${printerConfig.btDevName} / ${printerConfig.btDevMac}"
            tvPort.text = "Порт: " + printerConfig.port
            // Only this type lookup is wrapped in MyHelper.silent, and the name, device and port
            // labels are already set before it runs.
            MyHelper.silent {
                tvPrinterType.text = PrinterType.fromInt(printerConfig.type).text.toString()
            }
        }

        return binding.root
    }

    override fun getItem(position: Int) = printerConfigs[position]

    /**
     * The id is just the position, so ids shift when the list changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = printerConfigs.size
}
