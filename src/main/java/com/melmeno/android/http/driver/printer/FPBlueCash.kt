/*
 * Drives a fiscal printer through FiscalManager and the FMP_P6X_BGR protocol object, turning a Bon
 * into printed receipts, reports and copies. The manager is created with the object, and connect()
 * opens a FiscalSocket and wraps its streams in fmpPrinter, which every later command uses, so
 * connect() must run before printing. printBon() clears any open document, opens a fiscal or
 * non-fiscal receipt, prints rows and payments through the private helpers, closes it with
 * endBon(), then runs any requested reports. Device info and lastBonNumber are shared state
 * refreshed on connect and after each closed receipt.
 */
package com.melmeno.android.http.driver.printer

import android.content.Context
import android.util.Log

import com.android.fiscal.FiscalManager
import com.android.fiscal.FiscalSocket
import com.mirivo.bluecashSDK.sdk.model.FMP_P6X_BGR
import com.mirivo.bluecashSDK.sdk.model.FiscalProtocolC.cmd255Name
import com.melmeno.android.http.driver.Bon
import com.melmeno.android.http.driver.MyHelper

import java.nio.charset.Charset

class FPBlueCash(val context: Context, config: PrinterConfig) : Printer(context, config) {

    /**
     * Runs at construction: a manager with status 0 is switched on first, and any exception from
     * getInstance or turnOn is replaced by PrinterException code 1, so the object cannot exist
     * without a manager.
     */
    val fiscalManager: FiscalManager = try {
        val manager = FiscalManager.getInstance(context)
        if (manager.status == 0) {
            Log.d(TAG, "Fiscal module turn-on...")
            manager.turnOn()
        }
        manager
    } catch (e: Exception) {
        throw PrinterException(1, "Not found com.mirivo.android.fiscal...")
    }

    var fiscalSocket: FiscalSocket? = null
    var fmpPrinter: FMP_P6X_BGR? = null

    override fun connect() {
        // Any socket from an earlier connect is closed before a new one is opened, so reconnecting
        // does not keep two devices open.
        MyHelper.silent { this.fiscalSocket?.close() }
        try {
            MyHelper.retry(3) {
                // A null device throws here. Any exception that leaves the try, including one from
                // updateDeviceInfo, is reported only as PrinterException 57.
                fiscalSocket = fiscalManager.openDevice()!!
                // Protocol text is encoded with the cp1251 charset.
                fmpPrinter = FMP_P6X_BGR(fiscalSocket!!.inputStream, fiscalSocket!!.outputStream, Charset.forName("cp1251"))
            }

            updateDeviceInfo()
        } catch (e: Exception) {
            throw PrinterException(57, "Fiscal module is busy...")
        }
    }

    override fun disconnect() {
        // The protocol object is closed before the socket it reads from, then the base class
        // disconnects.
        MyHelper.silent { fmpPrinter?.close() }
        MyHelper.silent { fiscalSocket?.close() }
        super.disconnect()
    }

    override fun printTest() {
        // Needs a prior connect(); with fmpPrinter still null each !! throws NullPointerException.
        fmpPrinter!!.command38Variant0Version0()// start non-fiscal receipt
        fmpPrinter!!.command42Variant0Version0("Тестово съобщение")
        fmpPrinter!!.command42Variant0Version0("Device Name: " + name)
        fmpPrinter!!.command42Variant0Version0("Device fw: " + fwRev)
        fmpPrinter!!.command42Variant0Version0("Device sn: " + serial)
        fmpPrinter!!.command42Variant0Version0("Last Doc: $lastBonNumber")
        fmpPrinter!!.command39Variant0Version0()// end of non-fiscal receipt
    }

    private fun updateDeviceInfo() {
        serial = fmpPrinter?.Command255Read(cmd255Name.IDnumber, "")?.getString("VarValue") ?: ""
        name = fmpPrinter?.command90Variant0Version0()?.getString("device name") ?: ""
        // A counter value that is not a whole number makes toLong throw, which fails connect()
        // with code 57. A missing value gives 0.
        lastBonNumber = (fmpPrinter?.Command255Read(cmd255Name.nFBon, "")?.getString("VarValue") ?: "0").toLong()
        // Sends command 90 a second time rather than reusing the result read for name.
        mfm = fmpPrinter?.command90Variant0Version0()?.getString("fMNumber") ?: ""
    }

