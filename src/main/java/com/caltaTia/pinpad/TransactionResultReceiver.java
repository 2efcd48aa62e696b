/*
 * Turns result callbacks from a pinpad service into user-facing progress, error and result text,
 * shown through one TransactionDialog. Each callback carries an integer result code and a Bundle.
 * Code 3 arrives once per transaction record: report records are added to a running total, and
 * optionally to a detailed text. Code 1 then renders the final text according to the OperationType
 * set beforehand. Report state builds up in fields across callbacks and is never cleared, so one
 * instance serves one report run. Records arrive as BER-TLV byte arrays, and several methods
 * decode them into maps keyed by the tag's integer value.
 */
package com.caltaTia.pinpad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.mirivo.datecspaysdk.Pinpad;
import com.mirivo.datecspaysdk.app.CaltaTiaService;
import com.mirivo.datecspaysdk.app.CaltaTiaTransaction;
import com.mirivo.datecspaysdk.app.Translate;
import com.mirivo.datecspaysdk.tlv.BerTlv;
import com.mirivo.datecspaysdk.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A ResultReceiver whose callbacks run on the Handler passed to the constructor. UI calls on the
 * dialog therefore depend on that handler's thread.
 */
public class TransactionResultReceiver extends ResultReceiver {

    /**
     * Chooses how an approved completion (result code 1) is turned into text. load_key instead
     * closes the calling activity with a result.
     */
    public enum OperationType {
        opr_dev_menu_info,
        opr_dev_info,
        opr_reports,
        get_keys,
        no_receipt,
        receipt,

        load_key,
    }

    /**
     * Used for string resources, the dialogs and the radio buttons, so it must be a context that
     * can host UI.
     */
    private final Context ctx;
    private TransactionDialog mDialog;
    /**
     * Defaults to receipt when the two-argument constructor is used or setOperationType is never
     * called.
     */
    private OperationType mOperationType = OperationType.receipt;
    /**
     * When true, each report record also adds a per-transaction block, and the final text comes
     * from buildExtendedReport instead of the summary alone.
     */
    private boolean isDetailedReport;

    /**
     * Line width in characters for every report line and for CaltaTiaReceipt. Passing it to
     * alignRight, center and the dash rules keeps all columns aligned.
     */
    private int COL = 31;
    /**
     * Has no explicit Locale, so it uses the device default. It only formats digits and separators
     * here.
     */
    private SimpleDateFormat dateFormat_CaltaTia = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Nothing in this class sets it back to true, so the header comes from the first report record
     * this instance receives.
     */
    private boolean isFirstRecord = true;
    private String mReportHeader = "";

    /**
     * Accumulates counts and amounts from every record accepted by isReportTransaction.
     * collectReportData reads them.
     */
    private ReportData mAllTransactionsData = new ReportData();
    /**
     * Grows by string concatenation, one block per record, only while isDetailedReport is true at
     * the time each record arrives.
     */
    private String mExtendedReportAsString = "";

    /**
     * Creates the dialog at once but does not show it. Each result code shows it when needed.
     */
    public TransactionResultReceiver(Context ctx, Handler handler) {
        super(handler);
        this.ctx = ctx;
        mDialog = new TransactionDialog(ctx);
    }


    /**
     * Same as the two-argument constructor, but also fixes how an approved completion is rendered.
     */
    public TransactionResultReceiver(Context ctx, OperationType operationType, Handler handler) {
        super(handler);
        this.ctx = ctx;
        mDialog = new TransactionDialog(ctx);
        mOperationType = operationType;
    }

    /**
     * Must be called before the completion callback (code 1) to take effect, because that is the
     * only place mOperationType is read.
     */
    public void setOperationType(OperationType operationType) {
        mOperationType = operationType;
    }

    /**
     * Should be set before the first report record arrives. Records received earlier get no
     * detailed block, and the header's "detailed" title is decided by the first record.
     */
    public void setDetailedReport(boolean detailed) {
        isDetailedReport = detailed;
    }

