/*
 * Runs the app so it can be watched by hand. It builds an AppHost from system properties and
 * launches MainActivity. It then prints the main screen's texts, the configured printers and the
 * bonded devices, and pumps for the set number of seconds before shutting down. A missing or empty
 * property becomes null, so the host leaves the app's existing files and settings alone.
 */
package com.melmeno.android.http.driver.host

import android.widget.Button
import android.widget.TextView
import com.melmeno.android.http.driver.MyFiles
import com.melmeno.android.http.driver.R
import com.melmeno.android.http.driver.printer.PrinterType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start (README): launches MainActivity under Robolectric and keeps Android's part going
 * for start.seconds. Settings: start.printers (a printers.json), start.service (the saved "start
 * service" flag), start.updateUrl (the update server's folder).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // Defaults to 60 seconds; a non-numeric value throws.
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val host = AppHost(
            printersFile = System.getProperty("start.printers").orEmpty().ifEmpty { null }?.let { File(it) },
            startService = System.getProperty("start.service").orEmpty().ifEmpty { null }?.toBoolean(),
            updateUrl = System.getProperty("start.updateUrl").orEmpty().ifEmpty { null },
        )
        val main = host.launchMain()
        host.pump()
        println("=== Main screen")
        println(main.findViewById<TextView>(R.id.tvDeviceIp).text)
        for (id in listOf(R.id.btnStartStop, R.id.btnPrinters, R.id.btnPosPay, R.id.btnLicense, R.id.btnCheckForUpdate)) {
            println("[ ${main.findViewById<Button>(id).text} ]")
        }
        for (config in MyFiles(host.app).getPrinterConfigs()) {
            // The stored type number is turned into its display text through PrinterType.fromInt.
            println("Printer '${config.name}' (${PrinterType.fromInt(config.type).text}, ${config.btDevMac}): http://127.0.0.1:${config.port}/")
        }
        println("Bonded stand-in printers: " + AppHost.printers.values.joinToString { "${it.name} ${it.mac}" })
        println("Running for $seconds s ...")
        // There is no condition, so this always runs for the full time.
        host.runUntil(seconds * 1000)
        host.shutdown()
        println("=== Stopped")
    }
}
