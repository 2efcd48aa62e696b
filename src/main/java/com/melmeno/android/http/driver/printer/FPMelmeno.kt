/*
 * Drives a fiscal printer over the socket from Printer. It turns Bon objects into numbered command
 * packets and reads back framed replies. Every command goes through sendCommand, which encodes
 * text as windows-1251 and hands it to sendPacket. sendPacket frames it with buildPacket, writes
 * it, waits for a matching reply over up to five tries, and calls getResponseData to turn status
 * bits into exceptions before returning the data bytes. connect must run before any command.
 * printBon clears a leftover receipt, opens one by bon type, prints rows, payments and the ending,
 * then may request copies or reports.
 */
package com.melmeno.android.http.driver.printer

import android.content.Context
import android.util.Log
import com.melmeno.android.http.driver.Bon
import com.melmeno.android.http.driver.Bon.Discount
import com.melmeno.android.http.driver.Bon.FreeText
import com.melmeno.android.http.driver.Bon.Plu
import com.melmeno.android.http.driver.MyHelper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Locale

class FPMelmeno(ctx: Context, config: PrinterConfig) : Printer(ctx, config) {

    @Throws(PrinterException::class)
    override fun connect() {
        // super.connect() must come before updateDeviceInfo. Every command reads the socket
        // streams, and sendPacket throws PrinterException 21 or 22 while they are missing.
        super.connect()
        updateDeviceInfo()
    }

    @Throws(IOException::class)
    override fun disconnect() {
        // The leftover-receipt check sends commands, so it runs before super.disconnect, while the
        // socket still exists.
        MyHelper.silent {
            checkStatusAndCloseBon()
        }
        super.disconnect()
    }

    @Throws(IOException::class)
    private fun sendCommand(cmd: Int): ByteArray? {
        // Null data builds a packet with no data bytes (len 0).
        return sendPacket(cmd.toByte(), null)
    }

    @Throws(IOException::class)
    private fun sendCommand(cmd: Int, data: String): ByteArray? {
        // Cp1251 and Windows-1251 name the same Java charset, so requests and decoded replies use
        // one encoding for Cyrillic text.
        return sendPacket(cmd.toByte(), data.toByteArray(Charset.forName("Cp1251")))
    }

    @Throws(IOException::class)
    private fun sendCommandToString(cmd: Int, data: String): String {
        // A null reply, which getResponseData returns for replies with no data, becomes an empty
        // string here rather than an exception.
        val result = sendCommand(cmd, data) ?: ByteArray(0)
        return String(result, Charset.forName("Windows-1251"))
    }

    /**
     * Sequence number written into byte 2 of each packet. sendPacket advances it before every
     * send, cycling through 0x21..0x80 and then 0x20.
     */
    var cmdSeq: UByte = 0x20u

