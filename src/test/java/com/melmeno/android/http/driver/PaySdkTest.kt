/*
 * Exercises the payment SDK classes directly, without HTTP. It covers the BER-TLV reader, the
 * transaction builder's checks, the fixed-layout pinpad records, the receipt formatter, and the
 * result receiver that builds reports and the chip application chooser. TLV test data comes from a
 * local encoder, and record() gives one complete transaction record whose type, amount and scheme
 * vary per call. Receiver tests feed records and a final result through send(), then read the text
 * of the newest dialog.
 */
package com.melmeno.android.http.driver

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.caltaTia.pinpad.CaltaTiaReceipt
import com.caltaTia.pinpad.TransactionResultReceiver
import com.melmeno.android.http.driver.host.texts
import com.mirivo.datecspaysdk.PinpadInfo
import com.mirivo.datecspaysdk.PinpadMenuInfo
import com.mirivo.datecspaysdk.app.CaltaTiaTransaction
import com.mirivo.datecspaysdk.tlv.BerTlv
import com.mirivo.datecspaysdk.tlv.Tag
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** The pay SDK's rules: BER-TLV, the transaction checks, the pinpad records, receipt and report text. */
@RunWith(RobolectricTestRunner::class)
class PaySdkTest {

    /**
     * Writes tag, length and value in BER order. Lengths of 0x80 or more get the 0x81 prefix
     * followed by one length byte, so values up to 255 bytes fit.
     */
    private fun tlv(vararg items: Pair<Int, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((tag, value) in items) {
            out.write(Tag(tag).bytes)
            if (value.size >= 0x80) out.write(0x81)
            out.write(value.size)
            out.write(value)
        }
        return out.toByteArray()
    }

    /**
     * Big-endian, as ByteBuffer writes by default, which matches how the reader turns value bytes
     * into valueInt.
     */
    private fun int4(v: Int) = ByteBuffer.allocate(4).putInt(v).array()

    @Test
    fun berTlvReadsMultiByteTagsAndLongLengths() {
        assertArrayEquals(byteArrayOf(0x84.toByte()), Tag(0x84).bytes)
        // A multi-byte tag keeps all its bytes, so 0xDF8003 becomes three bytes.
        assertArrayEquals(byteArrayOf(0xDF.toByte(), 0x80.toByte(), 0x03), Tag(0xDF8003).bytes)
        val long = ByteArray(0x90) { 0x41 }
        val bb = ByteBuffer.wrap(tlv(0x9F1A to byteArrayOf(0x01, 0x00), 0xDF8003 to "пин".toByteArray(charset("Cp1251")),
            0x5F20 to long, 0x81 to int4(1234)))
        // All four elements share one buffer. Each create call consumes exactly one element and
        // leaves the position at the next.
        val t1 = BerTlv.create(bb)
        assertEquals(0x9F1A, t1.tag.toIntValue())
        // The value bytes 01 00 read big-endian give 256.
        assertEquals(256, t1.valueInt)
        assertEquals("0100", t1.valueHexString)
        val t2 = BerTlv.create(bb)
        assertEquals(0xDF8003, t2.tag.toIntValue())
        assertEquals("пин", t2.getValueString("Cp1251"))
        // The 0x90-byte value was written in the 0x81 long form and must come back whole.
        assertEquals(0x90, BerTlv.create(bb).value.size)
        assertEquals(1234, BerTlv.create(bb).valueInt)
        assertTrue(!bb.hasRemaining())
        // A length byte of 0x80 after the tag, with no value behind it, is refused.
        assertThrows(IllegalArgumentException::class.java) { BerTlv.create(ByteBuffer.wrap(byteArrayOf(0x81.toByte(), 0x80.toByte()))) }
    }

