/*
 * Stand-in for a Bluetooth fiscal printer speaking the framed protocol FPMelmeno sends:
 * <01><LEN><SEQ><CMD><data><05><4 checksum digits><03> in, and
 * <01><LEN><SEQ><CMD><data><04><6 status bytes><05><4 checksum digits><03> out, LEN offset by 32,
 * the checksum the sum of the bytes from LEN to 05 as four nibbles plus '0'. A frame with a wrong
 * checksum gets a NAK (15). It keeps the open receipt, its total and payments, the document and
 * invoice counters, the programmed PLUs and the day's turnover, refuses what the receipt's state
 * doesn't allow through the status bytes, and records every printed line.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FiscalPrinter extends BluetoothPrinter {
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final String GROUPS = "АБВГДЕЖЗ";

    enum Receipt { NONE, FISCAL, INVOICE, NON_FISCAL }

    /** Thrown with the status bit that tells the app why a command was refused. */
    static class Refused extends Exception {
        final int statusByte, bit;

        Refused(int statusByte, int bit, String why) {
            super(why);
            this.statusByte = statusByte;
            this.bit = bit;
        }
    }

    static Refused syntax(String why) { return new Refused(0, 0, why); }
    static Refused notAllowed(String why) { return new Refused(1, 1, why); }

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final List<String> printed = new ArrayList<>();
    private List<String> current = new ArrayList<>();
    private List<String> lastDocument = new ArrayList<>();
    private final Map<String, String[]> plus = new HashMap<>();
    private Receipt receipt = Receipt.NONE;
    private BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO, dayTurnover = BigDecimal.ZERO;
    private long lastDoc;
    private long invBegin, invCurrent, invEnd;
    private boolean invoiceClient;
    private String operator = "";

    public FiscalPrinter(String mac, String name) {
        super(mac, name);
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    public synchronized long getLastDoc() {
        return lastDoc;
    }

    @Override
    protected synchronized byte[] receive(byte[] data, int length) {
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            if (frame.size() == 0 && b != 0x01) continue;
            frame.write(b);
            byte[] f = frame.toByteArray();
            if (b == 0x03 && f.length >= 10 && f.length == (f[1] & 0xFF) - 32 + 6) {
                frame.reset();
                byte[] answer = answer(f);
                answers.write(answer, 0, answer.length);
            }
        }
        return answers.toByteArray();
    }

    private byte[] answer(byte[] f) {
        int n = f.length - 10;
        if (f[4 + n] != 0x05 || !checksum(f, 4 + n).equals(new String(f, 5 + n, 4, CP1251))) {
            return new byte[]{0x15};
        }
        int cmd = f[3] & 0xFF;
        String request = new String(f, 4, n, CP1251);
        byte[] status = status();
        String reply = "";
        try {
            reply = command(cmd, request);
            status = status();
        } catch (Refused r) {
            System.out.println("[" + name + "] refused 0x" + Integer.toHexString(cmd) + ": " + r.getMessage());
            status[r.statusByte] |= (byte) (1 << r.bit);
        }
        byte[] d = reply.getBytes(CP1251);
        byte[] out = new byte[d.length + 17];
        out[0] = 0x01;
        out[1] = (byte) (32 + 11 + d.length);
        out[2] = f[2];
        out[3] = f[3];
        System.arraycopy(d, 0, out, 4, d.length);
        out[4 + d.length] = 0x04;
        System.arraycopy(status, 0, out, 5 + d.length, 6);
        out[11 + d.length] = 0x05;
        System.arraycopy(checksum(out, 11 + d.length).getBytes(CP1251), 0, out, 12 + d.length, 4);
        out[16 + d.length] = 0x03;
        return out;
    }

    /** The sum of bytes 1..last as four nibbles, each plus '0'. */
    static String checksum(byte[] f, int last) {
        int sum = 0;
        for (int i = 1; i <= last; i++) sum += f[i] & 0xFF;
        StringBuilder sb = new StringBuilder();
        for (int shift = 12; shift >= 0; shift -= 4) sb.append((char) ('0' + ((sum >> shift) & 0xF)));
        return sb.toString();
    }

    /** Byte 2 bit 3: a fiscal receipt (or invoice) is open; bit 5: a non-fiscal one. */
    private byte[] status() {
        byte[] s = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80};
        if (receipt == Receipt.FISCAL || receipt == Receipt.INVOICE) s[2] |= 1 << 3;
        if (receipt == Receipt.NON_FISCAL) s[2] |= 1 << 5;
        return s;
    }

    private String command(int cmd, String req) throws Refused {
        switch (cmd) {
            case 0x5A: return name + ",BG,1.00,01Jan26,0000," + serial() + ",44" + mac.replace(":", "").substring(6);
            case 0x63: return "123456789,ТЕСТОВА ФИРМА";
            case 0x71: return String.valueOf(lastDoc);
            case 0x83: return "0,1.95583,EUR";
            case 0x4A: return new String(status(), CP1251);
            case 0x66: operator = field(req.split(",", -1), 2); return "P";
            case 0x26: expect(Receipt.NONE); receipt = Receipt.NON_FISCAL; print("СЛУЖЕБЕН БОН"); return "";
            case 0x2A: expect(Receipt.NON_FISCAL); print(req); return "";
            case 0x27: expect(Receipt.NON_FISCAL); return String.valueOf(close());
            case 0x30:
            case 0x90: return open(cmd, req.split(",", -1));
            case 0x36: expectFiscal(); print(req); return "";
            case 0x31: return sale(req);
            case 0x3A: return programmedSale(req);
            case 0x33: {
                expectFiscal();
                total = total.add(amount(field(req.split(",", -1), 1)));
                print("МЕЖДИННА СУМА " + money(total));
                return money(total);
            }
            case 0x35: return payment(req);
            case 0x39: {
                if (receipt != Receipt.INVOICE) throw notAllowed("no invoice open");
                for (String part : req.split("[\t\n]")) if (!part.isEmpty()) print(part);
                invoiceClient = true;
                return "";
            }
            case 0x38: return closeFiscal();
            case 0x3C: expectFiscal(); print("АНУЛИРАН"); receipt = Receipt.NONE; current = new ArrayList<>(); return "";
            case 0x42: return invoiceRange(req);
            case 0x45: {
                expect(Receipt.NONE);
                if (!req.equals("0") && !req.equals("2")) throw syntax("report " + req);
                print((req.equals("0") ? "Z" : "X") + "-ОТЧЕТ " + money(dayTurnover));
                if (req.equals("0")) dayTurnover = BigDecimal.ZERO;
                lastDocument = current;
                current = new ArrayList<>();
                return money(dayTurnover);
            }
            case 0x6D: {
                expect(Receipt.NONE);
                if (lastDocument.isEmpty()) throw notAllowed("no document to copy");
                List<String> copy = new ArrayList<>(lastDocument);
                print("КОПИЕ");
                for (String line : copy) print(line);
                current = new ArrayList<>();
                return "";
            }
            case 0x6B: return plu(req);
            default: throw new Refused(0, 1, "unknown command");
        }
    }

    private String serial() {
        return "ZK" + mac.replace(":", "").substring(6);
    }

    private String open(int cmd, String[] f) throws Refused {
        expect(Receipt.NONE);
        boolean invoice = f.length > 2 && f[2].equals("I");
        if (invoice && (invCurrent == 0 || invCurrent > invEnd)) throw notAllowed("no invoice numbers left");
        receipt = invoice ? Receipt.INVOICE : Receipt.FISCAL;
        total = BigDecimal.ZERO;
        paid = BigDecimal.ZERO;
        invoiceClient = false;
        print(invoice ? "ФАКТУРА № " + invCurrent : "ФИСКАЛЕН БОН");
        print(cmd == 0x90 ? field(f, 0) + " " + field(f, 1) : operator);
        return String.valueOf(lastDoc + 1);
    }

    /** "[code\n]name\t{group}{price}[*qty][,adjustment]" */
    private String sale(String req) throws Refused {
        expectFiscal();
        if (paid.signum() != 0) throw notAllowed("payment started");
        int tab = req.indexOf('\t');
        if (tab < 0 || tab + 1 >= req.length()) throw syntax("no group");
        String name = req.substring(0, tab);
        if (name.contains("\n")) name = name.substring(name.indexOf('\n') + 1);
        char group = req.charAt(tab + 1);
        if (GROUPS.indexOf(group) < 0) throw syntax("group " + group);
        String[] f = req.substring(tab + 2).split(",", -1);
        String[] pq = f[0].split("\\*");
        BigDecimal value = amount(pq[0]).multiply(pq.length > 1 ? amount(pq[1]) : BigDecimal.ONE);
        BigDecimal adjustment = f.length > 1 ? amount(f[1]) : BigDecimal.ZERO;
        total = total.add(value).add(adjustment);
        print(name + " " + money(value) + " " + group);
        if (adjustment.signum() != 0) print((adjustment.signum() < 0 ? "ОТСТЪПКА " : "НАДБАВКА ") + money(adjustment));
        return "";
    }

    /** "code*qty" of a programmed PLU. */
    private String programmedSale(String req) throws Refused {
        String[] f = req.split("\\*");
        String[] plu = plus.get(f[0]);
        if (plu == null) throw syntax("PLU " + f[0] + " is not programmed");
        return sale(f[0] + "\n" + plu[2] + "\t" + plu[0] + plu[1] + "*" + (f.length > 1 ? f[1] : "1"));
    }

    /** "name\n\t{code}[+]{sum}[,L | ,course,currency]": replies D{due} or R{change}, in hundredths. */
    private String payment(String req) throws Refused {
        expectFiscal();
        int tab = req.indexOf('\t');
        if (tab < 0 || tab + 1 >= req.length()) throw syntax("no payment");
        String[] f = req.substring(tab + 2).split(",", -1);
        BigDecimal sum = amount(f[0]);
        if (f.length == 3) sum = sum.multiply(amount(f[1]));
        paid = paid.add(sum);
        print("ПЛАЩАНЕ " + req.substring(0, tab).trim() + " " + money(sum));
        BigDecimal due = total.subtract(paid);
        String hundredths = due.abs().movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
        return (due.signum() > 0 ? "D" : "R") + hundredths + ",";
    }

    private String closeFiscal() throws Refused {
        expectFiscal();
        if (receipt == Receipt.INVOICE && !invoiceClient) throw notAllowed("no invoice client data");
        if (paid.signum() == 0) paid = total;
        if (paid.compareTo(total) < 0) throw notAllowed("not paid");
        print("ОБЩО " + money(total));
        dayTurnover = dayTurnover.add(total);
        if (receipt == Receipt.INVOICE) invCurrent++;
        return String.valueOf(close());
    }

    /** "" reads "begin,current,end"; "begin,end" sets a new range. */
    private String invoiceRange(String req) throws Refused {
        if (!req.isEmpty()) {
            expect(Receipt.NONE);
            String[] f = req.split(",");
            if (f.length != 2) throw syntax("range");
            invBegin = invCurrent = Long.parseLong(f[0]);
            invEnd = Long.parseLong(f[1]);
        }
        return invBegin + "," + invCurrent + "," + invEnd;
    }

    /** "R{code}" reads a PLU as "P,code,group,price,0,0,0,name"; "P{group}{code},1,{price},0,{name}" programs it. */
    private String plu(String req) throws Refused {
        if (req.startsWith("R")) {
            String code = req.substring(1);
            String[] p = plus.getOrDefault(code, new String[]{"А", "0.00", ""});
            return "P," + code + "," + p[0] + "," + p[1] + ",0,0,0," + p[2];
        }
        if (!req.startsWith("P") || req.length() < 3) throw syntax("PLU");
        String group = req.substring(1, 2);
        if (!GROUPS.contains(group)) throw syntax("group " + group);
        String[] f = req.substring(2).split(",", 5);
        if (f.length < 5) throw syntax("PLU fields");
        plus.put(f[0], new String[]{group, money(amount(f[2])), f[4]});
        return "P";
    }

    private long close() {
        lastDoc++;
        print("№ " + lastDoc);
        receipt = Receipt.NONE;
        lastDocument = current;
        current = new ArrayList<>();
        return lastDoc;
    }

    private void expect(Receipt state) throws Refused {
        if (receipt != state) throw notAllowed("receipt is " + receipt);
    }

    private void expectFiscal() throws Refused {
        if (receipt != Receipt.FISCAL && receipt != Receipt.INVOICE) throw notAllowed("no fiscal receipt open");
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static BigDecimal amount(String s) throws Refused {
        try {
            return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            throw syntax("number " + s);
        }
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private void print(String line) {
        current.add(line);
        printed.add(line);
        System.out.println("[" + name + "] " + line);
    }
}
