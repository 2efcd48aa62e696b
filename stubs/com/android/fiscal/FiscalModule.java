/*
 * Stand-in for the fiscal memory and printer of the built-in fiscal module: it keeps the open
 * receipt, its total and payments, the slip counter, the operators and the day's turnover, refuses
 * commands that don't fit the receipt's state, and records every printed line.
 */
package com.android.fiscal;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FiscalModule {
    public enum Receipt { NONE, FISCAL, NON_FISCAL }

    private static final FiscalModule module = new FiscalModule();

    public static FiscalModule get() {
        return module;
    }

    public final String serial = "DT000001";
    public final String fmNumber = "02000001";
    public final String name = "FMP-P6X-BGR";

    private boolean on;
    private Receipt receipt = Receipt.NONE;
    private long total;
    private long paid;
    private long slipNumber;
    private long dayTurnover;
    private final Map<String, String> operatorNames = new HashMap<>();
    private final Map<String, String> operatorPasswords = new HashMap<>();
    private final List<String> current = new ArrayList<>();
    private List<String> lastDocument = new ArrayList<>();
    private final List<String> printed = new ArrayList<>();
    private final ByteArrayOutputStream commandLog = new ByteArrayOutputStream();

    public synchronized boolean isOn() { return on; }
    public synchronized void setOn(boolean on) { this.on = on; }
    public synchronized long getSlipNumber() { return slipNumber; }
    public synchronized List<String> getPrinted() { return new ArrayList<>(printed); }
    ByteArrayOutputStream commandLog() { return commandLog; }

    public synchronized String operatorName(String index) {
        return operatorNames.getOrDefault(index, "Оператор " + (Integer.parseInt(index) + 1));
    }

    public synchronized void setOperatorName(String index, String name) {
        operatorNames.put(index, name);
    }

    public synchronized String operatorPassword(String index) {
        return operatorPasswords.getOrDefault(index, index);
    }

    /** Command 255 keeps operator N's name and password at index N - 1. */
    public synchronized void openFiscal(String operator, String password, String unp) throws FiscalException {
        expect(Receipt.NONE);
        String index = String.valueOf(Integer.parseInt(operator) - 1);
        if (!operatorPassword(index).equals(password)) throw new FiscalException("Грешна парола на оператор " + operator);
        receipt = Receipt.FISCAL;
        total = 0;
        paid = 0;
        print("ФИСКАЛЕН БОН" + (unp.isEmpty() ? "" : " " + unp));
        print(operatorName(index));
    }

    public synchronized void openNonFiscal() throws FiscalException {
        expect(Receipt.NONE);
        receipt = Receipt.NON_FISCAL;
        print("СЛУЖЕБЕН БОН");
    }

    public synchronized void text(String text, boolean fiscal) throws FiscalException {
        expect(fiscal ? Receipt.FISCAL : Receipt.NON_FISCAL);
        print(text);
    }

    /** Adds price * quantity plus a signed adjustment; amounts in minor units. */
    public synchronized void sale(String name, String group, long amount, long adjustment) throws FiscalException {
        expect(Receipt.FISCAL);
        if (paid > 0) throw new FiscalException("Плащането е започнато");
        total += amount + adjustment;
        print(name + " " + money(amount) + " " + group);
        if (adjustment != 0) print((adjustment < 0 ? "ОТСТЪПКА " : "НАДБАВКА ") + money(adjustment));
    }

    public synchronized long subtotal(long adjustment) throws FiscalException {
        expect(Receipt.FISCAL);
        total += adjustment;
        print("МЕЖДИННА СУМА " + money(total));
        return total;
    }

    /** Returns what is still due (positive) or the change (zero or negative). */
    public synchronized long pay(String type, long amount) throws FiscalException {
        expect(Receipt.FISCAL);
        paid += amount;
        print("ПЛАЩАНЕ " + type + " " + money(amount));
        return total - paid;
    }

    public synchronized long closeFiscal() throws FiscalException {
        expect(Receipt.FISCAL);
        if (paid == 0) paid = total;
        if (paid < total) throw new FiscalException("Бонът не е платен");
        print("ОБЩО " + money(total));
        dayTurnover += total;
        return close();
    }

    public synchronized long closeNonFiscal() throws FiscalException {
        expect(Receipt.NON_FISCAL);
        return close();
    }

    public synchronized void cancel() throws FiscalException {
        expect(Receipt.FISCAL);
        print("АНУЛИРАН");
        receipt = Receipt.NONE;
        current.clear();
    }

    public synchronized void report(String type) throws FiscalException {
        expect(Receipt.NONE);
        print(type + "-ОТЧЕТ " + money(dayTurnover));
        if (type.equals("Z")) dayTurnover = 0;
        lastDocument = new ArrayList<>(current);
        current.clear();
    }

    public synchronized void copyLast() throws FiscalException {
        expect(Receipt.NONE);
        if (lastDocument.isEmpty()) throw new FiscalException("Няма документ за копие");
        print("КОПИЕ");
        for (String line : lastDocument) print(line);
        current.clear();
    }

    private long close() {
        slipNumber++;
        print("№ " + slipNumber);
        receipt = Receipt.NONE;
        lastDocument = new ArrayList<>(current);
        current.clear();
        return slipNumber;
    }

    private void expect(Receipt state) throws FiscalException {
        if (receipt != state) throw new FiscalException("Командата не е позволена: " + receipt);
    }

    private void print(String line) {
        current.add(line);
        printed.add(line);
        System.out.println("[fiscal module] " + line);
    }

    private static String money(long minor) {
        return String.format(java.util.Locale.US, "%.2f", minor / 100.0);
    }

    public static class FiscalException extends Exception {
        public FiscalException(String message) {
            super(message);
        }
    }
}
