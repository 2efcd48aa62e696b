package com.melmeno.android.http.driver.printer

import android.content.Context
import com.melmeno.android.http.driver.Bon
import com.melmeno.android.http.driver.MyHelper
import java.io.InputStream
import java.io.OutputStream

class PosEsc(ctx: Context, config: PrinterConfig) : Printer(ctx, config) {
    var BT_COMM_TYPE_0 = 0
        private set
    val BT_COMM_TYPE_1 = 1
    var btOutputStream: OutputStream? = null
    var btInputStream: InputStream? = null

    override fun connect() {
        super.connect()
        // Streams are taken only when super.connect() left a socket; otherwise they keep their
        // earlier values. super.connect() has connected it already.
        socket?.let {
            if (!it.isConnected) it.connect()
            btInputStream = it.inputStream
            btOutputStream = it.outputStream
        }
    }

    override fun disconnect() {
        super.disconnect()
    }

    override fun printTest() {
        super.printTest()
        btOutputStream?.use {
            MyHelper.write1251(it, "TEST\r\nТЕСТ\r\n1234\r\n")
            it.flush()
        }
        Thread.sleep(2000)
    }

    override fun printBon(bon: Bon) {
        super.printBon(bon)
        // use closes the stream when the block ends, so each later print needs a fresh connect().
        btOutputStream?.use {
            // Rows go out in order, each laid out for config.lineLen and ended by a line break.
            bon.rows.forEach { row ->
                MyHelper.write1251(it, row.getTextForPos(config.lineLen) + "\r\n")
            }
            it.flush()
        }
    }

    override fun getPrinterName(): String {
        super.getPrinterName()
        return config.name
    }

    override fun getPrinterNumber(): Int {
        super.getPrinterNumber()
        return 1
    }
}