    @Throws(IOException::class)
    private fun sendPacket(cmd: Byte, dataOri: ByteArray?): ByteArray? {
        // the wrap-around check uses the sequence number before the increment
        val prevSeq = cmdSeq
        cmdSeq++
        if (prevSeq > 0x7Fu) cmdSeq = 0x20u
        // The packet, including its sequence byte, is resent unchanged on each try, so the byte-2
        // check below matches replies to any of the tries.
        val buffer = buildPacket(cmd, cmdSeq.toByte(), dataOri)
        // At most five sends, each with its own 2-second read window, so a silent device fails
        // after about ten seconds with PrinterException 2.
        var tries = 5
        val received = ByteArrayOutputStream()
        val outputStream = socket?.getOutputStream() ?: throw PrinterException(21, "outputStream is null")
        val inputStream = socket?.getInputStream() ?: throw PrinterException(22, "inputStream is null")
        do {
            MyHelper.throwIfInterrupted()
            outputStream.write(buffer)
            outputStream.flush()

            // Read the response
            val nanos = System.nanoTime()
            // 2_000_000_000 ns is two seconds from the write. Polling sleeps 200 ms whenever no
            // byte is available, so arriving bytes are noticed within about 200 ms.
            while (System.nanoTime() - nanos < 2_000_000_000) {
                MyHelper.throwIfInterrupted()
                if (inputStream.available() <= 0) {
                    Thread.sleep(200)
                    continue
                }
                val b = inputStream.read()
                // read() gives -1 at end of stream; that value is skipped and the window keeps
                // running.
                if (b == -1) {
                    continue
                }
                // Until a packet has started, only 0x01 (the packet start that buildPacket and
                // getResponseData use) or 0x15 (NAK) is accepted; any other leading byte is
                // dropped.
                if (received.size() == 0) {
                    when (b) {
                        0x01 -> {
                            received.write(b)
                        }
                        0x15 -> {
                            received.write(b)
                            break  // NAK from Fiscal device
                        }
                        else -> continue
                    }
                } else {
                    received.write(b)
                }
                // A reply is examined only once it exceeds 16 bytes, the same minimum
                // getResponseData requires; after that, each further byte re-checks the whole
                // buffer.
                if (received.size() > 16) { // packet length greater than 16
                    val buff = received.toByteArray()
                    if (buff[0] != 0x01.toByte()) {
                        received.reset()
                        continue
                    }
                    // Byte 2 must equal the sequence byte of the packet just sent (buffer[2]); a
                    // reply carrying another sequence number is discarded and reading goes on.
                    if (buff[2] != buffer[2]) { // protection against wrong command sequence number
                        received.reset()
                        continue
                    }
                    // Completion test: last byte 0x03 and the byte six from the end 0x05, the same
                    // trailer shape buildPacket writes (0x05, four checksum characters, 0x03).
                    if (buff[buff.size - 1] == 0x03.toByte() && buff[buff.size - 6] == 0x05.toByte()) {
                        break  // received Response
                    }
                }
            }
            // After the window, any collected bytes not starting with NAK go to getResponseData
            // and are returned, even if the window closed before the 0x03 trailer. Only a NAK or
            // no bytes at all lead to another send.
            if (received.size() > 0) {
                val buff = received.toByteArray()
                if (buff[0] != 0x15.toByte()) { // if NAK then Resend!
                    return getResponseData(buff)
                }
            }
        } while (--tries != 0)
        // Reached only after five sends that each ended in a NAK or silence.
        throw PrinterException(2, "Грешка при комуникация с фискалното устройство след пет неуспешни опита.")
    }

    @Throws(IOException::class)
    private fun buildPacket(cmd: Byte, seq: Byte, data: ByteArray?): ByteArray {
        val len: Int = (data?.size ?: 0) and 0xFF
        val packet = ByteArray(10 + len)
        // At the 218-byte limit, the length byte is 32+4+218 = 254.
        if (len > 218) {
            throw Exception("Length of the packet exceeds the 218 limits!")
        }

        packet[0] = 0x01
        // Length byte is 32 + 4 + data length; for example, 10 data bytes give 46.
        packet[1] = (32 + 4 + len).toByte()
        packet[2] = seq
        packet[3] = cmd
        data?.copyInto(packet, 4, 0, data.size)
        packet[4 + len] = 0x05
        // The sum covers bytes 1 through 4+len: length, sequence, command, data and the 0x05
        // marker. Example with cmd 0x5A, seq 0x21 and no data: 0x24+0x21+0x5A+0x05 = 164 = 0x00A4.
        var checkSum = 0
        for (ii in 1..4 + len) {
            checkSum += packet[ii].toInt() and 0xFF
        }
        // Each nibble of the sum, high first, is added to 48, so 0x00A4 is written as
        // '0','0',':','4'. Only the low 16 bits of the sum are sent.
        packet[5 + len] = (48 + (checkSum ushr 12 and 0x0F)).toByte()
        packet[6 + len] = (48 + (checkSum ushr 8 and 0x0F)).toByte()
        packet[7 + len] = (48 + (checkSum ushr 4 and 0x0F)).toByte()
        packet[8 + len] = (48 + (checkSum ushr 0 and 0x0F)).toByte()
        packet[9 + len] = 0x03
        return packet
    }

