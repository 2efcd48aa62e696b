/*
 * Starts the app with three configured printers, each on its own port, with the web service
 * running. The tests then drive its HTTP endpoints over the network. setUp waits until all three
 * ports listen, and tearDown shuts the host down so the ports are free for the next test. Answers
 * are read as text, as key=value maps, or as status code and headers.
 */
package com.melmeno.android.http.driver

import com.melmeno.android.http.driver.host.AppHost
import com.melmeno.android.http.driver.host.call
import com.melmeno.android.http.driver.host.listening
import com.melmeno.android.http.driver.host.printer
import com.melmeno.android.http.driver.host.printersFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpApiTest {
    private val escPos = 18101
    private val fiscal = 18102
    private val offline = 18103
    private lateinit var host: AppHost

    @Before
    fun setUp() {
        // The third entry has an empty MAC, so the offline test expects its port to answer as an
        // unreachable printer.
        host = AppHost(printersFile(
            printer("Kitchen", AppHost.ESC_POS_MAC, escPos, 2, lineLen = 40),
            printer("Fiscal", AppHost.FISCAL_MAC, fiscal, 0),
            printer("Unpaired", "", offline, 0),
        ), startService = true)
        host.launchMain()
        // Setup polls for up to ten seconds rather than assuming the ports are ready right after
        // launch.
        assertTrue(host.runUntil(10_000) { listening(escPos) && listening(fiscal) && listening(offline) })
    }

    @After
    fun tearDown() = host.shutdown()

    @Test
    fun indexCountsRequestsPerPort() {
        // The counter is kept per port, and the answer shows how many requests that port served
        // before this one. One port gives 0 then 1, and the other starts again at 0.
        assertEquals("Melmeno HTTP Driver 0", host.call(escPos, "/").text)
        assertEquals("Melmeno HTTP Driver 1", host.call(escPos, "/").text)
        assertEquals("Melmeno HTTP Driver 0", host.call(fiscal, "/").text)
        // delay=600 must hold the answer back at least 600 ms, while the counter still advances to
        // 2.
        val start = System.currentTimeMillis()
        assertEquals("Melmeno HTTP Driver 2", host.call(escPos, "/?delay=600").text)
        assertTrue(System.currentTimeMillis() - start >= 600)
    }

    @Test
    fun statusDescribesThePortsPrinter() {
        // The fiscal port reports its device's serial and fiscal memory numbers along with its
        // name and online state.
        val status = host.call(fiscal, "/status").values
        assertEquals("0", status["ErrCode"])
        assertEquals("Fiscal", status["PrnName"])
        assertEquals("1", status["PrnFiscal"])
        assertEquals("ZK334402", status["PrnSerial"])
        assertEquals("44334402", status["PrnMFM"])
        assertEquals("1", status["PrnOnline"])

        val esc = host.call(escPos, "/status").values
        assertEquals(listOf("0", "Kitchen", "0", "1"), listOf(esc["ErrCode"], esc["PrnName"], esc["PrnFiscal"], esc["PrnOnline"]))
    }

    @Test
    fun unreachableFiscalPrinterIsOffline() {
        val status = host.call(offline, "/status").values
        // An unreachable printer is reported through ErrCode 20 and a non-empty message inside a
        // normal answer.
        assertEquals("20", status["ErrCode"])
        assertEquals("0", status["PrnOnline"])
        assertTrue(status["ErrMsg"]!!.isNotEmpty())
    }

    @Test
    fun infoGivesDriverAndPrinterLinesUnlicensed() {
        val info = host.call(escPos, "/info").values
        assertEquals("Melmeno HTTP Driver", info["Title"])
        assertEquals("Kitchen", info["PrnName"])
        assertEquals("40", info["PrnLineLngth"])
        // PrnRegistered 0 is what the driver reports while unlicensed.
        assertEquals("0", info["PrnRegistered"])
        assertEquals("5f3a9c0e2b7d4a61", info["PcName"])
    }

    @Test
    fun failingRequestsAnswer500WithApiErrorAndEveryAnswerCarriesCors() {
        // total is not the field /pay reads, so the amount check fails. The JSON body then carries
        // errCode 1, the message and a stack trace.
        val pay = host.call(fiscal, "/pay", "total=1")
        assertEquals(500, pay.code)
        assertTrue(pay.text, pay.text.startsWith("{\"errCode\":1,\"message\":\"Missing or wrong amount.\",\"stackTrace\":"))
        // A non-numeric timeout fails number parsing, and the parser's own message is passed
        // through in the JSON.
        val print = host.call(escPos, "/print?timeout=abc", "#*1#1#A#")
        assertEquals(500, print.code)
        assertTrue(print.text.contains("\"message\":\"For input string: \\\"abc\\\"\""))
        // The CORS headers appear on failed and successful answers alike.
        for (r in listOf(pay, print, host.call(escPos, "/"))) {
            assertEquals("*", r.headers["Access-Control-Allow-Origin"])
            assertEquals("*", r.headers["Access-Control-Allow-Methods"])
            assertEquals("*", r.headers["Access-Control-Allow-Headers"])
        }
    }

    @Test
    fun stoppingTheServiceClosesEveryPort() {
        // Stopping the service must close all three listeners, polled for up to ten seconds rather
        // than checked once.
        WebService.stop(host.app)
        assertTrue(host.runUntil(10_000) { !listening(escPos) && !listening(fiscal) && !listening(offline) })
    }
}
