/*
 * Connects the printer, prints the bon, then reports its numbers through caller-owned Ref holders.
 */
package com.melmeno.android.http.driver

import com.melmeno.android.http.driver.printer.Printer
import kotlin.jvm.internal.Ref


internal fun printBon(printer: Printer, bon: Bon, bonNumb: Ref.LongRef, invNumb: Ref.LongRef) {
    printer.connect()
    printer.printBon(bon)
    bonNumb.element = printer.lastBonNumber
    if (bon.type == Bon.Type.INV) {
        // A null invNum is reported as 0; other bon types leave invNumb untouched.
        invNumb.element = bon.invNum ?: 0L
    }
}