    @Throws(IOException::class)
    private fun getResponseData(response: ByteArray): ByteArray? {
        // Replies of 16 bytes or fewer, or not starting with 0x01 (a lone NAK included), give null
        // without any status check.
        if (response.size > 16 && response[0] == 0x01.toByte()) {
            // Status bytes are read from the end: size-12 to size-7 are the six bytes just before
            // the 0x05 at size-6. The one at size-9 is never examined.
            val status1 = response[response.size - 12].toUByte()
            val status2 = response[response.size - 11].toUByte()
            val status3 = response[response.size - 10].toUByte()
            val status5 = response[response.size - 8].toUByte()
            val status6 = response[response.size - 7].toUByte()
            // Checks run in this fixed order and the first set bit throws, so only one condition
            // is reported even when several bits are set.
            if (MyHelper.isBitSet(status1, 0)) {
                throw Exception("Получените данни имат синктактична грешка.")
            }
            if (MyHelper.isBitSet(status1, 1)) {
                throw IOException("Кодът на получената команда е невалиден.")
            }
            if (MyHelper.isBitSet(status1, 2)) {
                throw IOException("Часовникът не е установен.")
            }
            if (MyHelper.isBitSet(status2, 0)) {
                throw IOException("При изпълнение на командата се е полуило препълване на някои полета от сумите.")
            }
            if (MyHelper.isBitSet(status2, 1)) {
                throw IOException("Изпълнението на командата не е позволено в текущия фискален режим.")
            }
            // skip status2, bit3
            if (MyHelper.isBitSet(status2, 4)) {
                throw IOException("Установено е разрушаване на съдържанието на оперативната памет (RAM) след включване.")
            }
            if (MyHelper.isBitSet(status2, 6)) {
                throw IOException("Вграденият данъчен терминал не отговаря.")
            }
            if (MyHelper.isBitSet(status3, 0)) {
                throw IOException("Свършила е хартията.")
            }
            if (MyHelper.isBitSet(status5, 0)) {
                throw IOException("Има грешка при запис във фискалната памет.")
            }
            if (MyHelper.isBitSet(status5, 4)) {
                throw IOException("Фискалната памет е пълна.")
            }
            if (MyHelper.isBitSet(status6, 2)) {
                throw IOException("Последният запис във фискалната памет не е успешен.")
            }
            // Data length is the length byte minus 32 minus 11. For example, a length byte of 48
            // gives 5, so bytes 4 through 8, after the sequence and command bytes, are returned.
            val len = (response[1].toInt() and 0xFF) - 32 - 11
            // A computed length of 0 returns null. Callers that need data turn that into an
            // exception through ?: throw or !!.
            if (len.toUInt() > 0u && response.size > len + 5) {
                return response.copyOfRange(4, len + 4)
            }
        }
        return null
    }

