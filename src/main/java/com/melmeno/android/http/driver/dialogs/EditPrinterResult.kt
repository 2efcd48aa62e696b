/*
 * Handles the edit dialog's result for a listed printer: saving persists the whole shared list,
 * removing drops the entry first, and both refresh the adapter.
 */
package com.melmeno.android.http.driver.dialogs

import com.melmeno.android.http.driver.MyFiles
import com.melmeno.android.http.driver.printer.PrinterConfig

class EditPrinterResult(private val fragment: DialogPrinters) : DialogEditPrinter.OnResult {

    override fun OnSavePrinterConfig(printerConfig: PrinterConfig) {
        MyFiles(fragment.requireContext()).savePrinterConfigs(fragment.printerConfigs)
        fragment.printersAdapter?.notifyDataSetChanged()
    }

    override fun OnRemovePrinterConfig(printerConfig: PrinterConfig) {
        // Removal goes by equality; if no entry matches, the list stays as it was but is still
        // saved.
        fragment.printerConfigs.remove(printerConfig)
        MyFiles(fragment.requireContext()).savePrinterConfigs(fragment.printerConfigs)
        fragment.printersAdapter?.notifyDataSetChanged()
    }
}
