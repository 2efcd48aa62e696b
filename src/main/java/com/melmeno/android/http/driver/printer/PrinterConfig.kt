package com.melmeno.android.http.driver.printer

/**
 * config for settings one printer
 */
class PrinterConfig(
    var name: String = "",
    var btDevName: String = "",
    var btDevMac: String = "",
    var port: Int = 8080,
    var lineLen: Int = 30,
    var type: Int = PrinterType.EscPos.value,
    var defaultOperator: Int = 1,
) {
}
