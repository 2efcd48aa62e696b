/*
 * Builds receipt text from one record of back-to-back BER-TLV elements. The elements are parsed
 * into a map by tag, and each receipt line then looks up its tag. A missing tag gives an empty
 * value or leaves out that line. Labels and values share a line padded to the width by line, while
 * headers and the result are centered.
 */
package com.caltaTia.pinpad;

import android.content.Context;

import com.mirivo.datecspaysdk.Pinpad;
import com.mirivo.datecspaysdk.tlv.BerTlv;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The card receipt text of one transaction record (BER-TLV), laid out COL characters wide: the
 * merchant, terminal, date and time, transaction type, card, amount, reference and authorization
 * code, and the result.
 */
public class CaltaTiaReceipt {
    private final Context ctx;
    /**
     * Line width in characters, used both for centering and for padding in line.
     */
    private final int COL;

    public CaltaTiaReceipt(Context ctx, int col) {
        this.ctx = ctx;
        this.COL = col;
    }

    public String buildCaltaTiaReceipt(byte[] data) {
        // Keyed by tag number, so a repeated tag keeps only its last element; null data gives an
        // empty map and a receipt of labels only.
        Map<Integer, BerTlv> tags = new HashMap<>();
        if (data != null) {
            ByteBuffer bb = ByteBuffer.wrap(data);
            while (bb.hasRemaining()) {
                BerTlv berTlv = BerTlv.create(bb);
                tags.put(berTlv.getTag().toIntValue(), berTlv);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Up to three header lines in this tag order, each decoded as Cp1251 and centered.
        for (int tag : new int[]{0xDF31, 0xDF30, 0xDF2F}) {
            if (tags.containsKey(tag)) sb.append(StringUtils.center(tags.get(tag).getValueString("Cp1251"), COL)).append("\n");
        }
        sb.append(line(ctx.getString(R.string.terminal), text(tags, 0x9F1C)));
        sb.append(line("MID:", text(tags, 0x9F16)));
        // The date and time values are read as their hex digits, so YYMMDD is printed as
        // DD/MM/20YY and hhmmss as hh:mm:ss.
        if (tags.containsKey(0x9A) && tags.containsKey(0x9F21)) {
            String d = tags.get(0x9A).getValueHexString();
            String t = tags.get(0x9F21).getValueHexString();
            sb.append(line(d.substring(4, 6) + "/" + d.substring(2, 4) + "/20" + d.substring(0, 2),
                    t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6)));
        }
        // A missing DF10 passes -1 as the transaction type.
        sb.append("\n").append(StringUtils.center(TransactionResultReceiver.getTransactionType(ctx, tags.containsKey(0xDF10) ? tags.get(0xDF10).getValueInt() : -1), COL)).append("\n");
        if (tags.containsKey(0xDF00)) {
            // DF00 is an ordinal of the card scheme enum; its name labels the card line, with DF0A
            // beside it.
            sb.append(line(Pinpad.CardSchemeNames.fromOrdinal(tags.get(0xDF00).getValueInt()).name(), text(tags, 0xDF0A)));
        }
        // Tag 81 is in minor units: 12345 prints as 123.45, always with a dot under Locale.US, and
        // a missing amount prints 0.00.
        int amount = tags.containsKey(0x81) ? tags.get(0x81).getValueInt() : 0;
        sb.append(line(ctx.getString(R.string.amount),
                String.format(Locale.US, "%.2f", amount / 100.0) + " " + text(tags, 0xDF27)));
        sb.append(line("RRN:", text(tags, 0xDF01)));
        sb.append(line("AC:", text(tags, 0xDF02)));
        // Approved only when DF05 is present and 0; a missing DF05 prints the declined text.
        boolean approved = tags.containsKey(0xDF05) && tags.get(0xDF05).getValueInt() == 0;
        sb.append("\n").append(StringUtils.center(approved ? ctx.getString(R.string.approved) : ctx.getString(R.string.transaction_declined), COL)).append("\n");
        return sb.toString();
    }

    private static String text(Map<Integer, BerTlv> tags, int tag) {
        return tags.containsKey(tag) ? tags.get(tag).getValueString() : "";
    }

    /** The label on the left and the value on the right of one line. */
    private String line(String left, String right) {
        // Pads the line to exactly COL but leaves at least one space: with COL 32, a 10-character
        // label and an 8-character value get 14 spaces, and an over-long pair gets one space and
        // overflows.
        int gap = Math.max(1, COL - left.length() - right.length());
        return left + StringUtils.repeat(' ', gap) + right + "\n";
    }
}
