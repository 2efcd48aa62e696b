/*
 * Runs payments through the HTTP /pay and /voidPayment endpoints and through the main activity's
 * pinpad screen, with one fiscal printer port whose line length is 31. HTTP tests post key=value
 * bodies and read key=value answers. Screen tests click views and wait on the newest dialog while
 * the host is pumped. run() drives one SDK transaction from the main screen for a given operation
 * type and returns the texts of the dialog it ends with.
 */
package com.melmeno.android.http.driver

import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.widget.Button
import com.caltaTia.pinpad.PinpadActivity
import com.caltaTia.pinpad.TransactionResultReceiver
import com.caltaTia.pinpad.TransactionResultReceiver.OperationType
import com.melmeno.android.http.driver.dialogs.PayTerminalDialog
import com.melmeno.android.http.driver.host.AppHost
import com.melmeno.android.http.driver.host.call
import com.melmeno.android.http.driver.host.findButton
import com.melmeno.android.http.driver.host.listening
import com.melmeno.android.http.driver.host.printer
import com.melmeno.android.http.driver.host.printersFile
import com.melmeno.android.http.driver.host.request
import com.melmeno.android.http.driver.host.texts
import com.mirivo.datecspaysdk.app.CaltaTiaTransaction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** /pay, /voidPayment and the pinpad screen, against the pinpad stand-in. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    private val port = 18121
    private lateinit var host: AppHost
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // lineLen 31 is the width that the /pay receipt lines are expected to have.
        host = AppHost(printersFile(printer("Fiscal", AppHost.FISCAL_MAC, port, 0, lineLen = 31)), startService = true)
        main = host.launchMain()
        assertTrue(host.runUntil(10_000) { listening(port) })
    }

    @After
    fun tearDown() = host.shutdown()

    private fun pay(amount: String) = host.call(port, "/pay", "amount=$amount").values

    private fun void(amount: String, ref: String, auth: String) =
        host.call(port, "/voidPayment", "amount=$amount\r\nrefNumber=$ref\r\nauthNumber=$auth").values

    @Test
    fun payAnswersTheCodesAndTheReceipt() {
        val r = host.call(port, "/pay", "amount=12.34").text
        // Lines are split on CRLF and then at the first '='. A receipt line without '=' becomes a
        // key with an empty value.
        val v = r.split("\r\n").associate { it.substringBefore('=') to it.substringAfter('=', "") }
        assertEquals("0", v["ErrCode"])
        assertTrue(v["TransactionReferenceNumber"]!!.matches(Regex("\\d{12}")))
        assertTrue(v["TransactionAuthorizationCode"]!!.matches(Regex("\\d{6}")))
        // The receipt comes inside the answer, formatted at the printer's 31-character width.
        assertTrue(r.split("\n").any { it.length == 31 && it.matches(Regex("СУМА +12.34 EUR")) })
        assertTrue(r.contains("ОДОБРЕНА"))
        // The payment screen must close by itself before the next payment starts.
        assertTrue(host.runUntil(5000) { host.activities.none { it.get() is PayActivity } })

        // the next payment's screen binds the same running service; the test card can't pay this one
        val declined = pay("5000.00")
        // A declined payment answers ErrCode 1, the receiver's error code in ErrMsg, and an empty
        // reference.
        assertEquals("1", declined["ErrCode"])
        assertEquals("TransactionResultReceiver transaction_error_code=1", declined["ErrMsg"])
        assertEquals("", declined["TransactionReferenceNumber"])
        assertTrue(host.runUntil(5000) { host.activities.none { it.get() is PayActivity } })
    }

    @Test
    fun payAnswersAnErrorWhenItsScreenDoesNotOpenInTime() {
        // the host is not pumped, so nothing taps the notification
        val r = request(port, "/pay?timeout=1", "amount=1.00").values
        assertEquals(listOf("1", "Timed out waiting for 1000 ms"), listOf(r["ErrCode"], r["ErrMsg"]))
    }

    @Test
    fun voidsEachGetTheirOwnAnswer() {
        val paid = pay("7.50")
        val ref = paid["TransactionReferenceNumber"]!!
        val auth = paid["TransactionAuthorizationCode"]!!
        // An unknown reference fails with ErrCode 1 and an empty message.
        val unknown = void("7.50", "999999999999", "000000")
        assertEquals("1", unknown["ErrCode"])
        assertEquals("", unknown["ErrMsg"])
        // The amount must match the payment as well, so 7.49 against 7.50 is refused.
        assertEquals("1", void("7.49", ref, auth)["ErrCode"])
        assertEquals(listOf("0", ""), void("7.50", ref, auth).let { listOf(it["ErrCode"], it["ErrMsg"]) })
        // A payment can be voided once, so a second void of the same payment fails.
        assertEquals("1", void("7.50", ref, auth)["ErrCode"])
    }

    @Test
    fun pinpadScreenPaysAndItsDialogShowsTheReceipt() {
        main.findViewById<Button>(R.id.btnPosPay).performClick()
        val pinpadScreen = ShadowDialog.getLatestDialog()
        // btnTest starts a 0.01 transaction from the pinpad screen. The wait ends when a newer
        // dialog becomes the latest.
        pinpadScreen.findViewById<Button>(R.id.btnTest).performClick()
        assertTrue(host.runUntil(5000) { ShadowDialog.getLatestDialog() !== pinpadScreen })
        val transaction = ShadowDialog.getLatestDialog()
        val shown = texts(transaction)
        assertTrue(shown.contains("Транзакцията завърши"))
        assertTrue(shown.any { it.contains(Regex("СУМА +0.01 EUR")) })
        // OK closes only the transaction dialog, and the pinpad screen stays open until btnClose.
        findButton(transaction.window!!.decorView, "OK")!!.performClick()
        assertFalse(transaction.isShowing)
        pinpadScreen.findViewById<Button>(R.id.btnClose).performClick()
        assertFalse(pinpadScreen.isShowing)

        // a new main screen gets its own pinpad screen
        val controller = host.activities.single { it.get() === main }
        controller.recreate()
        controller.get().findViewById<Button>(R.id.btnPosPay).performClick()
        // The new dialog's base context is the recreated activity, so the pinpad screen is not
        // carried over from the destroyed one.
        assertSame(controller.get(), (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
    }

    @Test
    fun payWithActivityOpensThePinpadActivityForOneCent() {
        main.findViewById<Button>(R.id.btnPosPay).performClick()
        // Called while the pinpad screen is open, it runs the one-cent payment by starting
        // PinpadActivity, which the last assertion looks for.
        PayTerminalDialog.testPayWithActivity()
        assertTrue(host.runUntil(5000) { ShadowDialog.getLatestDialog()?.let { d -> texts(d).any { it.contains(Regex("СУМА +0.01 EUR")) } } == true })
        assertTrue(host.activities.any { it.get() is PinpadActivity })
    }

    /** Runs one SDK transaction from the main screen and gives the text its dialog ends with. */
    private fun run(type: Int, operation: OperationType, detailed: Boolean = false, amount: Double? = null): List<String> {
        val builder = CaltaTiaTransaction.Builder(type).setTags(TransactionResultReceiver.requestedTags())
        amount?.let { builder.setAmount(it) }
        val receiver = TransactionResultReceiver(main, operation, Handler(Looper.getMainLooper()))
        receiver.setDetailedReport(detailed)
        // The dialog shown before the start is remembered, so the wait ends only on a newer dialog
        // that reports completion.
        val before = ShadowDialog.getLatestDialog()
        builder.build().startService(main, receiver)
        assertTrue(host.runUntil(5000) { ShadowDialog.getLatestDialog() !== before && texts(ShadowDialog.getLatestDialog()).contains("Транзакцията завърши") })
        return texts(ShadowDialog.getLatestDialog())
    }

    @Test
    fun everyOperationTypeShowsItsText() {
        assertTrue(run(1, OperationType.receipt, amount = 3.00).any { it.contains(Regex("СУМА +3.00 EUR")) })
        // An operation without a receipt ends on a dialog showing OK.
        assertTrue(run(0x0E, OperationType.no_receipt).contains("OK"))
        assertTrue(run(0xC3, OperationType.opr_dev_info).any { it.contains("Device: PINPAD-STANDIN\nSerial: PP00000001") })
        assertTrue(run(0xC6, OperationType.opr_dev_menu_info).any { it.contains("MERCHANT ID OF THE PINPAD :\nM00000000000001") })
        assertTrue(run(0x1F, OperationType.get_keys).any { it.startsWith("KEK: PP00000001") })
        val plain = run(0xC0, OperationType.opr_reports).first { it.contains("СУМИ ПО ТРАНЗАКЦИИ") }
        assertTrue(plain.contains("ТЕСТОВ ТЪРГОВЕЦ") && plain.contains("СУМИ ПО КАРТИ") && plain.contains("VISA"))
        assertFalse(plain.contains("ПОДРОБЕН ОТЧЕТ"))
        val detailed = run(0xC0, OperationType.opr_reports, detailed = true).first { it.contains("СУМИ ПО ТРАНЗАКЦИИ") }
        // The detailed report adds its heading and a totals block, and must not contain "AC ".
        assertTrue(detailed.contains("ПОДРОБЕН ОТЧЕТ") && detailed.contains("AC ") .not() && detailed.contains("ОБЩО"))
    }
}
