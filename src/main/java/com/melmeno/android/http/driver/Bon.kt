/*
 * Parses a line-based command text into a receipt model held in Bon and its nested types.
 * getBonFromString reads the text line by line and picks a handler by each line's leading prefix.
 * Each handler either fills header fields (receipt type, operator, invoice and refund data, report
 * flags) or appends to rows and payments in input order. Rows are BonRow subclasses that render
 * themselves for a printer line of a given width through getTextForPos. A later line of the same
 * header kind overwrites the earlier values, while rows and payments accumulate.
 */
package com.melmeno.android.http.driver

import android.util.Log

class Bon {
    enum class Type(val value: Int) {
        COMMENT(1),
        FISCAL(2),
        INV(3),
        SHORT_INV(4),
        REFUND(5),
        INV_REFUND(6);
        companion object {
            /**
             * Maps a numeric code to its enum entry; a code with no entry, such as 0 or 7, makes
             * first throw NoSuchElementException, which getBonFromString lets propagate to its
             * caller.
             */
            fun fromInt(value: Int) = Type.values().first { it.value == value }
        }
    }

    /**
     * Stays COMMENT unless a "#*" line sets it.
     */
    var type: Type = Type.COMMENT
    var opNum: String? = null
    var opName: String? = null
    var unp: String? = null
    var tableNumber: String? = null
    var invNum: Long? = null
    var invEIK: String? = null
    var invZDDS: String? = null
    var invCompanyName: String? = null
    var invCompanyCity: String? = null
    var invCompanyAddress: String? = null
    var invCompanyMOL: String? = null
    var invReceiverName: String? = null
    var invFreeText1: String? = null
    var invFreeText2: String? = null
    var refMFM: String? = null
    var refSellBonNum: String? = null
    var refReason: String? = null
    var refSellDate: String? = null
    var refNumber: String? = null
    /**
     * Receipt lines in the order their commands appear in the input; payments are kept separately,
     * also in input order.
     */
    val rows = ArrayList<BonRow>()
    val payments = ArrayList<Payment>()
    /**
     * getBonFromString does not change this value.
     */
    var copyLastBon: Boolean = true

    var printZreport: Boolean = false
    var printXreport: Boolean = false
    var copyOfLastReceipt: Boolean = false
    var useEcrPluNomenclature: Boolean = false

    abstract class BonRow {
        abstract fun getTextForPos(lineLen: Int): String
    }

    class Payment(
            val type: Int,
            val typeName: String,
            val course: Double,
            val sum: Double,
            val currency: String = ""
    ) {
        val codes = arrayOf("P","N","C","D","I","J","K","L","M","Q","R")
        /**
         * Picks the letter by one-based payment type, so type 1 gives "P" and type 3 gives "C";
         * only types 1 to 11 have a letter, and any other type throws while the Payment is being
         * built.
         */
        val typeCode = codes[this.type - 1]
    }

    class Plu @Throws(Exception::class) constructor(
            val numb: String,
            val name: String,
            val price: Double,
            val qty: Double = 1.0,
            val watGroup: Int = 1
    ) : BonRow() {
        /**
         * Rejects a group number outside 1..8 when the object is built, which keeps
         * pluWatGroupText's index within its eight letters.
         */
        init {
            if (watGroup < 1 || watGroup > 8) {
                throw Exception("Данъчната група трябва да е между 1 и 8.")
            }
        }
        /**
         * Renders two lines joined by CRLF: numb and name laid out across lineLen by
         * MyHelper.addRightAligned, then a line with only the right-hand part "qty * price"
         * followed by "лв"; qty goes to roundTo with 3 places and price with 2.
         */
        override fun getTextForPos(lineLen: Int): String {
            val qtyStr = MyHelper.roundTo(qty, 3)
            val priceStr = MyHelper.roundTo(price, 2)
            return MyHelper.addRightAligned(numb, name, lineLen) + "\r\n" + MyHelper.addRightAligned("", "$qtyStr * ${priceStr}лв", lineLen)
        }
        /**
         * Maps group 1..8 to one of eight Cyrillic letters, e.g. group 2 gives "Б".
         */
        val pluWatGroupText: String get()
        {
            val watGroupTextArr = arrayOf("А","Б","В","Г","Д","Е","Ж","З")
            return watGroupTextArr[watGroup - 1]
        }

        override fun toString(): String {
            return "Plu(numb='$numb', name='$name', price=$price, qty=$qty, watGroup=$watGroup)"
        }
    }

