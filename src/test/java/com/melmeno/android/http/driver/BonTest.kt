/*
 * Tests Bon.getBonFromString on whole receipt strings. The tests cover header, invoice and refund
 * fields, free text rows and styles, items, discounts, payments, report flags, and the errors that
 * bad lines raise. texts renders every FreeText row at width 10, so a whole run of rows can be
 * compared in one list.
 */
package com.melmeno.android.http.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The receipt line format Bon.getBonFromString reads. */
@RunWith(RobolectricTestRunner::class)
class BonTest {
    private fun texts(bon: Bon) = bon.rows.filterIsInstance<Bon.FreeText>().map { it.getTextForPos(10) }

    @Test
    fun headerInvoiceAndRefundFields() {
        // Header lines only fill fields and add no rows; the invoice line has one free text field
        // fewer than it could, so invFreeText2 stays null.
        val bon = Bon.getBonFromString(
            "#*3#7#Иван#UNP-1\r\n#!1001#123#BG123#Фирма#София#ул. 1#Петров#Георги#Т1\r\n#&MFM1#55#грешка#01.01.2026#9\r\n")
        assertEquals(Bon.Type.INV, bon.type)
        assertEquals(listOf("7", "Иван", "UNP-1"), listOf(bon.opNum, bon.opName, bon.unp))
        assertEquals(1001L, bon.invNum)
        assertEquals(listOf("123", "BG123", "Фирма", "София", "ул. 1", "Петров", "Георги", "Т1"),
            listOf(bon.invEIK, bon.invZDDS, bon.invCompanyName, bon.invCompanyCity, bon.invCompanyAddress,
                bon.invCompanyMOL, bon.invReceiverName, bon.invFreeText1))
        assertNull(bon.invFreeText2)
        assertEquals(listOf("MFM1", "55", "грешка", "01.01.2026", "9"),
            listOf(bon.refMFM, bon.refSellBonNum, bon.refReason, bon.refSellDate, bon.refNumber))
        assertTrue(bon.rows.isEmpty())
    }

    @Test
    fun textRowsStylesTableAndSeparator() {
        // Lines may end with \r\n, \n or a lone \r. The blank line, the line without # and the
        // BARCODE and QRCODE rows give no free text, so five texts remain.
        val bon = Bon.getBonFromString(
            "#:#обикновен#\n#:bold#удебелен#\n#:BARCODE#123#\n#:QRCODE#x#\n#:#Маса: 12 Иван#\n#:SEPARATOR#*#\r#:DBWIDTH#Маса: 3#\n\nнепознат ред")
        // SEPARATOR repeats its character to the width, ten stars here; the later row with a table
        // number leaves tableNumber at 12.
        assertEquals(listOf("обикновен", "удебелен", "Маса: 12 Иван", "**********", "Маса: 3"), texts(bon))
        assertEquals("12", bon.tableNumber)
        assertEquals("7", Bon.getBonFromString("#:#Маса: 7#").tableNumber)
    }

    @Test
    fun itemsDiscountsPaymentsAndReports() {
        val bon = Bon.getBonFromString(
            "#^101#Кафе#2.40#1.5#2\n#%1#-0.50\n#$1#В брой#1#5.00\n#$8#Евро#1.95583#2.00#EUR\n#$2#Чек#1#1#X#Y\n#@Z\n#@X\n#@C")
        val plu = bon.rows[0] as Bon.Plu
        assertEquals("Б", plu.pluWatGroupText)
        // At width 14 the code is padded to ten, followed by the name, then quantity times price,
        // with 2.40 printed as 2.4 and a currency text.
        assertEquals("101       Кафе\r\n   1.5 * 2.4лв", plu.getTextForPos(14))
        val discount = bon.rows[1] as Bon.Discount
        assertEquals(listOf("1", "-0.50"), listOf(discount.discType, discount.discSum))
        // Payment types 1, 8 and 2 give codes P, L and N; only the type 8 line has a currency, and
        // its third field is the rate.
        assertEquals(listOf("P", "L", "N"), bon.payments.map { it.typeCode })
        assertEquals(listOf("", "EUR", ""), bon.payments.map { it.currency })
        assertEquals(1.95583, bon.payments[1].course, 0.0)
        assertTrue(bon.printZreport && bon.printXreport && bon.copyOfLastReceipt)
        // Without #@Z the Z-report flag stays false.
        assertFalse(Bon.getBonFromString("#*1#1#A#").printZreport)
    }

    @Test
    fun missingFieldsAndBadValuesFailTheWholeReceipt() {
        for ((line, message) in listOf(
            "#*2#1#A" to "Липсват параметри от команда #*",
            "#!1#2#3#4#5#6#7" to "Липсват параметри от команда #!",
            "#&1#2#3#4" to "Липсват параметри от команда #&",
            "#^1#2#3#4" to "Липсват параметри от команда #^",
            "#%1" to "Липсват параметри от команда #%",
            "#$1#2#3" to "Липсват параметри от команда #$",
            "#^1#Кафе#1#1#0" to "Данъчната група трябва да е между 1 и 8.",
        )) {
            // Each bad line follows a valid text row, so one bad line fails the whole parse; the
            // line itself is the failure message if the text differs.
            val e = assertThrows(Exception::class.java) { Bon.getBonFromString("#:#ред#\n$line") }
            assertEquals(line, message, e.message)
        }
        // Other bad values surface as plain exceptions: unknown header type 9, a non-numeric price
        // and payment type 12.
        assertThrows(NoSuchElementException::class.java) { Bon.getBonFromString("#*9#1#A#") }
        assertThrows(NumberFormatException::class.java) { Bon.getBonFromString("#^1#Кафе#abc#1#1") }
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { Bon.getBonFromString("#$12#X#1#1") }
    }
}
