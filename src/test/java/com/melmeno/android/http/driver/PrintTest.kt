/*
 * Sends receipts in the driver's #-command text format to /print on three ports, one per printer
 * kind, and reads what each printer object recorded. printed() takes the printer's line count,
 * runs the request and waits until the new lines meet a condition. It then returns only those
 * lines, so earlier output never reaches an assertion. The fiscal and ESC/POS printers are looked
 * up in AppHost.printers on every access, and the built-in module through FiscalModule.get().
 */
package com.melmeno.android.http.driver

import com.android.fiscal.FiscalModule
import com.melmeno.android.http.driver.host.AppHost
import com.melmeno.android.http.driver.host.call
import com.melmeno.android.http.driver.host.listening
import com.melmeno.android.http.driver.host.printer
import com.melmeno.android.http.driver.host.printersFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EscPosPrinter
import standin.FiscalPrinter

/** Receipts through /print to the three kinds of printer. */
@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private val escPos = 18111
    private val fiscal = 18112
    private val module = 18113
    private lateinit var host: AppHost
    /**
     * The custom getters re-read the map on each use, so the tests see whichever object the host
     * holds at that moment.
     */
    private val fp get() = AppHost.printers[AppHost.FISCAL_MAC] as FiscalPrinter
    private val esc get() = AppHost.printers[AppHost.ESC_POS_MAC] as EscPosPrinter

    @Before
    fun setUp() {
        host = AppHost(printersFile(
            printer("Kitchen", AppHost.ESC_POS_MAC, escPos, 2, lineLen = 24),
            printer("Fiscal", AppHost.FISCAL_MAC, fiscal, 0),
            printer("Module", "", module, 1),
        ), startService = true)
        host.launchMain()
        assertTrue(host.runUntil(10_000) { listening(escPos) && listening(fiscal) && listening(module) })
    }

    @After
    fun tearDown() = host.shutdown()

    private fun print(port: Int, receipt: String, query: String = "") =
        host.call(port, "/print$query", receipt.trimIndent().replace("\n", "\r\n")).values

    /** What the printer printed during the block, once the host saw those lines meet the condition. */
    private fun printed(lines: () -> List<String>, until: (List<String>) -> Boolean, block: () -> Unit): List<String> {
        // The count is taken first so the result holds only what this request printed.
        val before = lines().size
        block()
        assertTrue(host.runUntil(10_000) { until(lines().drop(before)) })
        return lines().drop(before)
    }

    /**
     * Worked total: item 101 at 2.50 × 2 = 5.00, the -0.50 discount gives 4.50, and item 102 adds
     * 1.20 for 5.70, which the payment line pays exactly.
     */
    private val sale = """
        #*2#1#Иван#
        #:#Маса: 5 хол#
        #^101#Кафе#2.50#2#2
        #%1#-0.50
        #^102#Вода#1.20#1#2
        #$1#В брой#1#5.70
    """

    @Test
    fun escPosPrintsRowsAtTheLineLength() {
        // The header line prints nothing, so the four new rows are the text line, the item's two
        // rows and the separator.
        val lines = printed({ esc.getPrinted() }, { it.size >= 4 }) {
            val r = print(escPos, """
                #*1#1#Иван#
                #:#Добре дошли#
                #^101#Кафе#2.50#2#2
                #:SEPARATOR#=#
            """)
            assertEquals("0", r["ErrCode"])
        }
        // At 24 characters the item code sits left and the name right, quantity and price are
        // right-aligned, and the separator character fills the whole line.
        assertEquals(listOf(
            "Добре дошли",
            "101                 Кафе",
            "             2.0 * 2.5лв",
            "========================",
        ), lines)
    }

    @Test
    fun fiscalPrinterPrintsAFiscalReceiptWithADiscountedItem() {
        val doc = fp.getLastDoc()
        val lines = printed({ fp.getPrinted() }, { it.contains("ОБЩО 5.70") }) {
            // The name query is echoed back, and ResNREC is the device's last document number plus
            // one.
            val r = print(fiscal, sale, "?name=table5")
            assertEquals("0", r["ErrCode"])
            assertEquals("table5", r["Name"])
            assertEquals((doc + 1).toString(), r["ResNREC"])
        }
        assertTrue(lines.containsAll(listOf("ВНИМАНИЕ!", "през НЕЛИЦЕНЗИРАН софтуер!", "Маса: 5 хол")))
        val item = lines.indexOf("Кафе 5.00 Б")
        // A discount prints directly under the item it follows.
        assertEquals("ОТСТЪПКА -0.50", lines[item + 1])
        assertEquals("Вода 1.20 Б", lines[item + 2])
        assertTrue(lines.contains("ОБЩО 5.70"))
    }

    @Test
    fun fiscalPrinterPrintsCommentReceiptInvoiceReportsAndCopy() {
        // A #*1 header gives a service receipt, and the line starting with "№ " marks its end for
        // the wait.
        val comment = printed({ fp.getPrinted() }, { it.any { l -> l.startsWith("№ ") } }) {
            assertEquals("0", print(fiscal, "#*1#1#Иван#\n#:#Ред 1#\n#^101#Кафе#1.25#2#2")["ErrCode"])
        }
        assertEquals("СЛУЖЕБЕН БОН", comment.first())
        assertTrue(comment.map { it.trim() }.containsAll(listOf("Ред 1", "101", "2.0 * 1.25")))
        // On this receipt the item row fills 32 characters between name and amount.
        assertTrue(comment.any { it.startsWith("Кафе ") && it.endsWith(" 2.50 Б") && it.length == 32 })

        val invoiceText = """
                #*3#1#Иван#
                #!1001#123456789#BG123456789#Фирма ООД#София#ул. Първа 1#Петров#Георги
                #^101#Кафе#2.50#1#2
                #$1#В брой#1#2.50
            """
        val invoice = printed({ fp.getPrinted() }, { it.contains("КОПИЕ") }) {
            val r = print(fiscal, invoiceText)
            assertEquals("0", r["ErrCode"])
            // ResNINV returns the invoice number given in the #! line.
            assertEquals("1001", r["ResNINV"])
        }
        assertEquals("ФАКТУРА № 1001", invoice.first())
        assertTrue(invoice.containsAll(listOf("123456789", "Фирма ООД", "КОПИЕ")))
        // the device's range 1001..1002 is not used up, so the next invoice takes its current number
        val next = printed({ fp.getPrinted() }, { it.contains("КОПИЕ") }) { assertEquals("1002", print(fiscal, invoiceText)["ResNINV"]) }
        assertEquals("ФАКТУРА № 1002", next.first())

        val reports = printed({ fp.getPrinted() }, { it.size >= 3 }) {
            assertEquals("0", print(fiscal, "#@X")["ErrCode"])
            assertEquals("0", print(fiscal, "#@Z")["ErrCode"])
            // Of the two Z reports in a row, the second shows 0.00 because the first cleared the
            // totals.
            assertEquals("0", print(fiscal, "#@Z")["ErrCode"])
        }
        assertTrue(reports[0].startsWith("X-ОТЧЕТ "))
        assertTrue(reports[1].startsWith("Z-ОТЧЕТ "))
        assertEquals("Z-ОТЧЕТ 0.00", reports[2])

        // The sale printed here is what #@C reprints below, starting with КОПИЕ.
        print(fiscal, sale)
        val copy = printed({ fp.getPrinted() }, { it.contains("ОБЩО 5.70") }) { assertEquals("0", print(fiscal, "#@C")["ErrCode"]) }
        assertEquals("КОПИЕ", copy.first())
        assertTrue(copy.contains("ОБЩО 5.70"))
    }

    @Test
    fun ecrNomenclatureProgramsAChangedPlu() {
        val first = printed({ fp.getPrinted() }, { it.contains("Чай 4.00 Б") }) {
            // The flag is read case-insensitively, so both true and TRUE switch it on.
            assertEquals("0", print(fiscal, "#*2#1#Иван#\n#^7701#Чай#2.00#2#2\n#$1#В брой#1#4.00", "?ecrnomenclature=true")["ErrCode"])
        }
        assertTrue(first.contains("Чай 4.00 Б"))
        // The same PLU 7701 at 3.00 × 2 = 6.00 shows the item was reprogrammed rather than sold at
        // its old 2.00.
        val changed = printed({ fp.getPrinted() }, { it.contains("Чай 6.00 Б") }) {
            assertEquals("0", print(fiscal, "#*2#1#Иван#\n#^7701#Чай#3.00#2#2\n#$1#В брой#1#6.00", "?ecrnomenclature=TRUE")["ErrCode"])
        }
        assertTrue(changed.contains("Чай 6.00 Б"))
    }

    @Test
    fun paymentCodesOtherThanExactAreErrors() {
        // Paying 5.00 against 5.70 answers code D. Paying 10.00 answers code R with change of
        // 10.00-5.70 = 4.3.
        val short = print(fiscal, sale.replace("#1#5.70", "#1#5.00"))
        assertEquals("1", short["ErrCode"])
        assertEquals("PaidCode = 'D' : Платената сума е по-малка от сумата на бона. ", short["ErrMsg"])
        val over = print(fiscal, sale.replace("#1#5.70", "#1#10.00"))
        assertEquals("1", over["ErrCode"])
        assertTrue(over["ErrMsg"]!!.startsWith("PaidCode = 'R'") && over["ErrMsg"]!!.endsWith("Ресто: 4.3"))
        // the refused receipt is cancelled when the printer is released
        assertTrue(host.runUntil(10_000) { fp.getPrinted().last() == "АНУЛИРАН" })
        // After the cancel, the printer takes a new receipt normally.
        assertEquals("0", print(fiscal, sale)["ErrCode"])
    }

    @Test
    fun discountsPairWithTheItemBeforeThemOrGoToTheSubtotal() {
        // The -9.00 discount comes before any item and leaves no trace. The %2 discount of -1.00
        // applies to the subtotal, giving 5.00-1.00 = 4.00.
        val lines = printed({ fp.getPrinted() }, { it.contains("ОБЩО 4.00") }) {
            assertEquals("0", print(fiscal, """
                #*2#1#Иван#
                #%1#-9.00
                #^101#Кафе#2.50#2#2
                #%2#-1.00
                #$1#В брой#1#4.00
            """)["ErrCode"])
        }
        val item = lines.indexOf("Кафе 5.00 Б")
        // A subtotal discount shows as the subtotal line rather than as a discount line.
        assertEquals("МЕЖДИННА СУМА 4.00", lines[item + 1])
        assertTrue(lines.none { it.startsWith("ОТСТЪПКА") })

        val moduleLines = printed({ FiscalModule.get().printed }, { it.contains("ОБЩО 5.70") }) {
            assertEquals("0", print(module, sale)["ErrCode"])
        }
        // The built-in module prints the tax group's number where the fiscal printer prints a
        // letter, and still puts the discount right after the item.
        assertEquals("ОТСТЪПКА -0.50", moduleLines[moduleLines.indexOf("Кафе 5.00 2") + 1])
    }

    @Test
    fun invoiceNumbersOutsideTheRangeAreRefused() {
        // -5 is outside the device's invoice number range.
        val r = print(fiscal, "#*3#1#Иван#\n#!-5#1#2#3#4#5#6#7\n#^101#Кафе#2.50#1#2\n#$1#В брой#1#2.50")
        assertEquals("1", r["ErrCode"])
        assertEquals("Out of Invoice Range.", r["ErrMsg"])
    }

    @Test
    fun builtInModulePrintsFiscalAndCommentReceipts() {
        val slip = FiscalModule.get().slipNumber
        val fiscalLines = printed({ FiscalModule.get().printed }, { it.contains("ОБЩО 5.70") }) {
            val r = print(module, sale)
            assertEquals("0", r["ErrCode"])
            // Every receipt, fiscal or service, advances the slip number by one, so the checks
            // expect +1 and then +2.
            assertEquals((slip + 1).toString(), r["ResNREC"])
        }
        assertEquals("ФИСКАЛЕН БОН", fiscalLines.first())
        assertTrue(fiscalLines.containsAll(listOf("ВНИМАНИЕ!", "Маса: 5 хол", "Вода 1.20 2", "ОБЩО 5.70")))

        val commentLines = printed({ FiscalModule.get().printed }, { it.contains("Благодарим!") }) {
            val r = print(module, "#*1#1#Иван#\n#:#Благодарим!#")
            assertEquals("0", r["ErrCode"])
            assertEquals((slip + 2).toString(), r["ResNREC"])
        }
        assertEquals(listOf("СЛУЖЕБЕН БОН"), commentLines.take(1))
        assertTrue(commentLines.contains("Благодарим!"))
    }

    @Test
    fun wrongReceiptsAnswerErrorAndPrintNothing() {
        val before = fp.getPrinted().size
        // Tax group 9 is outside 1..8.
        val group = print(fiscal, "#*2#1#Иван#\n#^101#Кафе#2.50#1#9")
        assertEquals("1", group["ErrCode"])
        assertEquals("Данъчната група трябва да е между 1 и 8.", group["ErrMsg"])
        // A #* header with too few fields is refused before anything prints.
        val fields = print(fiscal, "#*2#1\n#^101#Кафе#2.50#1#2")
        assertEquals("1", fields["ErrCode"])
        assertEquals("Липсват параметри от команда #*", fields["ErrMsg"])
        // Neither refused receipt added a printed line.
        assertEquals(before, fp.getPrinted().size)
    }
}