    @Test
    fun builderChecksEachTransactionTypesFields() {
        // Each case leaves out one field that its transaction type requires and expects the
        // builder's message.
        fun fails(message: String, b: CaltaTiaTransaction.Builder) =
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { b.build() }.message)
        fails("Invalid amount", CaltaTiaTransaction.Builder(1).setAmount(0.0))
        fails("Invalid cashback amount", CaltaTiaTransaction.Builder(2).setAmount(1.0))
        fails("Invalid service", CaltaTiaTransaction.Builder(3).setAmount(1.0))
        fails("Reference number is mandatory", CaltaTiaTransaction.Builder(7).setAmount(1.0).setAuthorizationCode("1"))
        fails("Authorization identifier is mandatory", CaltaTiaTransaction.Builder(9).setAmount(1.0).setReferenceNumber("1"))
        fails("Transaction date is mandatory", CaltaTiaTransaction.Builder(0xC1))
        fails("Invalid transaction type", CaltaTiaTransaction.Builder(0x55))
        val t = CaltaTiaTransaction.Builder(7).setAmount(12.345).setReferenceNumber("R").setAuthorizationCode("A").build()
        // Amounts are kept in cents and rounded, so 12.345 becomes 1235 and prints as 12.35.
        assertEquals(1235, t.amount)
        assertEquals("12.35", t.amountString)
        // A large amount keeps both decimals in amountString.
        assertEquals("200000.01", CaltaTiaTransaction.Builder(1).setAmount(200000.01).build().amountString)
        // This type builds with no amount set.
        assertEquals(0xC0, CaltaTiaTransaction.Builder(0xC0).build().transactionType)
    }

    @Test
    fun pinpadInfoAndMenuInfoReadTheirFixedLayouts() {
        // Spaces pad the 54-byte record. The fields are read from fixed offsets and come back
        // without the padding.
        val info = ByteArray(54) { 0x20 }
        "PX-100".toByteArray().copyInto(info, 0)
        "SN12345".toByteArray().copyInto(info, 20)
        // The four version bytes at offset 30 are shown as numbers joined by dots.
        byteArrayOf(1, 2, 3, 4).copyInto(info, 30)
        "T0000001".toByteArray().copyInto(info, 34)
        // Byte 53 holds the menu type.
        info[53] = 2
        val p = PinpadInfo(info)
        assertEquals(listOf("PX-100", "SN12345", "1.2.3.4", "T0000001", "2"),
            listOf(p.model, p.serialNumber, p.version, p.terminalID, p.menuType.toString()))
        // A record cut to 42 bytes has no menu type byte, and the reader answers -1 instead of
        // failing.
        assertEquals(-1, PinpadInfo(info.copyOf(42)).menuType)

        val menu = ByteArray(123) { 0x20 }
        "SN1".toByteArray().copyInto(menu, 0)
        "10.0.0.1".toByteArray().copyInto(menu, 64)
        // The port is two big-endian bytes: 0x1F90 = 7936+144 = 8080.
        byteArrayOf(0x1F, 0x90.toByte()).copyInto(menu, 80)
        // The two bytes at 118 are shown as four hex digits, so 00 03 gives "0003".
        byteArrayOf(0x00, 0x03).copyInto(menu, 118)
        menu[122] = '2'.code.toByte()
        val m = PinpadMenuInfo(menu)
        assertEquals(listOf("SN1", "10.0.0.1", "8080", "0003"), listOf(m.pinpad_serial_number, m.auth_ip, m.auth_port, m.auth_nii_host))
        assertEquals(PinpadMenuInfo.SYSTEM_KEYS_STATE.KEK_AND_MAC_OK, m.system_key_state)
        // A key-state character outside the known ones falls back to NO_KEYS.
        menu[122] = 'x'.code.toByte()
        assertEquals(PinpadMenuInfo.SYSTEM_KEYS_STATE.NO_KEYS, PinpadMenuInfo(menu).system_key_state)
    }

    /**
     * Builds one transaction record in the form the receiver and the receipt builder take. The
     * amount under tag 0x81 is in cents, and type and scheme are single bytes.
     */
    private fun record(type: Int, amount: Int, scheme: Int, other: Int = 0) = tlv(
        0xDF31 to "ТЪРГОВЕЦ".toByteArray(charset("Cp1251")), 0x9F1C to "T1".toByteArray(),
        0x9A to byteArrayOf(0x26, 0x12, 0x16), 0x9F21 to byteArrayOf(0x10, 0x20, 0x30),
        0xDF10 to byteArrayOf(type.toByte()), 0x81 to int4(amount), 0x9F04 to int4(other),
        0xDF27 to "EUR".toByteArray(), 0xDF00 to byteArrayOf(scheme.toByte()), 0xDF05 to byteArrayOf(0),
        0xDF12 to byteArrayOf(0), 0xDF01 to "000000000042".toByteArray(), 0xDF02 to "123456".toByteArray())

    @Test
    fun receiptShowsTheRecordAtTheGivenWidth() {
        // The width argument sets the line length. Centred and right-aligned fields are padded
        // with spaces to exactly 24 characters, and 1234 cents prints as 12.34.
        val text = CaltaTiaReceipt(Robolectric.buildActivity(MainActivity::class.java).get(), 24).buildCaltaTiaReceipt(record(1, 1234, 0))
        val lines = text.split("\n")
        assertTrue(lines.containsAll(listOf("        ТЪРГОВЕЦ        ", "16/12/2026      10:20:30", "СУМА           12.34 EUR",
            "RRN:        000000000042", "AC:               123456", "        ОДОБРЕНА        ")))
        // Apart from blank lines, every line must fill the width exactly.
        assertTrue(lines.filter { it.isNotEmpty() }.all { it.length == 24 })
    }

    @Test
    fun reportTotalsCountEachTypeAndScheme() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val receiver = TransactionResultReceiver(main, TransactionResultReceiver.OperationType.opr_reports, Handler(Looper.getMainLooper()))
        // The three scheme-0 records of types 1, 1 and 7 give 100+20+20 = 140.00, with a balance
        // of 120.00-20.00 = 100.00, so type 7 counts against it. The two type-4 records with
        // schemes 3 and 4 give 5.00+3.00 = 8.00 in one block. The type-5 record's 9.00 appears in
        // none of the checked totals.
        for (r in listOf(record(1, 10000, 0), record(1, 2000, 0), record(7, 2000, 0), record(4, 500, 3), record(4, 300, 4), record(5, 900, 0))) {
            // Code 3 hands the receiver one record under transaction_data.
            receiver.send(3, Bundle().apply { putByteArray("transaction_data", r) })
        }
        // Code 1 with transaction_result ends the run, and only then does the report dialog
        // appear.
        receiver.send(1, Bundle().apply { putInt("transaction_result", 0) })
        val report = texts(ShadowDialog.getLatestDialog()).first { it.contains("СУМИ ПО ТРАНЗАКЦИИ") }.split("\n")
        assertTrue(report.contains("                  ТЕРМИНАЛ: T1"))
        assertTrue(report.containsAll(listOf(
            "ПОКУПКА    002      120.00 EUR", "ОТМЯНА НА ПОКУПКА  001 20.00 EUR", "ТЕГЛЕНЕ В БРОЙ  002   8.00 EUR",
            "VISA       003      140.00 EUR", "САЛДО      003      100.00 EUR", "AMEX       002        8.00 EUR",
            "САЛДО               108.00 EUR")))
        // AMEX with PIN is counted under AMEX, which has one block
        assertEquals(1, report.count { it.startsWith("AMEX") })
    }

    @Test
    fun chipApplicationChooserHasOneButtonPerLabel() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val receiver = TransactionResultReceiver(main, Handler(Looper.getMainLooper()))
        // Code 4 with SELECT_CHIP_APP asks for a choice, and the data pairs each DFC101 label with
        // a 9F06 value.
        receiver.send(4, Bundle().apply {
            putString("emv2_ui_message_id", "SELECT_CHIP_APP")
            putByteArray("transaction_data", tlv(0xDFC101 to "VISA".toByteArray(), 0x9F06 to byteArrayOf(1),
                0xDFC101 to "MAESTRO".toByteArray(), 0x9F06 to byteArrayOf(2)))
        })
        val chooser = texts(ShadowDialog.getLatestDialog())
        // The chooser shows one button per label, in the order the labels came.
        assertEquals(listOf("VISA", "MAESTRO"), chooser.filter { it == "VISA" || it == "MAESTRO" })
    }
}
