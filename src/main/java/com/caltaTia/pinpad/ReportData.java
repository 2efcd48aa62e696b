/*
 * Accumulates report totals one record at a time. add parses a BER-TLV record and adds it to one
 * count and amount pair chosen by its type. It also moves the running net total and, when a scheme
 * tag is present, that scheme's counters. The getters only read these sums, so they reflect every
 * add call so far.
 */
package com.caltaTia.pinpad;

import com.mirivo.datecspaysdk.Pinpad;
import com.mirivo.datecspaysdk.tlv.BerTlv;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Totals of the transaction records of a report. Amounts are in minor units. Each record counts
 * by its type (DF10) with its amount (81) and, for cashback, its other amount (9F04); voids count
 * apart and are taken off the total. The card scheme (DF00) totals hold every record's amount, the
 * voided part again in the voided total; AMEX with PIN counts as AMEX.
 */
public class ReportData {
    private int purchase_count, purchase_amount;
    private int purchase_void_count, purchase_void_amount;
    private int cashback_count, cashback_amount;
    private int cashback_void_count, cashback_void_amount;
    private int purchase_cashback_count, purchase_cashback_amount;
    private int purchase_cashback_void_count, purchase_cashback_void_amount;
    /**
     * Net amount: non-void amounts are added and void amounts subtracted.
     */
    private int total_amount;
    /**
     * Currency text of the last record that had DF27, or empty if none did.
     */
    private String currencyName = "";
    /**
     * Per scheme ordinal, an array of count, amount and voided amount.
     */
    private final Map<Integer, int[]> schemes = new HashMap<>();

    public void add(byte[] transactionData) {
        ByteBuffer bb = ByteBuffer.wrap(transactionData);
        Map<Integer, BerTlv> tags = new HashMap<>();
        while (bb.hasRemaining()) {
            BerTlv berTlv = BerTlv.create(bb);
            tags.put(berTlv.getTag().toIntValue(), berTlv);
        }
        // A missing type becomes -1, which hits the default branch, so the record adds nothing to
        // any total or scheme.
        int type = tags.containsKey(0xDF10) ? tags.get(0xDF10).getValueInt() : -1;
        int amount = tags.containsKey(0x81) ? tags.get(0x81).getValueInt() : 0;
        // 9F04 only separates a purchase-with-cashback void from a plain purchase void.
        int other = tags.containsKey(0x9F04) ? tags.get(0x9F04).getValueInt() : 0;
        // Read before the type check, so a record of an ignored type still sets the currency.
        if (tags.containsKey(0xDF27)) currencyName = tags.get(0xDF27).getValueString();

        boolean isVoid = false;
        switch (type) {
            // Types 1, 3 and 6 all count as purchases.
            case 1:
            case 3:
            case 6:
                purchase_count++;
                purchase_amount += amount;
                break;
            case 2:
                purchase_cashback_count++;
                purchase_cashback_amount += amount;
                break;
            case 4:
                cashback_count++;
                cashback_amount += amount;
                break;
            // For a type 7 void, any other amount above 0 marks it as a purchase-with-cashback
            // void.
            case 7:
                isVoid = true;
                if (other > 0) {
                    purchase_cashback_void_count++;
                    purchase_cashback_void_amount += amount;
                } else {
                    purchase_void_count++;
                    purchase_void_amount += amount;
                }
                break;
            case 8:
                isVoid = true;
                cashback_void_count++;
                cashback_void_amount += amount;
                break;
            default:
                return;
        }
        // For example, a purchase of 1000 and a void of 300 leave the total at 700.
        total_amount += isVoid ? -amount : amount;

        if (tags.containsKey(0xDF00)) {
            int cs = tags.get(0xDF00).getValueInt();
            // AMEX_PIN records fold into the AMEX ordinal, so the scheme getters always return 0
            // for the AMEX_PIN ordinal.
            if (cs == Pinpad.CardSchemeNames.AMEX_PIN.ordinal()) cs = Pinpad.CardSchemeNames.AMEX.ordinal();
            int[] s = schemes.computeIfAbsent(cs, k -> new int[3]);
            s[0]++;
            // Voids add to the scheme amount rather than subtract: a 1000 sale and a 300 void give
            // amount 1300 and voided 300.
            s[1] += amount;
            if (isVoid) s[2] += amount;
        }
    }

    public int getPurchase_count() { return purchase_count; }
    public int getPurchase_amount() { return purchase_amount; }
    public int getPurchase_void_count() { return purchase_void_count; }
    public int getPurchase_void_amount() { return purchase_void_amount; }
    public int getCashback_count() { return cashback_count; }
    public int getCashback_amount() { return cashback_amount; }
    public int getCashback_void_count() { return cashback_void_count; }
    public int getCashback_void_amount() { return cashback_void_amount; }
    public int getPurchase_cashback_count() { return purchase_cashback_count; }
    public int getPurchase_cashback_amount() { return purchase_cashback_amount; }
    public int getPurchase_cashback_void_count() { return purchase_cashback_void_count; }
    public int getPurchase_cashback_void_amount() { return purchase_cashback_void_amount; }
    public int getTotal_amount() { return total_amount; }
    public String getCurrencyName() { return currencyName; }

    /**
     * A scheme never seen gives 0 in all three getters.
     */
    public int getCardSchemeCount(int cs) {
        return schemes.containsKey(cs) ? schemes.get(cs)[0] : 0;
    }

    public int getCardSchemeAmount(int cs) {
        return schemes.containsKey(cs) ? schemes.get(cs)[1] : 0;
    }

    public int getCardSchemeAmountVoided(int cs) {
        return schemes.containsKey(cs) ? schemes.get(cs)[2] : 0;
    }
}