    private fun cancel() {
        MyHelper.silent { fmpPrinter?.command60Variant0Version0() }
    }

    private fun getOperatorPassword(opNum: Int): String {
        return fmpPrinter?.Command255Read(cmd255Name.OperPasw, opNum.toString())?.getString("VarValue") ?: ""
    }

    private fun getOperatorName(opNum: Int): String {
        return fmpPrinter?.Command255Read(cmd255Name.OperName, opNum.toString())?.getString("VarValue") ?: ""
    }

    private fun setOperatorName(opNum: Int, opName: String) {
        fmpPrinter?.Command255Write(cmd255Name.OperName, opNum.toString(), opName)
    }

    private fun printFreeText(freeText: Bon.FreeText, isFiscalBon: Boolean) {
        if (isFiscalBon) {
            // Fiscal receipts take free text through command 54 and non-fiscal ones through
            // command 42. The text is laid out for config.lineLen.
            fmpPrinter?.command54Variant0Version0(freeText.getTextForPos(config.lineLen))
        } else {
            fmpPrinter?.command42Variant0Version0(freeText.getTextForPos(config.lineLen))
        }
    }

    private fun printPlu(plu: Bon.Plu, isFiscalBon: Boolean) {
        // Non-fiscal receipts print no items. The name is cut to 72 characters, and the last three
        // arguments carry no discount.
        if (isFiscalBon) {
            fmpPrinter?.command49Variant0Version0(
                    plu.name.take(72),
                    plu.watGroup.toString(),
                    plu.price.toString(),
                    plu.qty.toString(),
                    "0",
                    "",
                    "0"
            )
        }
    }

    private fun printPlu(plu: Bon.Plu, discount: Bon.Discount, isFiscalBon: Boolean) {
        if (isFiscalBon) {
            if (discount.discType != "1") {
                printPlu(plu, isFiscalBon)
            } else {
                fmpPrinter?.command49Variant0Version0(
                        plu.name.take(72),
                        plu.watGroup.toString(),
                        plu.price.toString(),
                        plu.qty.toString(),
                        mapDiscountType(discount.discSum.toDouble()).toString(),
                        discount.discSum,
                        "0"
                )
            }
        }
    }

    private fun printSubtotal(discount: Bon.Discount) {
        // Only discType "2" becomes a subtotal discount; any other type prints nothing.
        if (discount.discType != "2") return
        fmpPrinter?.command51Variant0Version0("0", "0", mapDiscountType(discount.discSum.toDouble()).toString(), discount.discSum)
    }

    private fun printPayment(payment: Bon.Payment, isFiscalBon: Boolean) {
        if (isFiscalBon) {
            fmpPrinter?.command53Variant0Version0(mapPaymentType(payment.type).toString(), payment.sum.toString())
        }
    }

    private fun endBon(isFiscalBon: Boolean) {
        val bonNumberString = if (isFiscalBon) fmpPrinter?.command56Variant0Version0() else fmpPrinter?.command39Variant0Version0()
        // Stores the slipNumber returned by whichever closing command ran, falling back to 0 when
        // it is absent.
        lastBonNumber = (bonNumberString?.getString("slipNumber") ?: "0").toLong()
    }