    /**
     * Dispatches on resultCode. Every code except 3 shows the dialog. For the final code 1, the
     * text depends on the transaction result and mOperationType. Unknown codes fall through the
     * switch and do nothing.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle bundle) {
        String msg = "";
        switch (resultCode) {
            case 4: // status update from the pinpad
                mDialog.show();
                // The message id doubles as the status text. The one value SELECT_CHIP_APP opens
                // the application chooser instead.
                String id = bundle.getString("emv2_ui_message_id");
                if (id.equals("SELECT_CHIP_APP")) {
                    selectAppDialog(bundle);
                } else {
                    mDialog.setStatus(1, id, "");
                    mDialog.showProgressButton();
                }
                break;
            case 2: // operation failed
                mDialog.show();
                // Codes 2, 3 and 4 get their own resource text; code 4 also appends the pinpad's
                // numeric error. Any other value falls to the general error text.
                int code = bundle.getInt("error_code");
                switch (code) {
                    case 2:
                        msg = ctx.getString(R.string.invalid_data);
                        break;
                    case 3:
                        msg = ctx.getString(R.string.communication_error);
                        break;
                    case 4:
                        int err = bundle.getInt("pinpad_error_code");
                        msg = ctx.getString(R.string.pinpad_error) + err;
                        break;
                    default:
                        msg = ctx.getString(R.string.general_error);
                }
                // The service's own error message always follows the category text, separated by a
                // blank line.
                msg = msg + "\n\n" + bundle.getString("error_message");
                mDialog.setStatus(5, ctx.getString(R.string.EV_ERROR_PROCESSING), msg);
                mDialog.showOkButton();
                break;
            case 0: // operation started
                try {
                    mDialog.show();
                    mDialog.setStatus(0, "", "");
                    mDialog.showProgressButton();
                } catch (Exception e) {
                    mDialog.dismiss();
                    e.printStackTrace();
                }
                break;
            case 3: // one transaction record received
                // Record callbacks never touch the dialog. They only feed the report accumulators
                // that code 1 reads later.
                byte[] transactionData = bundle.getByteArray("transaction_data");
                // Records that fail the isReportTransaction filter are skipped entirely: no
                // header, no totals and no detailed block.
                if (isReportTransaction(transactionData)) {
                    if (isFirstRecord) {
                        mReportHeader = buildReportHeader(transactionData, readSysDateTime(), isDetailedReport);
                        isFirstRecord = false;
                    }
                    // Totals are taken for every accepted record, detailed or not. This is why the
                    // detailed report can still end with the summary.
                    mAllTransactionsData.add(transactionData);
                    if (isDetailedReport)
                        mExtendedReportAsString = mExtendedReportAsString + collectExtendedReportData(transactionData);
                }
                break;
            case 1: // operation completed
                mDialog.show();
                int result = bundle.getInt("transaction_result");
                // Only an approved result offers the receipt button. Declined and other results
                // get an OK button instead.
                if (result == CaltaTiaTransaction.TRANSACTION_RESULT_APPROVED) {
                    mDialog.showReceiptButton();
                    switch (mOperationType) {
                        case receipt:
                            // The receipt is built from the completion bundle's own
                            // transaction_data, not from records collected under code 3.
                            byte[] receiptData = bundle.getByteArray("transaction_data");
                            CaltaTiaReceipt caltaTiaReceipt = new CaltaTiaReceipt(ctx, COL);
                            msg = caltaTiaReceipt.buildCaltaTiaReceipt(receiptData);
                            break;
                        case no_receipt:
                            msg = ctx.getString(R.string.ok);
                            break;
                        case opr_reports:
                            // The detailed form already includes the header and summary. The plain
                            // form is the header followed by the summary.
                            msg = isDetailedReport ? buildExtendedReport() : mReportHeader + collectReportData();
                            break;
                        // bundle.get returns Object, so a missing key shows as the text "null" in
                        // the output.
                        case opr_dev_info:
                            msg = "\nDevice: " + bundle.get("model") +
                                    "\nSerial: " + bundle.get("serialNumber") +
                                    "\nVersion: " + bundle.get("version") +
                                    "\nID : " + bundle.get("terminalID") +
                                    "\nMENU :" + bundle.get("menuType");
                            break;
                        case opr_dev_menu_info:
                            StringBuilder menuInfo = new StringBuilder(
                                    "SERIAL NUMBER OF THE PINPAD :\n" + bundle.getString("serialNumber"));
                            menuInfo.append("\nTERMINAL ID OF THE PINPAD :\n" + bundle.getString("terminalID"));
                            menuInfo.append("\nMERCHANT ID OF THE PINPAD :\n" + bundle.getString("INFO_MID"));
                            menuInfo.append("\nSOFTWARE VERSION :\n" + bundle.getString("version"));
                            menuInfo.append("\nBUILD DATE:\n" + bundle.getString("INFO_SOFT_DATE") + "  " + bundle.getString("INFO_SOFT_TIME"));
                            menuInfo.append("\nAUTHORIZATION IP:\n" + bundle.getString("AUTH_IP") + ":" + bundle.getString("AUTH_PORT"));
                            menuInfo.append("\nKEY LOAD IP :\n" + bundle.getString("KEY_LOAD_IP") + ":" + bundle.getString("KEY_LOAD_PORT"));
                            menuInfo.append("\nTMS IP :\n" + bundle.getString("TMS_IP") + ":" + bundle.getString("TMS_PORT"));
                            menuInfo.append("\nAUTH NII HOST :\n" + bundle.getString("AUTH NII HOST"));
                            menuInfo.append("\nKMC NII HOST :\n" + bundle.getString("KMC_NII_HOS"));
                            menuInfo.append("\nSYSTEM KEYS STATE :\n" + bundle.getString("SYSTEM KEYS STATE"));
                            menuInfo.append("\n\n");
                            msg = menuInfo.toString();
                            break;
                        case get_keys:
                            try {
                                // The bytes are decoded as Windows-1251 text and three newlines
                                // are appended. If the charset is unavailable, the exception
                                // message becomes the text.
                                msg = new String(bundle.getByteArray("transaction_data"), "Cp1251") + "\n" + "\n" + "\n";
                            } catch (UnsupportedEncodingException e) {
                                msg = e.getMessage();
                                e.printStackTrace();
                            }
                            break;
                        case load_key:
                            // The dialog is dismissed first, because the hosting activity is
                            // finished right after with RESULT_OK. The intent carries the
                            // load-keys flag and a message for the caller.
                            mDialog.dismiss();
                            Activity activityLoadKey = PinpadActivity.activity;
                            Intent intentRL = new Intent("com.caltaTia.pinpad.TRANSACTION_RESULT");
                            intentRL.putExtra(ctx.getString(R.string.EXTRA_LOAD_KEYS_MODE), true);
                            // The message is read from the static PinpadActivity.activity
                            // reference, which must still be set when this callback arrives.
                            intentRL.putExtra(ctx.getString(R.string.EXTRA_RECEIPT), activityLoadKey.getString(R.string.enter_keys_loading_mode));
                            activityLoadKey.setResult(Activity.RESULT_OK, intentRL);
                            activityLoadKey.finish();
                            break;
                    }
                } else if (result == CaltaTiaTransaction.TRANSACTION_RESULT_DECLINED) {
                    int errCode = bundle.getInt("transaction_error_code");
                    msg = ctx.getString(R.string.transaction_declined) + "\n\n";

                    ByteBuffer bb = ByteBuffer.wrap(bundle.getByteArray("transaction_data"));
                    Map<Integer, BerTlv> tags = new HashMap<>();
                    while (bb.hasRemaining()) {
                        BerTlv berTlv = BerTlv.create(bb);
                        tags.put(berTlv.getTag().toIntValue(), berTlv);
                    }

                    // When both DF8004 and DF8005 are present, the message is replaced rather than
                    // appended to, so the "declined" prefix is dropped. It shows the DF8004
                    // integer followed by the DF8005 text.
                    if (tags.containsKey(0xDF8004) && tags.containsKey(0xDF8005)) {
                        msg = ctx.getString(R.string.canceled_max_amount) + " " + tags.get(0xDF8004).getValueInt() + " " + tags.get(0xDF8005).getValueString();
                    } else if (tags.containsKey(0xDF8006)) {
                        msg = ctx.getString(R.string.declined_pin_req);
                    } else {
                        // Otherwise the text is the translated pinpad error with its code in
                        // parentheses, then any host code from checkHostCode.
                        msg = msg + new Translate(ctx).getPinpadError(errCode) + " (" + errCode + ")" + "\n";
                        msg = msg + checkHostCode(bundle);
                    }
                    mDialog.showOkButton();
                } else {
                    // Covers every result that is neither approved nor declined, with the same
                    // error-plus-host-code text.
                    int errCode = bundle.getInt("transaction_error_code");
                    msg = ctx.getString(R.string.transaction_error) + "\n\n";
                    msg = msg + new Translate(ctx).getPinpadError(errCode) + " (" + errCode + ")" + "\n";
                    msg = msg + checkHostCode(bundle);
                    mDialog.showOkButton();
                }
                // Runs for every branch of code 1, including load_key after its dialog was
                // dismissed.
                mDialog.setStatus(5, ctx.getString(R.string.title_transaction_complete), msg);
                break;
        }
    }

    /**
     * Builds a modal chooser with one radio button per DFC101 label in transaction_data. The first
     * button starts checked. OK sends the zero-based position of the checked button to the pinpad.
     */
    private void selectAppDialog(Bundle b) {
        // The labels are decoded as Windows-1251. Because the map entry was put just before,
        // tags.get returns the current TLV, not an earlier one.
        ByteBuffer bb = ByteBuffer.wrap(b.getByteArray("transaction_data"));
        Map<Integer, BerTlv> tags = new HashMap<>();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setMessage("Select chip application");
        final RadioGroup rgroup = new RadioGroup(ctx);

        while (bb.hasRemaining()) {
            BerTlv tlv = BerTlv.create(bb);
            tags.put(tlv.getTag().toIntValue(), tlv);
            // One button per DFC101 entry, in the order the labels arrive.
            if (tlv.getTag().toIntValue() == 0xDFC101) {
                String appLabel = tags.get(0xDFC101).getValueString("Cp1251");
                RadioButton radioBtn = new RadioButton(ctx);
                radioBtn.setText(appLabel);
                rgroup.addView(radioBtn);
            }
        }
        rgroup.setPadding(18, 8, 18, 8);

        alertDialog.setView(rgroup);
        // Checking the first child means OK always has a selection to send unless the user changes
        // it.
        rgroup.check(rgroup.getChildAt(0).getId());

        // The listener runs on the UI thread. An IOException from the pinpad is shown on the main
        // dialog with an OK button, and the chooser stays open.
        alertDialog.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int checkedRadioButton = rgroup.getCheckedRadioButtonId();
                    View radioButton = rgroup.findViewById(checkedRadioButton);
                    // indexOfChild gives the position in arrival order, for example 1 for the
                    // second label received. That position is the single byte sent.
                    int index = rgroup.indexOfChild(radioButton);
                    // send the index of the chosen application to the pinpad
                    CaltaTiaService.getPinpad().startCommand((byte) 37, new byte[]{(byte) index});
                    dialog.cancel();
                } catch (IOException e) {
                    mDialog.setStatus(2, "", e.getMessage());
                    mDialog.showOkButton();
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Builds the summary: three pairs of operation totals, then one pair of lines per card scheme
     * with a nonzero count, then the overall balance. Each part is separated by 31-character dash
     * rules. Any exception is logged, and the text built so far is returned.
     */
    private String collectReportData() {
        StringBuilder sb = new StringBuilder();
        try {

            sb.append("\n");
            sb.append(StringUtils.center(ctx.getString(R.string.sumi_po_transakcii), COL) + "\n");
            sb.append("\n");
            // Counts are zero-padded to three digits, for example 7 becomes "007". Amounts go
            // through convert and are followed by the currency name.
            sb.append(alignToColumn(ctx.getString(R.string.purchase),
                    String.format("%03d", mAllTransactionsData.getPurchase_count()),
                    convert(mAllTransactionsData.getPurchase_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));
            sb.append(alignToColumn(ctx.getString(R.string.void_purchase),
                    String.format("%03d", mAllTransactionsData.getPurchase_void_count()),
                    convert(mAllTransactionsData.getPurchase_void_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));
            sb.append("\n");
            sb.append(alignToColumn(ctx.getString(R.string.cash_advance),
                    String.format("%03d", mAllTransactionsData.getCashback_count()),
                    convert(mAllTransactionsData.getCashback_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));
            sb.append(alignToColumn(ctx.getString(R.string.void_cash_advance),
                    String.format("%03d", mAllTransactionsData.getCashback_void_count()),
                    convert(mAllTransactionsData.getCashback_void_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));
            sb.append("\n");
            sb.append(alignToColumn(ctx.getString(R.string.purchase_cashback),
                    String.format("%03d", mAllTransactionsData.getPurchase_cashback_count()),
                    convert(mAllTransactionsData.getPurchase_cashback_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));
            sb.append(alignToColumn(ctx.getString(R.string.void_purchase),
                    String.format("%03d", mAllTransactionsData.getPurchase_cashback_void_count()),
                    convert(mAllTransactionsData.getPurchase_cashback_void_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));
            sb.append("\n");

            // Formatting one space into a field COL wide gives COL spaces; replacing them yields a
            // rule of COL dashes.
            sb.append(String.format("%" + COL + "s", " ").replace(" ", "-") + "\n");
            sb.append(StringUtils.center(ctx.getString(R.string.sumi_po_karti), COL) + "\n");
            sb.append("\n");

            for (Pinpad.CardSchemeNames scheme : Pinpad.CardSchemeNames.values()) {
                // AMEX with PIN is counted under AMEX, so it has no lines of its own
                if (scheme.equals(Pinpad.CardSchemeNames.AMEX_PIN)) {
                    continue;
                }
                // Scheme values are looked up in the report data by enum ordinal, so they depend
                // on the declaration order of Pinpad.CardSchemeNames.
                int cs = scheme.ordinal();
                // Schemes with no transactions are omitted entirely.
                if (mAllTransactionsData.getCardSchemeCount(cs) > 0) {
                    sb.append(
                            alignToColumn(
                                    Pinpad.CardSchemeNames.fromOrdinal(cs).name(),
                                    String.format("%03d", mAllTransactionsData.getCardSchemeCount(cs)),
                                    convert(mAllTransactionsData.getCardSchemeAmount(cs)) + " " + mAllTransactionsData.getCurrencyName(),
                                    COL
                            )
                    );
                    // The second line subtracts twice the voided amount. For example, an amount of
                    // 5000 with 1000 voided gives 3000, shown as "30.00".
                    sb.append(
                            alignToColumn(
                                    ctx.getString(R.string.balans),
                                    String.format("%03d", mAllTransactionsData.getCardSchemeCount(cs)),
                                    convert(mAllTransactionsData.getCardSchemeAmount(cs) - 2 * mAllTransactionsData.getCardSchemeAmountVoided(cs)) + " "
                                            + mAllTransactionsData.getCurrencyName(),
                                    COL
                            )
                    );
                }
            }

            sb.append("\n");
            sb.append(String.format("%" + COL + "s", " ").replace(" ", "-") + "\n");
            // The closing balance is the report's total amount, set between two dash rules.
            sb.append(
                    alignRight(
                            ctx.getString(R.string.balans),
                            convert(mAllTransactionsData.getTotal_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                            COL));
            sb.append(String.format("%" + COL + "s", " ").replace(" ", "-") + "\n");

        } catch (Exception e) {
            e.printStackTrace();

        }
        return sb.toString();
    }

    /**
     * Concatenates the header, the per-record blocks, a dash rule, the total line and then the
     * full summary from collectReportData.
     */
    private String buildExtendedReport() {
        return mReportHeader +
                mExtendedReportAsString +
                String.format("%" + COL + "s", " ").replace(" ", "-") + "\n" +
                alignRight(
                        ctx.getString(R.string.total),
                        convert(mAllTransactionsData.getTotal_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                        COL) +
                collectReportData();
    }

    /**
     * Returns an empty string when the bundle has no host code. Otherwise it returns the
     * translated host error followed by the code in parentheses, with no space between them.
     */
    private String checkHostCode(Bundle b) {
        if (b.containsKey("transaction_host_code")) {
            int hostCode = (int) b.get("transaction_host_code");
            return new Translate(ctx).getHostError(hostCode) + "(" + hostCode + ")";
        }
        return "";
    }

    /**
     * Parses the record as back-to-back TLVs, keeping the last occurrence of a repeated tag.
     * Accepts it only when DF05 equals 0, DF12 is not 1, and DF10 is neither 5 nor 9. A missing
     * DF05, DF12 or DF10 means rejection.
     */
    private boolean isReportTransaction(byte[] transactionData) {
        boolean report = false;
        ByteBuffer bb = ByteBuffer.wrap(transactionData);
        Map<Integer, BerTlv> tags = new HashMap<>();
        while (bb.hasRemaining()) {
            BerTlv berTlv = BerTlv.create(bb);
            tags.put(berTlv.getTag().toIntValue(), berTlv);
        }
        if (
                tags.containsKey(0xDF05)
                        && tags.get(0xDF05).getValueInt() == 0
                        && tags.containsKey(0xDF12)
                        && tags.get(0xDF12).getValueInt() != 1
                        && tags.containsKey(0xDF10)
                        && tags.get(0xDF10).getValueInt() != 5
                        && tags.get(0xDF10).getValueInt() != 9)
            report = true;

        return report;
    }

    /**
     * Every missing text tag becomes an empty line, so the header always has the same number of
     * lines. A missing DF61 prints as file "000".
     */
    private String buildReportHeader(byte[] transactionData, String printTimeAndDate, boolean isDetailed) {
        ByteBuffer bb = ByteBuffer.wrap(transactionData);
        Map<Integer, BerTlv> tags = new HashMap<>();
        while (bb.hasRemaining()) {
            BerTlv berTlv = BerTlv.create(bb);
            tags.put(berTlv.getTag().toIntValue(), berTlv);
        }
        // The three header lines and the merchant id decode as Windows-1251. The merchant name,
        // address and terminal id use getValueString's default decoding.
        String header2 = tags.containsKey(0xDF31) ? tags.get(0xDF31).getValueString("Cp1251") : "";
        String header3 = tags.containsKey(0xDF30) ? tags.get(0xDF30).getValueString("Cp1251") : "";
        String header4 = tags.containsKey(0xDF2F) ? tags.get(0xDF2F).getValueString("Cp1251") : "";
        String merchantName = tags.containsKey(0xDF29) ? tags.get(0xDF29).getValueString() : "";
        String merchantId = tags.containsKey(0xDF2E) ? tags.get(0xDF2E).getValueString("Cp1251") : "";
        String merchantAddress = tags.containsKey(0xDF28) ? tags.get(0xDF28).getValueString() : "";
        String terminalId = tags.containsKey(0x9F1C) ? tags.get(0x9F1C).getValueString() : "";
        int file = tags.containsKey(0xDF61) ? tags.get(0xDF61).getValueInt() : 0;

        StringBuilder sb = new StringBuilder();
        sb.append(header2 + "\n");
        sb.append(header3 + "\n");
        sb.append(header4 + "\n");
        sb.append(merchantName + "\n");
        sb.append(merchantId + "\n");
        sb.append(merchantAddress + "\n");
        sb.append(alignRight("", ctx.getString(R.string.terminal) + terminalId, COL));

        sb.append("\n");

        // The detailed-report title line, with a blank line after it, appears only in detailed
        // mode.
        if (isDetailed)
            sb.append(StringUtils.center(ctx.getString(R.string.detailed_report), COL) + "\n" + "\n");
        // Puts the file number on the left and the print time on the right of one COL-wide line.
        // alignRight already adds a newline, so this line is followed by a blank one.
        sb.append(alignRight(ctx.getString(R.string.file) + String.format("%03d", file), printTimeAndDate, COL) + "\n");

        return sb.toString();
    }

    /**
     * Codes 1 and 3 share the purchase text. Codes not listed, such as 11, 12, 13 or the -1 used
     * for a missing type, return the unrecognized-transaction text.
     */
    static String getTransactionType(Context ctx, int type) {
        switch (type) {
            case 1:
            case 3:
                return ctx.getString(R.string.purchase);
            case 2:
                return ctx.getString(R.string.purchase_cashback);
            case 4:
                return ctx.getString(R.string.cash_advance);
            case 5:
                return ctx.getString(R.string.authorization);
            case 6:
                return ctx.getString(R.string.purchase_code);
            case 7:
                return ctx.getString(R.string.void_purchase);
            case 8:
                return ctx.getString(R.string.void_cash_advance);
            case 9:
                return ctx.getString(R.string.void_authorization);
            case 10:
                return ctx.getString(R.string.end_of_day);
            case 15:
                return ctx.getString(R.string.tms_upadte);
            case 14:
                return ctx.getString(R.string.test_connection);
            default:
                return ctx.getString(R.string.unrecognized_transaction);
        }
    }

    /**
     * Builds one detailed block: card number and currency, type, date and time, amount, cash
     * advance, a file/id/auth line and an optional AC line, then a blank line. Any exception
     * during parsing returns an empty block.
     */
    private String collectExtendedReportData(byte[] transactionData) {
        if (transactionData == null)
            return "No Data.";

        StringBuilder extendedReportString = new StringBuilder();
        String currency = "";
        try {
            ByteBuffer bb = ByteBuffer.wrap(transactionData);
            Map<Integer, BerTlv> tags = new HashMap<>();
            while (bb.hasRemaining()) {
                BerTlv berTlv = BerTlv.create(bb);
                tags.put(berTlv.getTag().toIntValue(), berTlv);
            }

            // The 9F41 value is turned into decimal digits, two per byte, by bcdToString.
            String cardNumber = tags.containsKey(0x9F41)
                    ? bcdToString(tags.get(0x9F41).getValue())
                    : "";

            // The currency text from DF0A is right-aligned on the same line as the card number.
            currency = tags.containsKey(0xDF0A)
                    ? tags.get(0xDF0A).getValueString() : "";

            extendedReportString.append(alignRight(ctx.getString(R.string.NO) + cardNumber, currency, COL));

            String transactionDateAndTime = "";
            String amountText = "";
            String cashAdvance = "";
            String fileNum = "";
            String tid = "";
            String authorisationCode = "";
            int transactionType = -1;

            // Without DF10 the type stays -1, which getTransactionType reports as unrecognized.
            if (tags.containsKey(0xDF10)) {
                transactionType = tags.get(0xDF10).getValueInt();
            }

            // A type above 13 discards the card line already built, so such records add nothing to
            // the detailed report.
            if (transactionType > 13)
                return "";

            extendedReportString.append(getTransactionType(ctx, transactionType) + "\n");

            // Date and time are printed only when both 9A and 9F21 are present. Their hex digits
            // are reformatted by parseDate and parseTime.
            if (tags.containsKey(0x9A)
                    && tags.containsKey(0x9F21)) {
                String date = parseDate(tags.get(0x9A).getValueHexString());
                String time = parseTime(tags.get(0x9F21).getValueHexString());
                transactionDateAndTime = alignRight(date, time, COL);
                extendedReportString.append(transactionDateAndTime);
            }

            int amount = 0;
            int cashback = 0;

            if (tags.containsKey(0x81)
                    && tags.containsKey(0xDF27)) {

                // The value bytes are read as one hexadecimal number in cents. For example, hex
                // 00002710 is 10000, which prints as "100.00".
                amount = Integer.decode("0x" + tags.get(0x81).getValueHexString());
                amountText = alignRight(
                        ctx.getString(R.string.amount),
                        convert(amount) + " " + tags.get(0xDF27).getValueString(),
                        COL);
                extendedReportString.append(amountText);
            }

            // Same decoding as the amount, using 9F04, with the currency text from DF27.
            if (tags.containsKey(0x9F04)
                    && tags.containsKey(0xDF27)) {

                cashback = Integer.decode("0x" + tags.get(0x9F04).getValueHexString());
                cashAdvance = alignRight(
                        ctx.getString(R.string.cash_advance),
                        convert(cashback) + " " + tags.get(0xDF27).getValueString(),
                        COL);
                extendedReportString.append(cashAdvance);
            }

            // The file number is zero-padded to three digits. A missing id or authorisation code
            // leaves that slot empty, for example "007//".
            fileNum = String.format("%03d", tags.containsKey(0xDF61) ? tags.get(0xDF61).getValueInt() : 0);

            if (tags.containsKey(0xDF62)) {
                authorisationCode = tags.get(0xDF62).getValueString();
            }

            if (tags.containsKey(0x9F16)) {
                tid = tags.get(0x9F16).getValueString();
            }

            extendedReportString.append(fileNum + "/" + tid + "/" + authorisationCode + "\n");

            // The AC line is printed only when DF08 is present.
            if (tags.containsKey(0xDF08)) {
                extendedReportString.append("AC " + tags.get(0xDF08).getValueString() + "\n");
            }
            extendedReportString.append("\n");

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return extendedReportString.toString();
    }

    /**
     * Puts the label and count into the left half of the line (col / 2) and the amount on the
     * right. With COL 31, "Purchase" and " 003" give "Purchase   003", which is 14 characters. If
     * the left part plus the amount would exceed col, a newline pushes the amount onto the next
     * line.
     */
    private String alignToColumn(String label, String count, String amount, int col) {
        // The inner alignRight adds its own newline, which is removed so the left part stays on
        // one line.
        String part1 = alignRight(label, " " + count, col / 2).replace("\n", "");
        if (part1.length() + amount.length() > col) part1 += "\n";
        return alignRight(part1, amount, col);
    }

    /**
     * Pads so the right text ends on the line's last column before the newline. For example, with
     * "ab", "cd" and col 10, the result is "ab", four spaces, " cd" and a newline.
     */
    private String alignRight(String left, String right, int col) {
        // When the texts do not fit, col grows so the field width never goes below the text. The
        // two parts are then simply joined by one space.
        if (col < left.length() + right.length()) col = left.length() + right.length();
        return String.format("%s%" + (col - left.length()) + "s", left, " " + right + "\n");
    }

    /**
     * Reads an integer as cents and always uses a dot with two decimals, for example 12345 becomes
     * "123.45". Locale.US keeps the decimal separator fixed.
     */
    private String convert(int value) {
        return String.format(Locale.US, "%.2f", (double) value / 100);
    }

    /**
     * Reads six digits as HHmmss and rewrites them with colons, for example "143005" becomes
     * "14:30:05".
     */
    private String parseTime(String rawValue) {
        java.text.SimpleDateFormat sdf;
        Date d = null;
        sdf = new java.text.SimpleDateFormat("HHmmss");
        try {
            d = sdf.parse(rawValue);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        sdf = new java.text.SimpleDateFormat("HH:mm:ss");
        return sdf.format(d);
    }

    /**
     * Reads yyMMdd and writes dd/MM/yyyy. SimpleDateFormat picks the century for a two-digit year
     * relative to the current date.
     */
    private String parseDate(String rawValue) {
        java.text.SimpleDateFormat sdf;
        Date d = null;
        sdf = new java.text.SimpleDateFormat("yyMMdd");
        try {
            d = sdf.parse(rawValue);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        sdf = new java.text.SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(d);
    }

    /**
     * Splits a byte into its high and low nibbles and prints each as a decimal number. For
     * example, 0x12 gives "12" and 0x05 gives "05".
     */
    private String bcdToString(byte in) {
        byte buff = 0;
        byte in1H = 0;
        byte in1L = 0;
        buff |= (in & 0xf0); // получаем первый символ
        // The shift works on the byte promoted to a sign-extended int. For 0x98 the shifted value
        // narrows to 0xF9, and the mask on the next line reduces it to 9.
        buff >>>= (byte) 0x4; // сдвигаем вправо на 4 бита
        buff &= 0x0f;
        in1H = buff;
        buff = 0;
        buff |= (in & 0x0f); // получаем второй символ
        buff &= 0x0f;
        in1L = buff;

        return "" + in1H + in1L;
    }

    /**
     * Joins the per-byte results in array order, so the bytes 0x12 and 0x34 give "1234".
     */
    private String bcdToString(byte[] inBytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < inBytes.length; i++) {
            byte in = inBytes[i];
            s.append(bcdToString(in));
        }
        return s.toString();
    }

    /**
     * Reads the device clock at the moment the first report record arrives, for use as the
     * header's print time.
     */
    private String readSysDateTime() {
        Date date = Calendar.getInstance().getTime();
        return dateFormat_CaltaTia.format(date);
    }

    // Tags requested from the pinpad for each transaction record
    public static byte[] requestedTags() throws IOException {
        // Returns only tag identifiers, encoded by Tag.getBytes and written back to back with no
        // lengths or values. Their order follows the sequence of writes below.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(new Tag(0xdf7d).getBytes());
        buffer.write(new Tag(0xdf7e).getBytes());
        buffer.write(new Tag(0xdf7f).getBytes());
        buffer.write(new Tag(0x9f1a).getBytes());
        buffer.write(new Tag(0x81).getBytes());
        buffer.write(new Tag(0x9f04).getBytes());
        buffer.write(new Tag(0x9a).getBytes());
        buffer.write(new Tag(0x9f21).getBytes());
        buffer.write(new Tag(0x9f06).getBytes());
        buffer.write(new Tag(0x9f26).getBytes());
        buffer.write(new Tag(0x9f1c).getBytes());
        buffer.write(new Tag(0x9f16).getBytes());
        buffer.write(new Tag(0x5f2a).getBytes());
        buffer.write(new Tag(0x9f41).getBytes());
        buffer.write(new Tag(0x5f20).getBytes());
        buffer.write(new Tag(0xdf00).getBytes());
        buffer.write(new Tag(0xdf01).getBytes());
        buffer.write(new Tag(0xdf02).getBytes());
        buffer.write(new Tag(0xdf03).getBytes());
        buffer.write(new Tag(0xdf04).getBytes());
        buffer.write(new Tag(0xdf05).getBytes());
        buffer.write(new Tag(0xdf06).getBytes());
        buffer.write(new Tag(0xdf07).getBytes());
        buffer.write(new Tag(0xdf08).getBytes());
        buffer.write(new Tag(0xdf09).getBytes());
        buffer.write(new Tag(0xdf0a).getBytes());
        buffer.write(new Tag(0xdf10).getBytes());
        buffer.write(new Tag(0xdf19).getBytes());
        buffer.write(new Tag(0xdf23).getBytes());
        buffer.write(new Tag(0xdf24).getBytes());
        buffer.write(new Tag(0xdf25).getBytes());
        buffer.write(new Tag(0xdf26).getBytes());
        buffer.write(new Tag(0xdf27).getBytes());
        buffer.write(new Tag(0xdf28).getBytes());
        buffer.write(new Tag(0xdf29).getBytes());
        buffer.write(new Tag(0xdf2e).getBytes());
        buffer.write(new Tag(0xdf2f).getBytes());
        buffer.write(new Tag(0xdf30).getBytes());
        buffer.write(new Tag(0xdf31).getBytes());
        buffer.write(new Tag(0xdf60).getBytes());
        buffer.write(new Tag(0xdf61).getBytes());
        buffer.write(new Tag(0xdf62).getBytes());
        buffer.write(new Tag(0xdf63).getBytes());
        buffer.write(new Tag(0xdf64).getBytes());
        buffer.write(new Tag(0xdf79).getBytes());
        buffer.write(new Tag(0xdf12).getBytes());
        buffer.write(new Tag(0xdf8004).getBytes());
        buffer.write(new Tag(0xdf8005).getBytes());
        buffer.write(new Tag(0xdf0d).getBytes());
        buffer.write(new Tag(0x84).getBytes());
        return buffer.toByteArray();
    }
}
