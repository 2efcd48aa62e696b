/*
 * Checks the main screen's start/stop button, the saved start flag on launch and on boot, and the
 * uncaught-exception log, each with one printer config on port 18091. start builds the AppHost
 * with the flag given, so each test decides whether the service should start on its own. listening
 * then probes the port to tell whether the server is up.
 */
package com.melmeno.android.http.driver

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.melmeno.android.http.driver.exceptions.MyUncaughtExceptionHandler
import com.melmeno.android.http.driver.host.AppHost
import com.melmeno.android.http.driver.host.listening
import com.melmeno.android.http.driver.host.printer
import com.melmeno.android.http.driver.host.printersFile
import com.melmeno.android.http.driver.host.request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val port = 18091
    private lateinit var host: AppHost

    /**
     * Passing null would leave the saved flag as it was; the tests pass false or true.
     */
    private fun start(flag: Boolean?) {
        host = AppHost(printersFile(printer("P", AppHost.ESC_POS_MAC, port, 2)), flag)
    }

    @After
    fun tearDown() = host.shutdown()

    @Test
    fun mainScreenShowsTheIpLabelAndItsButtons() {
        start(false)
        val main = host.launchMain()
        assertTrue(main.findViewById<TextView>(R.id.tvDeviceIp).text.startsWith("Външно IP: "))
        assertEquals("Стартирай услугата", main.findViewById<Button>(R.id.btnStartStop).text)
        for (id in listOf(R.id.btnPrinters, R.id.btnPosPay, R.id.btnLicense, R.id.btnCheckForUpdate)) {
            assertTrue(main.findViewById<Button>(id).text.isNotEmpty())
        }
    }

    @Test
    fun startStopButtonStartsAndStopsTheServiceAndSavesTheFlag() {
        start(false)
        val button = host.launchMain().findViewById<Button>(R.id.btnStartStop)
        // There is no condition, so this pumps for the full second; it gives a wrongly started
        // service time to come up before the port is probed.
        host.runUntil(1000)
        assertFalse(listening(port))

        // Each press must both change the listening state and save the flag that later launches
        // and boots read.
        button.performClick()
        assertTrue(host.runUntil(10_000) { listening(port) })
        assertTrue(AppSettings.shouldStartService(host.app))
        assertEquals("Спри услугата", button.text)
        // The root path answers with a text that starts with the driver's name.
        assertTrue(request(port, "/").text.startsWith("Melmeno HTTP Driver "))

        button.performClick()
        assertTrue(host.runUntil(10_000) { !listening(port) })
        assertFalse(AppSettings.shouldStartService(host.app))
        assertEquals("Стартирай услугата", button.text)
    }

    @Test
    fun savedFlagStartsTheServiceOnLaunch() {
        start(true)
        host.launchMain()
        assertTrue(host.runUntil(10_000) { listening(port) })
    }

    @Test
    fun bootStartsTheServiceOnlyWithTheFlagSaved() {
        start(false)
        OnPowerOnBroadcastReceiver().onReceive(host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With the flag false, no service may be created within 1.5 seconds; the host records
        // every service it creates in services.
        assertFalse(host.runUntil(1500) { host.services.isNotEmpty() })

        AppSettings.saveShouldStartService(host.app, true)
        OnPowerOnBroadcastReceiver().onReceive(host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(host.runUntil(10_000) { listening(port) })
    }

    @Test
    fun uncaughtExceptionIsLoggedToExceptionsTxt() {
        start(false)
        host.launchMain()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is MyUncaughtExceptionHandler)
        // The exception ends the thread and the default handler runs on it; join waits until that
        // thread is done before the log is read.
        Thread { throw IllegalStateException("boom in the app") }.apply { start(); join() }
        val log = File(host.app.getExternalFilesDir(null), "Log/Exceptions.txt").readText()
        assertTrue(log.contains("java.lang.IllegalStateException: boom in the app"))
    }
}
