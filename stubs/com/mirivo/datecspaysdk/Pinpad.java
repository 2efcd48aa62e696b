/*
 * Stand-in for the pinpad device the pay SDK drives: no card terminal exists here. It keeps a
 * test card's balance, the batch of today's records and the transactions it approved, and answers
 * each request through the ResultReceiver as the SDK does: 0 started, 4 a pinpad message, 3 one
 * report record, 1 done (transaction_result 0 approved, 1 declined) and 2 a failed request
 * (error_code, error_message). Records are BER-TLV with the requested tags.
 */
package com.mirivo.datecspaysdk;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.mirivo.datecspaysdk.tlv.BerTlv;
import com.mirivo.datecspaysdk.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Pinpad {

    /** The card schemes a record names in DF00 by ordinal. */
    public enum CardSchemeNames {
        VISA, MASTERCARD, MAESTRO, AMEX, AMEX_PIN, DINERS, JCB, UNIONPAY, BCARD;

        public static CardSchemeNames fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    public static final String TERMINAL_ID = "T0000001";
    public static final String MERCHANT_ID = "M00000000000001";
    public static final String SERIAL = "PP00000001";

    /** What the test card may still spend, in minor units. */
    private int cardBalance = 100000;
    private int sequence;
    private final Map<String, Approved> approved = new LinkedHashMap<>();
    private final List<byte[]> batch = new ArrayList<>();

    private static class Approved {
        final int amount;
        final String authCode;
        boolean voided;

        Approved(int amount, String authCode) {
            this.amount = amount;
            this.authCode = authCode;
        }
    }

    /** A command sent to the pinpad outside a transaction, such as the chosen chip application. */
    public synchronized void startCommand(byte command, byte[] data) throws IOException {
        if (data == null) throw new IOException("No data for command " + command);
    }

    public synchronized void process(Bundle request, ResultReceiver receiver) {
        if (receiver == null) return;
        receiver.send(0, new Bundle());
        Bundle message = new Bundle();
        message.putString("emv2_ui_message_id", "PRESENT_CARD");
        receiver.send(4, message);

        int type = request.getInt("transaction_type");
        Set<Integer> wanted = requestedTags(request.getByteArray("transaction_tags"));
        Bundle done = new Bundle();
        switch (type) {
            case 0x01: // purchase
            case 0x07: // void purchase
                transaction(type, request, wanted, receiver);
                return;
            case 0xC0: // report
            case 0x0A: // end of day
                for (byte[] record : batch) {
                    Bundle b = new Bundle();
                    b.putByteArray("transaction_data", filter(record, wanted));
                    receiver.send(3, b);
                }
                if (type == 0x0A) batch.clear();
                break;
            case 0xC3: // device information
                done.putString("model", "PINPAD-STANDIN");
                done.putString("serialNumber", SERIAL);
                done.putString("version", "1.0.0.0");
                done.putString("terminalID", TERMINAL_ID);
                done.putInt("menuType", 1);
                break;
            case 0xC6: // menu information
                done.putString("serialNumber", SERIAL);
                done.putString("terminalID", TERMINAL_ID);
                done.putString("INFO_MID", MERCHANT_ID);
                done.putString("version", "1.0.0.0");
                done.putString("INFO_SOFT_DATE", "01/01/2026");
                done.putString("INFO_SOFT_TIME", "00:00:00");
                done.putString("AUTH_IP", "127.0.0.1");
                done.putString("AUTH_PORT", "0");
                done.putString("KEY_LOAD_IP", "127.0.0.1");
                done.putString("KEY_LOAD_PORT", "0");
                done.putString("TMS_IP", "127.0.0.1");
                done.putString("TMS_PORT", "0");
                done.putString("AUTH NII HOST", "0001");
                done.putString("KMC_NII_HOS", "0002");
                done.putString("SYSTEM KEYS STATE", "KEK_AND_MAC_OK");
                break;
            case 0x1F: // symmetric keys
                done.putByteArray("transaction_data",
                        ("KEK: " + SERIAL + "\nMAC: " + TERMINAL_ID).getBytes(Charset.forName("Cp1251")));
                break;
            default:
                break;
        }
        done.putInt("transaction_result", 0);
        done.putInt("transaction_error_code", 0);
        receiver.send(1, done);
    }

    private void transaction(int type, Bundle request, Set<Integer> wanted, ResultReceiver receiver) {
        int amount = request.getInt("transaction_amount");
        String rrn;
        String authCode;
        int result = 0;
        int errorCode = 0;
        int hostCode = 0;
        if (type == 0x07) {
            rrn = request.getString("transaction_reference_number");
            authCode = request.getString("transaction_authorization_code");
            Approved original = rrn == null ? null : approved.get(rrn);
            if (original == null || original.voided || original.amount != amount
                    || !original.authCode.equals(authCode)) {
                Bundle error = new Bundle();
                error.putInt("error_code", 2);
                error.putString("error_message", "Няма одобрена транзакция " + rrn + "/" + authCode + " за тази сума.");
                receiver.send(2, error);
                return;
            }
            original.voided = true;
            cardBalance += amount;
        } else {
            sequence++;
            rrn = String.format("%012d", sequence);
            authCode = String.format("%06d", (sequence * 7919 + amount) % 1000000);
            if (amount > cardBalance) {
                result = 1;
                errorCode = 1;
                hostCode = 51;
            } else {
                cardBalance -= amount;
                approved.put(rrn, new Approved(amount, authCode));
            }
        }
        byte[] record = record(type, amount, rrn, result == 0 ? authCode : "", result);
        if (result == 0) batch.add(record);
        Bundle done = new Bundle();
        done.putInt("transaction_result", result);
        done.putInt("transaction_error_code", errorCode);
        if (result != 0) done.putInt("transaction_host_code", hostCode);
        done.putByteArray("transaction_data", filter(record, wanted));
        if (result == 0) {
            done.putString("transaction_reference_number", rrn);
            done.putString("transaction_authorization_code", authCode);
        }
        receiver.send(1, done);
    }

    private byte[] record(int type, int amount, String rrn, String authCode, int result) {
        Calendar now = Calendar.getInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Charset cp1251 = Charset.forName("Cp1251");
        tlv(out, 0xDF31, "ТЕСТОВ ТЪРГОВЕЦ".getBytes(cp1251));
        tlv(out, 0xDF30, "СОФИЯ".getBytes(cp1251));
        tlv(out, 0xDF2F, "УЛ. ТЕСТОВА 1".getBytes(cp1251));
        tlv(out, 0x9F1C, TERMINAL_ID.getBytes());
        tlv(out, 0x9F16, MERCHANT_ID.getBytes());
        tlv(out, 0x9A, bcd(now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)));
        tlv(out, 0x9F21, bcd(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
        tlv(out, 0x9F41, bcd(0, 0, sequence / 100 % 100, sequence % 100));
        tlv(out, 0xDF10, new byte[]{(byte) type});
        tlv(out, 0x81, ByteBuffer.allocate(4).putInt(amount).array());
        tlv(out, 0xDF27, "EUR".getBytes());
        tlv(out, 0xDF00, new byte[]{(byte) CardSchemeNames.VISA.ordinal()});
        tlv(out, 0xDF0A, "4000 00** **** 0002".getBytes());
        tlv(out, 0xDF01, rrn.getBytes());
        tlv(out, 0xDF02, authCode.getBytes());
        tlv(out, 0xDF05, new byte[]{(byte) result});
        tlv(out, 0xDF12, new byte[]{0});
        tlv(out, 0xDF61, new byte[]{1});
        return out.toByteArray();
    }

    private static byte[] bcd(int... pairs) {
        byte[] b = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++) b[i] = (byte) ((pairs[i] / 10) << 4 | pairs[i] % 10);
        return b;
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        byte[] id = new Tag(tag).getBytes();
        out.write(id, 0, id.length);
        if (value.length >= 0x80) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /** The requested tags: their identifier bytes back to back, read as BER tags. */
    private static Set<Integer> requestedTags(byte[] tags) {
        if (tags == null) return null;
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < tags.length; ) {
            int tag = tags[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int next;
                do {
                    next = tags[i++] & 0xFF;
                    tag = (tag << 8) | next;
                } while ((next & 0x80) != 0);
            }
            set.add(tag);
        }
        return set;
    }

    private static byte[] filter(byte[] record, Set<Integer> wanted) {
        if (wanted == null) return record;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer bb = ByteBuffer.wrap(record);
        while (bb.hasRemaining()) {
            BerTlv t = BerTlv.create(bb);
            if (wanted.contains(t.getTag().toIntValue())) tlv(out, t.getTag().toIntValue(), t.getValue());
        }
        return out.toByteArray();
    }
}