    override fun printBon(bon: Bon) {
        super.printBon(bon)
        try {
            // Only COMMENT bons are printed as non-fiscal receipts.
            val isFiscalBon = bon.type != Bon.Type.COMMENT

            // A document left open by an earlier failed print is cancelled and closed before a new
            // one starts, with each step wrapped in MyHelper.silent.
            MyHelper.silent { cancel() }
            MyHelper.silent { endBon(isFiscalBon) }

            if (bon.rows.isNotEmpty()) {
                // A positive defaultOperator overrides the operator sent with the bon. Otherwise
                // bon.opNum must be set, and the operator name is stored at opNum - 1, renamed
                // only when it differs. The password is read at opNum - 1 too.
                val opNum = if (config.defaultOperator > 0) {
                    config.defaultOperator
                } else {
                    // A null opNum or opName throws here, which leads to the cancel-and-rethrow
                    // path below.
                    val opName = getOperatorName(bon.opNum!!.toInt() - 1)
                    if (opName != bon.opName) {
                        setOperatorName(bon.opNum!!.toInt() - 1, bon.opName!!)
                    }
                    bon.opNum!!.toInt()
                }

                if (isFiscalBon) {
                    if (bon.unp != null) {
                        // The UNP is passed only when present. tableNumber defaults to "1", and a
                        // non-null invNum adds the "I" flag.
                        fmpPrinter?.command48Variant0Version0(opNum.toString(), getOperatorPassword(opNum - 1), bon.unp, bon.tableNumber ?: "1", if (bon.invNum == null) "" else "I")
                    } else {
                        fmpPrinter?.command48Variant0Version0(opNum.toString(), getOperatorPassword(opNum - 1), bon.tableNumber
                                ?: "1", if (bon.invNum == null) "" else "I")
                    }
                } else {
                    fmpPrinter?.command38Variant0Version0()// start non-fiscal receipt
                }

                // On unlicensed installs a warning block is printed before any row.
                if (!MyHelper.isLicensed(context)) {
                    printFreeText(Bon.FreeText("-", "SEPARATOR"), isFiscalBon)
                    printFreeText(Bon.FreeText("ВНИМАНИЕ!"), isFiscalBon)
                    printFreeText(Bon.FreeText("Тази бележка е разпечатана"), isFiscalBon)
                    printFreeText(Bon.FreeText("през НЕЛИЦЕНЗИРАН софтуер!"), isFiscalBon)
                    printFreeText(Bon.FreeText("-", "SEPARATOR"), isFiscalBon)
                }

                var i = 0
                // Pairs each PLU with an item discount that follows it. Example: [PluA, Disc type
                // "1", PluB, Disc type "2"] prints A with its discount and skips index 1. B's next
                // row is type "2", so i steps back and B prints plain. The type "2" row is then
                // handled as a subtotal.
                while (i < bon.rows.size) {
                    val row = bon.rows[i]
                    when (row) {
                        is Bon.Plu ->
                            if (bon.rows.size > i + 1 && bon.rows[i + 1] is Bon.Discount) {
                                val discount = bon.rows[++i] as Bon.Discount  // increase position
                                if (discount.discType == "1") {
                                    printPlu(row, discount, isFiscalBon)
                                } else {
                                    i--   // decrease position
                                    printPlu(row, isFiscalBon)
                                }
                            } else {
                                printPlu(row, isFiscalBon)
                            }

                        is Bon.FreeText ->
                            printFreeText(row, isFiscalBon)

                        is Bon.Discount ->
                            printSubtotal(row)
                    }
                    i++
                }

                // Payments are sent only when the bon has rows, and printPayment ignores them for
                // non-fiscal receipts.
                for (payment in bon.payments) {
                    printPayment(payment, isFiscalBon)
                }
                endBon(isFiscalBon)
            }

            // Reports and the receipt copy also run for a bon with no rows, after any receipt is
            // closed.
            if (bon.printZreport) {
                printReport("Z")
            }

            if (bon.printXreport) {
                printReport("X")
            }

            if (bon.copyOfLastReceipt) {
                copyOfLastReceipt()
            }
        } catch (e: Exception) {
            // The open document is cancelled, then the original exception reaches the caller.
            cancel()
            throw e
        }
    }

    private fun printReport(type: String) {
        fmpPrinter?.command69Variant0Version0(type)
    }

    private fun copyOfLastReceipt() {
        fmpPrinter?.command109Variant0Version0()
    }

    private fun mapDiscountType(detelinaDiscountValue: Double): Int {
        return when {
            // Only the sign of the value matters: positive gives 1, negative gives 2, and zero
            // gives 0.
            detelinaDiscountValue > 0 -> 1
            detelinaDiscountValue < 0 -> 2
            else -> 0
        }
    }

    private fun mapPaymentType(detelinaPaymentType: Int): Int {
        return when (detelinaPaymentType) {
            // Maps the incoming payment code to the printer's code. Example: 8 becomes 2, and any
            // unlisted code, 1 included, becomes 0.
            8 -> 2
            2 -> 3
            3 -> 4
            4 -> 5
            else -> 0
        }
    }

}
