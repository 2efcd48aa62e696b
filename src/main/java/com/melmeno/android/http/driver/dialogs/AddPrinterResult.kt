/*
 * Handles the edit dialog's result for a printer being added, which joins the shared list only on
 * save; a removal just refreshes, since that config was never put in the list.
 */
package com.melmeno.android.http.driver.dialogs

import com.melmeno.android.http.driver.MyFiles
import com.melmeno.android.http.driver.printer.PrinterConfig

class AddPrinterResult(private val fragment: DialogPrinters) : DialogEditPrinter.OnResult {

    override fun OnSavePrinterConfig(printerConfig: PrinterConfig) {
        // A port already used by a listed config aborts with an exception before anything is added
        // or written.
        for (config in fragment.printerConfigs) {
            if (printerConfig.port == config.port) {
                throw Exception("Порт " + printerConfig.port + " е зает! Моля, изберете друг порт.")
            }
        }
        fragment.printerConfigs.add(printerConfig)
        MyFiles(fragment.requireContext()).savePrinterConfigs(fragment.printerConfigs)
        fragment.printersAdapter?.notifyDataSetChanged()
    }

    override fun OnRemovePrinterConfig(printerConfig: PrinterConfig) {
        fragment.printersAdapter?.notifyDataSetChanged()
    }
}
