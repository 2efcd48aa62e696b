/*
 * Maps the stored integer printer type to a kind with its display text; fromInt resolves unknown
 * integers to EscPos.
 */
package com.melmeno.android.http.driver.printer

enum class PrinterType(val value: Int, val text: String) {
    FiscalMelmeno(0, "Фискален Елтрейд"),
    FiscalMirivo(1, "Фискален Датекс"),
    EscPos(2, "ESC/POS")
    ;

    companion object {
        fun fromInt(value: Int): PrinterType = values().firstOrNull { it.value == value } ?: EscPos
        fun getNames(): List<String> = values().map { it.text }
    }
}