    class Discount(val discType: String, val discSum: String) : BonRow() {
        override fun getTextForPos(lineLen: Int): String {
            return "TODO"
        }
    }

    class FreeText(private val text: String, val cmd: String? = null) : BonRow() {
        /**
         * A separator fills the whole line with the first character of text, e.g. "-" at lineLen 5
         * gives "-----"; an empty text has no first character and throws. Any other row returns
         * text unchanged and ignores lineLen.
         */
        override fun getTextForPos(lineLen: Int): String {
            if (cmd == "SEPARATOR")
                return "".padStart(lineLen, text[0])
            else
                return text
        }
    }

    companion object {
        @Throws(Exception::class)
        fun getBonFromString(str: String): Bon {
            val bon = Bon()
            // "\r\n" is listed first so a CRLF ending splits once; with "\r" first the pair would
            // leave an empty row between them. Empty rows match no prefix and add nothing.
            val strRows = str.split("\r\n","\r","\n")
            for (row in strRows) {
                Log.d(WebService.TAG, "Row: $row")

                if (row.startsWith("#*")) {
                    val paramStr = row.substring(2)
                    // Example: "#*2#5#Иван#X1" gives params ["2","5","Иван","X1"], so the type is
                    // FISCAL and opNum is "5". Fields past the fourth are ignored.
                    val params = paramStr.split("#")
                    if (params.size < 4) {
                        throw Exception("Липсват параметри от команда #*")
                    }
                    bon.type = Type.fromInt(params[0].toInt())
                    bon.opNum = params[1]
                    bon.opName = params[2]
                    bon.unp = params[3]
                } else if (row.startsWith("#!")) {
                    val paramStr = row.substring(2)
                    val params = paramStr.split("#")
                    if (params.size < 8) {
                        throw Exception("Липсват параметри от команда #!")
                    }
                    bon.invNum = params[0].toLong()
                    bon.invEIK = params[1]
                    bon.invZDDS = params[2]
                    bon.invCompanyName = params[3]
                    bon.invCompanyCity = params[4]
                    bon.invCompanyAddress = params[5]
                    bon.invCompanyMOL = params[6]
                    bon.invReceiverName = params[7]
                    // The ninth and tenth fields are optional and stay null when absent.
                    bon.invFreeText1 = params.getOrNull(8)
                    bon.invFreeText2 = params.getOrNull(9)
                } else if (row.startsWith("#&")) {
                    val paramStr = row.substring(2)
                    val params = paramStr.split("#")
                    if (params.size < 5) {
                        throw Exception("Липсват параметри от команда #&")
                    }
                    bon.refMFM         = params[0]
                    bon.refSellBonNum  = params[1]
                    bon.refReason      = params[2]
                    bon.refSellDate    = params[3]
                    bon.refNumber      = params[4]
                } else if (row.startsWith("#:")) {
                    // Tags match case-insensitively and are checked before the table test, so a
                    // styled row containing "Маса:" sets no table number. The text follows the tag
                    // whatever its case.
                    if (row.startsWith("#:BOLD#", true)) {
                        // Keeps the text after the tag up to the last "#", e.g. "#:BOLD#Здравей#"
                        // gives "Здравей"; without a closing "#" the whole remainder is kept. The
                        // style itself is not stored, so styled text becomes a plain FreeText.
                        bon.rows.add(FreeText(row.substring("#:BOLD#".length).substringBeforeLast("#")))
                    } else if (row.startsWith("#:ITALIC#", true)) {
                        bon.rows.add(FreeText(row.substring("#:ITALIC#".length).substringBeforeLast("#")))
                    } else if (row.startsWith("#:CONDENSED#", true)) {
                        bon.rows.add(FreeText(row.substring("#:CONDENSED#".length).substringBeforeLast("#")))
                    } else if (row.startsWith("#:UNDERLINE#", true)) {
                        bon.rows.add(FreeText(row.substring("#:UNDERLINE#".length).substringBeforeLast("#")))
                    } else if (row.startsWith("#:DBSTRIKE#", true)) {
                        bon.rows.add(FreeText(row.substring("#:DBSTRIKE#".length).substringBeforeLast("#")))
                    } else if (row.startsWith("#:DBWIDTH#", true)) {
                        bon.rows.add(FreeText(row.substring("#:DBWIDTH#".length).substringBeforeLast("#")))
                    } else if (row.startsWith("#:BARCODE#", true)) {
                        // barcodes are not printed
                    } else if (row.startsWith("#:QRCODE#", true)) {
                        // QR codes are not printed
                    } else if (row.startsWith("#:SEPARATOR#", true)) {
                        // The text's first character becomes the fill character when the row is
                        // rendered.
                        bon.rows.add(FreeText(row.substring("#:SEPARATOR#".length).substringBeforeLast("#"), cmd = "SEPARATOR"))
                    } else if (row.contains("Маса:")) {
                        // Takes the text after "Маса:" up to the next space or "#". For example,
                        // "#:#Маса: 12 Иван#" and "#:#Маса: 12#" give "12".
                        bon.tableNumber = row.substringAfter("Маса:")
                                .trimStart()
                                .substringBefore(" ").substringBefore("#").trimEnd()
                        // Besides setting the table number, the row is still printed as free text.
                        bon.rows.add(FreeText(row.substringAfter("#:#").substringBeforeLast("#")))
                    } else {
                        // If the row lacks "#:#", substringAfter returns the whole row, so "#:X#"
                        // yields "#:X".
                        bon.rows.add(FreeText(row.substringAfter("#:#").substringBeforeLast("#")))
                    }
                } else if (row.startsWith("#^")) {
                    val paramStr = row.substring(2)
                    val params = paramStr.split("#")
                    if (params.size < 5) {
                        throw Exception("Липсват параметри от команда #^")
                    }
                    bon.rows.add(Plu(
                            numb = params[0],
                            name = params[1],
                            price = params[2].toDouble(),
                            qty = params[3].toDouble(),
                            watGroup = params[4].toInt()
                    ))
                } else if (row.startsWith("#%")) {
                    val paramStr = row.substring(2)
                    val params = paramStr.split("#")
                    if (params.size < 2) {
                        throw Exception("Липсват параметри от команда #%")
                    }
                    // Both values are kept as the raw strings from the line.
                    bon.rows.add(Discount(discType = params[0], discSum = params[1]))
                } else if (row.startsWith("#$")) {
                    val paramStr = row.substring(2)
                    val params = paramStr.split("#")
                    if (params.size < 4) {
                        throw Exception("Липсват параметри от команда #$")
                    }
                    // Currency is taken only when there are exactly five fields; four fields, or
                    // six or more, leave it empty. E.g. "#$1#Брой#1#10.00" gives type 1, sum 10.0
                    // and currency "".
                    val currency = if (params.size == 5) params[4] else ""
                    bon.payments.add(Payment(
                            type        = params[0].toInt(),
                            typeName    = params[1],
                            course      = params[2].toDouble(),
                            sum         = params[3].toDouble(),
                            currency    = currency
                    ))
                } else if (row.startsWith("#@Z")) {
                    // Only the prefix is checked, so any text after "#@Z" is ignored.
                    bon.printZreport = true
                } else if (row.startsWith("#@X")) {
                    bon.printXreport = true
                } else if (row.startsWith("#@C")) {
                    bon.copyOfLastReceipt = true
                }
            }
            return bon
        }
    }
}