    @Throws(IOException::class)
    fun checkStatusAndCloseBon() {
        // Byte 2 of this reply's data picks the cleanup, so the reply must carry at least three
        // data bytes or indexing throws.
        val buff = sendCommand(0x4A, "W") ?: throw Exception("Неопределен статус.")
        // With bit 5 set, sends 0x27, the command endBon uses to end a COMMENT bon and printTest
        // sends last.
        if (MyHelper.isBitSet(buff[2].toUByte(), 5)) {
            sendCommand(0x27)
        } else if (MyHelper.isBitSet(buff[2].toUByte(), 3)) {
            MyHelper.silent {
                sendCommand(0x3C)
            }
            // The layout matches endBon's 0x39 buffer: six tab-separated fields, the last being
            // city and address split by a newline. Here the fields are "123123123" followed by
            // empty ones.
            val invData = String.format(Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\n%s", "123123123", "", "", "", "", "", "")
            MyHelper.silent {
                sendCommand(0x39, invData)
            }
            MyHelper.silent {
                sendCommand(0x38)
            }
        }
    }

    @Throws(PrinterException::class)
    override fun printTest() {
        // Runs the same leftover-receipt cleanup as printBon before sending 0x26.
        checkStatusAndCloseBon()
        sendCommand(0x26)
        sendCommand(0x2A, "Тестово съобщение")
        // name, fwRev, serial and lastBonNumber hold the values updateDeviceInfo read at connect;
        // printBon may have refreshed lastBonNumber since then.
        sendCommand(0x2A, "Device Name: $name")
        sendCommand(0x2A, "Device fw: $fwRev")
        sendCommand(0x2A, "Device sn: $serial")
        sendCommand(0x2A, "Last Doc: $lastBonNumber")
        sendCommand(0x27)
    }

    /** Private functions (Wrappers for 'sendCommand()') */
    // Info functions
    @Throws(IOException::class, PrinterException::class)
    private fun updateDeviceInfo() {

        // The reply, split on commas, must have at least seven fields; fields 3 and 4 are not
        // used.
        val ret = sendCommand(0x5A) ?: throw PrinterException(53, "Can not read Device Info!")
        val data = String(ret, Charset.forName("Windows-1251")).split(",")
        if (data.size < 7) {
            throw PrinterException(54, "Липсват полета в отговора на фискалното устройство.")
        }
        // Joins fields 0 and 1 with no separator.
        name = data[0] + data[1]
        fwRev = data[2]
        serial = data[5]
        mfm = data[6]

        // ДЕЙ 99 Чете фирмен ЕИК
        val retEIK = sendCommand(0x63) ?: throw PrinterException(55, "ЕИК не може да се прочете.")
        // Keeps only the first comma-separated field of the reply.
        eik = String(retEIK, Charset.forName("Windows-1251")).split(",").getOrNull(0) ?: ""

        // getLastDocNumber parses the whole reply as a Long, so a non-numeric reply throws
        // NumberFormatException out of connect.
        lastBonNumber = getLastDocNumber()

        // ДЕЙ 131 Параметри на валутен режим
        try {
            val retCurr = sendCommand(0x83) ?: throw PrinterException(57, "Не може да се прочете информация за валутен режим")
            prnCurr = String(retCurr, Charset.forName("Windows-1251"))
        } catch (e: Exception) {
            // Only the currency step is optional: its failure is logged and connect goes on, with
            // prnCurr keeping its earlier value.
            MyHelper.logToFile(e, ctx)
        }
    }

    /**
     * <p>Задава диапазон на ф-рите и връща стартовият (current) номер. </p>
     *
     * @param begin Начален номер на фактура
     * @param end   Краен номер на фактура
     * @throws IOException генерична входо/изходна грешка.
     */
    @Throws(IOException::class)
    private fun setInvoiceRange(begin: Long, end: Long): Long {

        // Both ends must lie within 0..9,999,999,999; a value outside that range throws before
        // anything is sent.
        if (begin < 0) throw IOException("Out of Invoice Range.")
        else if (begin > 99_9999_9999L) throw IOException("Out of Invoice Range.")
        else if (end < 0) throw IOException("Out of Invoice Range.")
        else if (end > 99_9999_9999L) throw IOException("Out of Invoice Range.")

        try {

            // ДЕЙ 66, Четене на Начален, текущ и краен номер на диапазона с фактури.
            val ret = sendCommand(0x42, "")!!
            val inv_range = String(ret, Charset.forName("Windows-1251"))
            val buffInv = inv_range.split(",")
            // The device range is kept, and its current number returned, while that number is
            // set and not past its end; an exhausted or unset range, a read error or a short or
            // non-numeric reply falls through to programming begin,end and returning begin.
            if (buffInv.size > 2) {
                // The begin field is parsed only so that a non-numeric value throws into the
                // catch; its value is discarded.
                buffInv[0].toLong() // begin
                val current = buffInv[1].toLong() // current
                val rangeEnd = buffInv[2].toLong() // end
                Log.d(TAG, inv_range)
                // Example: the reply "100,105,200" returns 105 and leaves the range as it is.
                // "100,201,200" or "100,0,200" falls through and programs begin,end.
                if (current in 1..rangeEnd) return current
            }
        } catch (e: Exception) {
            MyHelper.throwIfInterrupt(e)
            e.printStackTrace()
        }

        // ДЕЙ 66, Задава начален и краен номер на диапазона с фактури.
        val buff = String.format(Locale.US, "%d,%d", begin, end)
        sendCommand(0x42, buff)
        return begin
    }

    /**
     *
     * @param text String
     * @param isFiscal boolean
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun printCommentText(text: String, isFiscal: Boolean) {
        printCommentText(FreeText(text), isFiscal)
    }

    /**
     *
     * @param freeText FreeText
     * @param isFiscal boolean
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun printCommentText(freeText: FreeText, isFiscal: Boolean) {
        // Both branches cut the text laid out for config.lineLen down to 46 characters. Fiscal
        // text goes with 0x36; non-fiscal text goes with 0x2A, the command printTest uses for its
        // lines.
        if (isFiscal) {
            val text = String.format(Locale.US, "%.46s", freeText.getTextForPos(config.lineLen))
            sendCommand(0x36, text)
        } else {
            val text = String.format(Locale.US, "%.46s", freeText.getTextForPos(config.lineLen))
            sendCommand(0x2A, text)
        }
    }

    /**
     *
     * @param plu Plu
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun printPluAsComment(plu: Plu) {
        val amount = MyHelper.roundTo(plu.qty * plu.price, 2)
        if (plu.numb.isNotEmpty()) {
            printCommentText(plu.numb, false)
        }
        // Quantity is compared after rounding to three decimals, so 1.0004 counts as 1 and prints
        // no quantity line. Qty 2.5 at price 3.0 prints "2.5 * 3.0" centred.
        if (MyHelper.roundTo(plu.qty, 3) != 1.0) {
            printCommentText(MyHelper.center("${MyHelper.roundTo(plu.qty, 3)} * ${plu.price}", config.lineLen), false)
        }
        // Example for the lines below: lineLen 32, amount 12.5, group "Б" gives sAmount " 12.50
        // Б", 8 characters, so the name is padded to 24. A longer name is not cut here, only by
        // the 46-character limit. Negative prices print the label "Връщане" and no group text.
        if (plu.price < 0) {
            val sAmount = String.format(Locale.US, " %.2f", amount)
            printCommentText("Връщане".padEnd(config.lineLen - sAmount.length) + sAmount, false)
        } else {
            val sAmount = String.format(Locale.US, " %.2f %s", amount, plu.pluWatGroupText)
            printCommentText(plu.name.padEnd(config.lineLen - sAmount.length) + sAmount, false)
        }
    }

    @Throws(IOException::class)
    private fun printPlu(plu: Plu) {
        val pluNumb = plu.numb
        val pluName = plu.name
        val pluWatGroupText = plu.pluWatGroupText
        val pluPrice = String.format(Locale.US, "%.2f", plu.price)
        val pluQty = String.format(Locale.US, "%.3f", plu.qty)
        // "[<КодП>\n]<Текст>\t<ЛетераДДС>{<Цена>[*<Количество>}]"
        // "<Код><ХТ><Цена>*<Количество>"
        val buffer = "$pluNumb\n$pluName\t$pluWatGroupText$pluPrice*$pluQty"
        sendCommand(0x31, buffer)
    }

    @Throws(IOException::class)
    private fun printPlu(plu: Plu, discount: Discount) {
        // Only discType "1" is folded into the sale line; any other type prints the plain line.
        if(discount.discType != "1") {
            printPlu(plu)
            return
        }
        val pluNumb = plu.numb
        val pluName = plu.name
        val pluWatGroupText = plu.pluWatGroupText
        val pluPrice = String.format(Locale.US, "%.2f", plu.price)
        val pluQty = String.format(Locale.US, "%.3f", plu.qty)
        val sumDisc = discount.discSum
        // "[<КодП>\n]<Текст>\t<ЛетераДДС>{<Цена>[*<Количество>][,<Отстъпка/Надбавка>[{<Количество> * <Цена>}]]}"
        // "<Код><ХТ><Цена>*<Количество><ОПП><Сума>"
        val buffer = "$pluNumb\n$pluName\t$pluWatGroupText$pluPrice*$pluQty,$sumDisc"
        sendCommand(0x31, buffer)
    }

    @Throws(IOException::class)
    private fun printSubtotal(discount: Discount) {
        // Only "2" discounts are sent, as 0x33 with "11," followed by discSum.
        if(discount.discType != "2") return
        val buffer = "11," + discount.discSum
        sendCommand(0x33, buffer)
    }

    @Throws(IOException::class)
    private fun printPluFromEcrByPluNumb(plu: Plu) {
        val pluNumb = plu.numb
        val pluQty = String.format(Locale.US, "%.3f", plu.qty)
        // "<ПрCode>[*<Количество>]"
        // "<Код>*<Количество>"
        val buffer = "$pluNumb*$pluQty"
        sendCommand(0x3A, buffer)
    }

    @Throws(IOException::class)
    private fun checkProgrammedPluForModifications(plu: Plu) {
        // numb must parse as an Int or NumberFormatException is thrown. Prices are compared with
        // exact Double equality, and a changed name alone triggers no reprogramming.
        if (readPluFromEcr(plu.numb.toInt()).price != plu.price) {
            programPluToEcr(plu)
        }
    }

    @Throws(IOException::class)
    private fun programPluToEcr(plu: Plu) {
        // Example: group "Б", numb "12", price 2.0, name "Хляб" gives "PБ12,1,2.0,0,Хляб", the
        // price in Double's toString form.
        val res = sendCommandToString(
            0x6B, "P" +
                    plu.pluWatGroupText +
                    plu.numb + "," +
                    1 + "," +
                    MyHelper.roundTo(plu.price, 2) + "," +
                    0 + "," +
                    plu.name
        )
        // The reply is only printed to standard output; its content is not checked.
        println("Programming Response from ECR: $res")
    }

    @Throws(IOException::class)
    private fun readPluFromEcr(pluNumb: Int): Plu {
        val rawResult = sendCommandToString(0x6B, "R$pluNumb")
        println("Read Plu from ECR: $rawResult")
        // The reply needs at least eight comma fields: field 3 is parsed as a Double and field 7
        // is passed as text into the Plu.
        val pluResult = rawResult.split(",")
        val plu = Plu(pluNumb.toString(), pluResult[7], pluResult[3].toDouble())
        println("PLU: $plu")
        return plu
    }

    @Throws(IOException::class)
    private fun printPayments(bon: Bon) {
        // Empty payment lists and COMMENT bons send no payment commands; endBon still runs
        // afterwards.
        if (bon.payments.size == 0) return
        if (bon.type == Bon.Type.COMMENT) return
        for(payment in bon.payments) {
            // An empty reply fails the !! with a NullPointerException.
            val buff = sendCommand(0x35, getPaymentCommandData(payment))!!
            val payLine = String(buff, Charset.forName("Windows-1251"))
            if(payLine.isNotEmpty()) {
                val paidCode = payLine[0]
                // Characters between the first and last are parsed and divided by 100 before the
                // code is checked; 'R', then "0250", then one more character gives 2.5.
                val payLastSum = payLine.subSequence(1, payLine.length - 1).toString().toDouble() / 100
                if (paidCode == 'F') {
                    // Грешка
                    throw Exception("PaidCode = 'F' : Грешка.")
                } else if (paidCode == 'E') {
                    // Изчислената под сума е отрицателна.
                    throw Exception("PaidCode = 'E' : Изчислената под сума е отрицателна.")
                } else if (paidCode == 'D') {
                    // Платената сума е по-малка от сумата на бона.
                    throw Exception("PaidCode = 'D' : Платената сума е по-малка от сумата на бона. ")
                } else if (paidCode == 'R') {
                    // Платената сума е по-голяма от сбора на бележката (резултат има остатък).
                    if (payLastSum > 0) throw Exception("PaidCode = 'R' : Платената сума е по-голяма от сбора на бележката. -> Ресто: $payLastSum")
                } else if (paidCode == 'I') {
                    // Сумата по някоя данъчна група е бил отрицателен и затова се е получила грешка.
                    throw Exception("PaidCode = 'I' : Сумата по някоя данъчна група е бил отрицателен и затова се е получила грешка.")
                }

            }
        }
    }

    /**
     * Payments has different formats, depend on CURRENCY
     * Nationa currency: "[Код][+]Сума[,Тип]"
     */
    private fun getPaymentCommandData(payment: Bon.Payment) : String {
        // "+" is added only for positive sums; negatives carry their own minus and zero gets
        // neither. Example: typeName "В брой", typeCode "P", sum 20 gives "В брой\n\tP+20.00,L".
        if(payment.course <= 0.0) {  // if value is not set. Treat this like LEVS
            return String.format(
                Locale.US, "%s\n\t%s%s%.2f,%s",
                payment.typeName, payment.typeCode, if (payment.sum > 0) "+" else "", payment.sum, "L"
            )
        }
        // With a course but no currency, the sum is multiplied by the course and no suffix
        // follows. Sum 10 at course 1.95583 gives "+19.56".
        if(payment.currency.isEmpty()) { // if value is not set. Treat this like LEVS
            return String.format(
                Locale.US, "%s\n\t%s%s%.2f",
                payment.typeName, payment.typeCode, if (payment.sum > 0) "+" else "", payment.course * payment.sum
            )
        }
        // Otherwise the original sum, the course with six decimals and the currency follow: sum
        // 10, course 1.95583, "EUR" gives "+10.00,1.955830,EUR".
        return String.format(
            Locale.US, "%s\n\t%s%s%.2f,%.6f,%s",
            payment.typeName, payment.typeCode, if (payment.sum > 0) "+" else "", payment.sum, payment.course, payment.currency
        )
    }

    @Throws(IOException::class)
    private fun endBon(bon: Bon) {
        when (bon.type) {
            Bon.Type.INV -> {
                // Each field is cut: EIK 14, operator 26, company 26, receiver 26, ZDDS 14. City,
                // newline and address share 36 characters, so a long city leaves less room for the
                // address.
                val buffer = String.format(Locale.US, "%.14s\t%.26s\t%.26s\t%.26s\t%.14s\t%.36s",
                    bon.invEIK,
                    bon.opName,
                    bon.invCompanyName,
                    bon.invReceiverName,
                    bon.invZDDS,
                    "${bon.invCompanyCity}\n${bon.invCompanyAddress}")
                sendCommand(0x39, buffer)
                // After 0x39, the invoice ends with 0x38, the same final command as FISCAL.
                sendCommand(0x38)
            }
            Bon.Type.COMMENT -> sendCommand(0x27)
            Bon.Type.FISCAL -> sendCommand(0x38)
            else -> throw Exception("End Bon for this type is not implemented yet.")
        }
    } // End func endBon()

    @Throws(IOException::class)
    private fun getLastDocNumber(): Long {
        // The whole reply must be a number; an empty reply throws PrinterException 56 and
        // non-digits throw NumberFormatException.
        val buff = sendCommand(0x71) ?: throw PrinterException(56, "Неопределен последен номер на бон.")
        return String(buff, Charset.forName("Windows-1251")).toLong()
    }

    @Throws(IOException::class)
    private fun copyLastBon() {
        // Used after invoices with copyLastBon and for copyOfLastReceipt.
        sendCommand(0x6D, "1")
    }

    @Throws(Exception::class)
    override fun printBon(bon: Bon) {
        // Cleanup comes first, then 0x66 with "1,," + opName; the middle field is left empty.
        checkStatusAndCloseBon()
        MyHelper.silent {
            sendCommand(0x66, "1,," + bon.opName) // code,passw,Name
        }
        // PLU sync runs before any receipt is opened, only for FISCAL and INV in nomenclature
        // mode, and costs one read, plus possibly one program command, per Plu row.
        if (bon.useEcrPluNomenclature && (bon.type == Bon.Type.FISCAL || bon.type == Bon.Type.INV)) {
            bon.rows.forEach { row -> if (row is Plu) checkProgrammedPluForModifications(row) }
        }
        // With no rows, nothing is opened, no payments are sent and endBon is skipped; the number
        // update, copies and reports below still run.
        if (bon.rows.isNotEmpty()) {
            when (bon.type) {
                Bon.Type.COMMENT -> sendCommand(0x26)

                Bon.Type.FISCAL -> {    // Отваря бон
                    // An unp that is exactly empty sends 0x30 with opNum (default "1") and an
                    // empty second field. A null or non-empty unp sends 0x90 with opName and unp.
                    if(bon.unp != null && bon.unp!!.isEmpty()) {
                        val buffer = String.format(Locale.US, "%s,%s", bon.opNum ?: "1", "")
                        sendCommand(0x30, buffer)
                    }
                    else {
                        val buffer = String.format(Locale.US, "%s,%s", bon.opName, bon.unp)
                        sendCommand(0x90, buffer)
                    }
                }

                Bon.Type.INV -> {                               // Get Current Invoice number
                    if (bon.invNum != null) {
                        // invNum becomes the device range's current number or invNum itself,
                        // whichever setInvoiceRange returns.
                        bon.invNum =
                            setInvoiceRange(bon.invNum!!, bon.invNum!! + 1) // sets and gets the current Number
                    }
                    if(bon.unp != null && bon.unp!!.isEmpty()) {
                        // Invoices use the same two openings with a trailing ",I" field.
                        val buffer = String.format(Locale.US, "%s,%s,I", bon.opNum ?: "1", "")
                        sendCommand(0x30, buffer)
                    }
                    else {
                        val buffer = String.format(Locale.US, "%s,%s,I", bon.opName, bon.unp)
                        sendCommand(0x90, buffer)
                    }
                }

                // These types throw after the cleanup and the 0x66 command have already been sent,
                // before anything is opened.
                Bon.Type.SHORT_INV -> throw Exception("Непознат тип бон. От команда #*")
                Bon.Type.REFUND -> throw Exception("Непознат тип бон. От команда #*")
                Bon.Type.INV_REFUND -> throw Exception("Непознат тип бон. От команда #*")
            }
            // An unlicensed context prints five banner lines before the rows, as fiscal text for
            // FISCAL and INV.
            if (!MyHelper.isLicensed(ctx)) {
                val isFiscal = bon.type != Bon.Type.COMMENT
                printCommentText(FreeText("-", "SEPARATOR"), isFiscal)
                printCommentText(FreeText("ВНИМАНИЕ!"), isFiscal)
                printCommentText(FreeText("Тази бележка е разпечатана"), isFiscal)
                printCommentText(FreeText("през НЕЛИЦЕНЗИРАН софтуер!"), isFiscal)
                printCommentText(FreeText("-", "SEPARATOR"), isFiscal)
            }

            // The index is advanced by hand so that a discount directly after a Plu can be
            // consumed together with it.
            var index = 0
            while (index < bon.rows.size) {
                val row = bon.rows[index]
                // print FreeText
                if (row is FreeText) {
                    if (bon.type == Bon.Type.COMMENT) printCommentText(row, false)
                    else printCommentText(row, true)
                }
                // print Plu
                else if (row is Plu) {
                    when (bon.type) {
                        Bon.Type.COMMENT -> printPluAsComment(row)
                        Bon.Type.FISCAL,
                        Bon.Type.INV -> {
                            // Nomenclature mode ignores a following discount here; that row comes
                            // up on its own turn, where only type "2" has an effect.
                            if (bon.useEcrPluNomenclature) printPluFromEcrByPluNumb(row)
                            else {
                                // Example rows [Plu A, Discount "1", Plu B, Discount "2"]: A
                                // prints with its discount and the index skips that row. B prints
                                // plain, since the next row is type "2", and that row then goes to
                                // printSubtotal.
                                if (bon.rows.size > index + 1) {
                                    val nextBonRow = bon.rows[index + 1]
                                    if(nextBonRow is Discount) {
                                        if(nextBonRow.discType == "1") {
                                            printPlu(row, nextBonRow)
                                            index++ // skip over the next element -> the already printed discount row
                                        }
                                        else  printPlu(row)
                                    }
                                    else  printPlu(row)
                                }
                                else printPlu(row)
                            }
                        }
                        else -> {}
                    }
                }
                // print Discount
                else if (row is Discount) {
                    // Ignore all incoming item discounts
                    // print subtotal
                    if (row.discType == "2") printSubtotal(row)
                }

                index++
            }
            // Payments are sent before endBon.
            printPayments(bon)
            endBon(bon)
        }

        // Get Last Document Number
        MyHelper.silent { lastBonNumber = getLastDocNumber() }
        // For INV with copyLastBon, the copy is requested after the number update.
        // copyOfLastReceipt below calls copyLastBon again, so an invoice with both flags sends
        // 0x6D twice.
        if (bon.type == Bon.Type.INV && bon.copyLastBon) {
            MyHelper.silent { copyLastBon() }
        }
        // The Z report sends 0x45 with "0" and the X report sends 0x45 with "2"; both may run, Z
        // first.
        if (bon.printZreport)
            sendCommand(0x45, "0")
        if (bon.printXreport)
            sendCommand(0x45, "2")
        if (bon.copyOfLastReceipt)                  // Print Copy of last receipt
            copyLastBon()
    }
}
