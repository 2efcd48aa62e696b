/*
 * Checks the fiscal printer driver's frame format by calling its private frame builder and answer
 * reader through reflection on one driver instance. Requests are compared byte for byte. Answers
 * come from a local helper, so each test controls the data and the six status bytes the reader
 * sees. Status errors arrive as exceptions, and the tests compare their messages.
 */
package com.melmeno.android.http.driver

import com.melmeno.android.http.driver.printer.FPMelmeno
import com.melmeno.android.http.driver.printer.PrinterConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.InvocationTargetException

/** FPMelmeno's frames: the request it builds and the answers it reads. */
@RunWith(RobolectricTestRunner::class)
class FiscalProtocolTest {
    private val printer = FPMelmeno(RuntimeEnvironment.getApplication(), PrinterConfig())

    /**
     * Reflection is needed because the builder is private. An error inside it arrives wrapped in
     * InvocationTargetException, which the size check in the request test unwraps itself.
     */
    private fun build(cmd: Int, seq: Int, data: ByteArray?): ByteArray {
        val m = FPMelmeno::class.java.getDeclaredMethod("buildPacket", Byte::class.java, Byte::class.java, ByteArray::class.java)
        m.isAccessible = true
        return m.invoke(printer, cmd.toByte(), seq.toByte(), data) as ByteArray
    }

    /**
     * Unwraps InvocationTargetException so that a status error reaches the caller with the
     * driver's own message, which the status test reads through runCatching.
     */
    private fun read(frame: ByteArray): ByteArray? {
        val m = FPMelmeno::class.java.getDeclaredMethod("getResponseData", ByteArray::class.java)
        m.isAccessible = true
        try {
            return m.invoke(printer, frame) as ByteArray?
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /** An answer frame: data, separator 04, six status bytes, 05, checksum, 03. */
    private fun answer(data: String, status: IntArray = IntArray(6) { 0x80 }): ByteArray {
        val d = data.toByteArray(charset("windows-1251"))
        // The length byte counts 11 fixed bytes plus the data, offset by 32. The fixed bytes are
        // itself, the sequence, the command, the separator, the six status bytes and 05. For
        // "1234" it is 32+11+4 = 47.
        val f = byteArrayOf(0x01, (32 + 11 + d.size).toByte(), 0x21, 0x4A) + d + 0x04 +
            ByteArray(6) { status[it].toByte() } + 0x05
        // The sum covers every byte after the leading 01, up to and including 05.
        val sum = f.drop(1).sumOf { it.toInt() and 0xFF }
        // Each checksum digit is one nibble of the sum, most significant first, added to '0'.
        // Nibbles above 9 therefore give ':' to '?' rather than hex letters.
        return f + ByteArray(4) { ('0'.code + (sum shr (12 - 4 * it) and 0xF)).toByte() } + 0x03
    }

    @Test
    fun requestFrameCarriesLengthSequenceCommandAndChecksum() {
        // The bare request follows the same layout. Its length 0x24 is 32+4, and the digits
        // 0,0,7,0 are the nibbles of 0x24+0x21+0x26+0x05 = 0x70.
        assertArrayEquals(byteArrayOf(0x01, 0x24, 0x21, 0x26, 0x05, 0x30, 0x30, 0x37, 0x30, 0x03), build(0x26, 0x21, null))
        val frame = build(0x2A, 0x22, "АБ".toByteArray(charset("windows-1251")))
        assertEquals(32 + 4 + 2, frame[1].toInt())
        // Index 4 is the first data byte, the windows-1251 code of the first letter.
        assertEquals(0xC0.toByte(), frame[4])
        assertArrayEquals(MyJava.getMelmenoPacket(0x2A, 0x22, "АБ".toByteArray(charset("windows-1251"))), frame)
        // 219 data bytes is one over the limit, and the exception comes wrapped because build does
        // not unwrap.
        val e = runCatching { build(0x2A, 0x22, ByteArray(219)) }.exceptionOrNull()
        assertEquals("Length of the packet exceeds the 218 limits!", (e as InvocationTargetException).targetException.message)
    }

    @Test
    fun answerDataSitsBetweenCommandAndSeparator() {
        assertEquals("1234", String(read(answer("1234"))!!))
        // Empty data yields null rather than an empty array, and so does a one-byte frame.
        assertNull(read(answer("")))
        assertNull(read(byteArrayOf(0x15)))
    }

    @Test
    fun statusBitsBecomeTheirMessages() {
        for ((byteAndBit, message) in listOf(
            (0 to 0) to "Получените данни имат синктактична грешка.",
            (0 to 1) to "Кодът на получената команда е невалиден.",
            (1 to 1) to "Изпълнението на командата не е позволено в текущия фискален режим.",
            (2 to 0) to "Свършила е хартията.",
            (4 to 4) to "Фискалната памет е пълна.",
            (5 to 2) to "Последният запис във фискалната памет не е успешен.",
        )) {
            val status = IntArray(6) { 0x80 }
            // The pairs index bytes from zero, and the chosen bit is added on top of the 0x80 that
            // every status byte keeps.
            status[byteAndBit.first] = status[byteAndBit.first] or (1 shl byteAndBit.second)
            assertEquals(message, runCatching { read(answer("1", status)) }.exceptionOrNull()?.message)
        }
        // status byte 2 bit 3 and byte 4 are not errors
        assertEquals("1", String(read(answer("1", intArrayOf(0x80, 0x88, 0x80, 0xFF, 0x80, 0x80)))!!))
    }
}
