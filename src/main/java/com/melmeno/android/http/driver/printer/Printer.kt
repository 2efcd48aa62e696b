/*
 * Base printer that holds the Bluetooth socket, device details and default logging-only print
 * methods, which subclasses override after calling the super version. A factory picks the subclass
 * from config.type. connect() closes any earlier socket, gets a new one for config.btDevMac and
 * connects it through MyHelper.retry(3), while a 10-second watchdog coroutine closes the socket if
 * it is still unconnected by then. Any failure surfaces as PrinterException code 1, and subclasses
 * such as PosEsc read their streams from socket only after super.connect() returns.
 */
package com.melmeno.android.http.driver.printer

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.melmeno.android.http.driver.BluetoothHelper
import com.melmeno.android.http.driver.Bon
import com.melmeno.android.http.driver.MyHelper
import com.melmeno.android.http.driver.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class Printer(val ctx: Context, val config: PrinterConfig) {
    val TAG = "Printer"
    var isInitialized = false
    var errCode: Int = 0
    var name: String = ""
    var fwRev: String = ""
    var serial: String = ""
    var mfm: String = ""
    var eik: String = ""
    var prnCurr = "-1"
    var lastBonNumber = 0L

    var socket: BluetoothSocket? = null

    open fun connect() {
        Log.d(TAG, "Trying to connect...")
        // The previous socket is closed first, with errors suppressed, so a repeated connect does
        // not leave it open.
        MyHelper.silent { socket?.close() }
        try {
            socket = BluetoothHelper.getBluetoothSocket(ctx, config.btDevMac)
            //force close socket if cant connect
            MyHelper.myCoroutineScope(ctx).launch {
                // The watchdog reads the socket field when it fires, so a blocked connect is
                // aborted by the close and ends in the catch block below.
                delay(10000)
                socket?.let {
                    if (!it.isConnected) {
                        MyHelper.silent {
                            it.close()
                        }
                    }
                }
            }
            MyHelper.retry(3) { socket!!.connect() }
        } catch (e: Exception) {
            MyHelper.throwIfInterrupt(e)
            e.printStackTrace()
            // Other failures, including a null socket from the helper failing at socket!!, all
            // become PrinterException code 1 with the localized message.
            val string = ctx.getString(R.string.exNoFiscalFound)
            throw PrinterException(1, string)
        }

    }

    open fun disconnect() {
        Log.d(TAG, "Disconnecting ...")
        MyHelper.silent { socket?.close() }
    }

    open fun printTest() {
        Log.d(TAG, "Printing Test ...")
    }

    open fun printBon(bon: Bon) {
        Log.d(TAG, "Printing Bon ...")
    }

    open fun getPrinterName(): String {
        return "Printer 1"
    }

    open fun getPrinterNumber(): Int {
        return 1
    }

    /**
     * An unknown config.type resolves to EscPos, so it counts as non-fiscal.
     */
    val isFiscal: Boolean get() {
        val printerType = PrinterType.fromInt(config.type)
        return when (printerType) {
            PrinterType.FiscalMirivo -> true
            PrinterType.FiscalMelmeno -> true
            else -> false
        }
    }

    class PrinterException(errCode: Int, msg: String) :
        Exception("Fiscal Printer err:$errCode -> $msg")

    companion object {
        fun getInstance(context: Context, config: PrinterConfig): Printer {
            // An unknown type integer yields a PosEsc, since fromInt falls back to EscPos.
            return when (PrinterType.fromInt(config.type)) {
                PrinterType.FiscalMirivo -> FPBlueCash(context, config)
                PrinterType.FiscalMelmeno -> FPMelmeno(context, config)
                PrinterType.EscPos -> PosEsc(context, config)
                else -> throw Exception("Unsupported printer type!")
            }
        }
    }
}
