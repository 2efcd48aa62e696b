/*
 * Stand-in for the fiscal module SDK's protocol class for the built-in FMP-P6X module: each command
 * FPBlueCash calls is written to the connection and carried out on the stand-in FiscalModule;
 * answers are Bundles keyed as the SDK names its answer fields. A refused command throws.
 */
package com.mirivo.bluecashSDK.sdk.model;

import android.os.Bundle;

import com.android.fiscal.FiscalModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;

public class FMP_P6X_BGR {
    private final OutputStream out;
    private final Charset charset;
    private final FiscalModule module = FiscalModule.get();
    private boolean closed;

    public FMP_P6X_BGR(InputStream in, OutputStream out, Charset charset) {
        this.out = out;
        this.charset = charset;
    }

    private void send(int command, String... args) throws IOException {
        if (closed) throw new IOException("Connection closed");
        out.write((command + "\t" + String.join("\t", args) + "\n").getBytes(charset));
    }

    private static long minor(String amount) {
        return new BigDecimal(amount).movePointRight(2).longValue();
    }

    private static Bundle answer(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    public Bundle command38Variant0Version0() throws Exception {
        send(38);
        module.openNonFiscal();
        return new Bundle();
    }

    public Bundle command39Variant0Version0() throws Exception {
        send(39);
        return answer("slipNumber", String.valueOf(module.closeNonFiscal()));
    }

    public Bundle command42Variant0Version0(String text) throws Exception {
        send(42, text);
        module.text(text, false);
        return new Bundle();
    }

    public Bundle command48Variant0Version0(String operator, String password, String unp, String table, String invoice) throws Exception {
        send(48, operator, password, unp, table, invoice);
        module.openFiscal(operator, password, unp);
        return new Bundle();
    }

    public Bundle command48Variant0Version0(String operator, String password, String table, String invoice) throws Exception {
        send(48, operator, password, table, invoice);
        module.openFiscal(operator, password, "");
        return new Bundle();
    }

    public Bundle command49Variant0Version0(String name, String vatGroup, String price, String quantity,
                                            String discountType, String discountValue, String department) throws Exception {
        send(49, name, vatGroup, price, quantity, discountType, discountValue, department);
        int group = Integer.parseInt(vatGroup);
        if (group < 1 || group > 8) throw new FiscalModule.FiscalException("Невалидна данъчна група " + vatGroup);
        long amount = new BigDecimal(price).multiply(new BigDecimal(quantity)).movePointRight(2).longValue();
        module.sale(name, vatGroup, amount, discountType.equals("0") ? 0 : minor(discountValue));
        return new Bundle();
    }

    public Bundle command51Variant0Version0(String print, String display, String discountType, String discountValue) throws Exception {
        send(51, print, display, discountType, discountValue);
        long subtotal = module.subtotal(discountType.equals("0") ? 0 : minor(discountValue));
        return answer("subtotal", String.valueOf(subtotal));
    }

    public Bundle command53Variant0Version0(String payType, String amount) throws Exception {
        send(53, payType, amount);
        long due = module.pay(payType, minor(amount));
        Bundle b = answer("status", due > 0 ? "D" : "R");
        b.putString("amount", String.valueOf(Math.abs(due)));
        return b;
    }

    public Bundle command54Variant0Version0(String text) throws Exception {
        send(54, text);
        module.text(text, true);
        return new Bundle();
    }

    public Bundle command56Variant0Version0() throws Exception {
        send(56);
        return answer("slipNumber", String.valueOf(module.closeFiscal()));
    }

    public Bundle command60Variant0Version0() throws Exception {
        send(60);
        module.cancel();
        return new Bundle();
    }

    public Bundle command69Variant0Version0(String type) throws Exception {
        send(69, type);
        module.report(type);
        return new Bundle();
    }

    public Bundle command90Variant0Version0() throws Exception {
        send(90);
        Bundle b = answer("device name", module.name);
        b.putString("fMNumber", module.fmNumber);
        return b;
    }

    public Bundle command109Variant0Version0() throws Exception {
        send(109);
        module.copyLast();
        return new Bundle();
    }

    public Bundle Command255Read(FiscalProtocolC.cmd255Name name, String index) throws Exception {
        send(255, name.name(), index);
        switch (name) {
            case IDnumber: return answer("VarValue", module.serial);
            case nFBon: return answer("VarValue", String.valueOf(module.getSlipNumber()));
            case OperName: return answer("VarValue", module.operatorName(index));
            default: return answer("VarValue", module.operatorPassword(index));
        }
    }

    public Bundle Command255Write(FiscalProtocolC.cmd255Name name, String index, String value) throws Exception {
        send(255, name.name(), index, value);
        if (name != FiscalProtocolC.cmd255Name.OperName) throw new FiscalModule.FiscalException("Read-only " + name);
        module.setOperatorName(index, value);
        return new Bundle();
    }

    public void close() {
        closed = true;
    }
}
