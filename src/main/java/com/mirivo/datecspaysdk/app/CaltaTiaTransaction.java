/*
 * Collects the request fields for a terminal service call in a Bundle, checks them for the chosen
 * transaction type, and starts CaltaTiaService with them. Callers get a Builder from a type code
 * or an existing Bundle. Its setters write keyed entries straight into the transaction's Bundle,
 * and build() checks the fields that type needs before returning the same object. The getters read
 * those keys back, giving null or 0 when a key is absent, and money values are kept as integer
 * hundredths. startService copies the Bundle into an Intent together with a ResultReceiver, and
 * stopService must come after it because it stops through the Intent that startService saved.
 */
package com.mirivo.datecspaysdk.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An immutable-looking wrapper around a Bundle of request fields, created only through Builder,
 * which passes the fields to CaltaTiaService as intent extras.
 */
public class CaltaTiaTransaction {

    /**
     * Result codes that no code in this class reads or writes; they only give names to values
     * shared with callers.
     */
    public static final int TRANSACTION_RESULT_APPROVED    = 0;
    public static final int TRANSACTION_RESULT_DECLINED    = 1;
    public static final int TRANSACTION_RESULT_ERROR       = 2;

    /**
     * Type codes stored under "transaction_type". build() tests each of these codes by name, so a
     * new code added here must also be listed there, or build() throws "Invalid transaction type".
     */
    public static final int TRANSACTION_TYPE_PURCHASE                   = 0x01;
    public static final int TRANSACTION_TYPE_PURCHASE_CASHBACK          = 0x02;
    public static final int TRANSACTION_TYPE_PURCHASE_REFERENCE         = 0x03;
    public static final int TRANSACTION_TYPE_CASH_ADVANCE               = 0x04;
    public static final int TRANSACTION_TYPE_AUTHORIZATION              = 0x05;
    public static final int TRANSACTION_TYPE_PURCHASE_CODE              = 0x06;
    public static final int TRANSACTION_TYPE_VOID_PURCHASE              = 0x07;
    public static final int TRANSACTION_TYPE_VOID_CASH_ADVANCE          = 0x08;
    public static final int TRANSACTION_TYPE_VOID_AUTHORIZATION         = 0x09;
    public static final int TRANSACTION_TYPE_END_DAY                    = 0x0A;
    public static final int TRANSACTION_TYPE_DELETE_BATCH               = 0x0B;
    public static final int TRANSACTION_TYPE_CLEAR_REVERSAL             = 0x0C;
    public static final int TRANSACTION_TYPE_TEST_CONNECTION            = 0x0E;
    public static final int TRANSACTION_TYPE_TMS_UPDATE                 = 0x0F;
    public static final int TRANSACTION_TYPE_LAST_RECEIPT               = 0xC5;
    public static final int TRANSACTION_TYPE_SERVICE                    = 0xC2;
    public static final int TRANSACTION_TYPE_SET_DATE                   = 0xC1;
    public static final int TRANSACTION_TYPE_REPORT                     = 0xC0;
    public static final int TRANSACTION_TYPE_SEARCH_RECEIPT             = 0xC4;
    public static final int TRANSACTION_TYPE_DEVICE_INFORMATION         = 0xC3;
    public static final int TRANSACTION_TYPE_GET_MENU_INFO              = 0xC6;

    public static final int TRANSACTION_TYPE_CHECK_PASSWORDS            = 0x23;
    public static final int TRANSACTION_GET_PINPAD_STATUS               = 0x1A;

    public static final int TRANSACTION_EDIT_COMM_PARAM                 = 0x20;
    public static final int TRANSACTION_KEYS_COMMAND                    = 0x21;
    public static final int TRANSACTION_GET_SYMMETRIC_KEYS              = 0x1F;
    public static final int TRANSACTION_GET_PUBLIC_KEYS_LIST            = 0x1E;
    public static final int TRANSACTION_GET_READER_STATE                = 0x26;

    public static final int TRANSACTION_END                 = 0xC7;

    /**
     * Set only by startService and read only by stopService, so it holds the Intent from the most
     * recent start.
     */
    private Intent intent;

    /**
     * Stored by ordinal, so reordering the constants changes the integers sent. The constant zero
     * has ordinal 0, which is also what getPasswordType returns when no type was set.
     */
    public enum PasswordType { zero, MerchantPassword, BankPasswords, CustomPassword1, CustomPassword2, CustomPassword3, InternalPassword };
    /**
     * Also stored by ordinal. NO has ordinal 0, so an unset operation type reads back the same as
     * NO.
     */
    public enum KeysOperationType { NO, INIT_KEYS, INIT_KEYS_REMOTE, UPDATE_KEYS, UPDATE_KEYS_REMOTE, DECOMMISSION_KEYS, DECOMMISSION_KEYS_REMOTE };

    /**
     * Sole store of every field. The Builder writes into it directly, and getBundle and
     * startService expose this same object.
     */
    private Bundle           mBundle;

    /**
     * Private so that instances come only from Builder, which fills this empty Bundle or replaces
     * it with one the caller supplies.
     */
    private CaltaTiaTransaction() {
        mBundle = new Bundle();
    }

    public static Builder builder(int transactionType) {
        return new Builder(transactionType);
    }

    public static Builder builder(Bundle b) {
        return new Builder(b);
    }

    /**
     * Integer rather than int so that an absent key gives null instead of 0; build() reads this
     * value to pick its checks.
     */
    public Integer getTransactionType() {

        if (mBundle.containsKey("transaction_type")) {
            return mBundle.getInt("transaction_type");
        }

        return null;
    }

    public Integer getReceiptToSearch() {
        if (mBundle.containsKey("transaction_rec_to_search")) {
            return mBundle.getInt("transaction_rec_to_search");
        }
        return null;
    }

    public String getPassword() {
        if (mBundle.containsKey("transaction_password")) {
            return mBundle.getString("transaction_password");
        }
        return null;
    }
    /**
     * Returns 0 when unset, the same value as PasswordType.zero's ordinal, so "unset" and "zero"
     * cannot be told apart.
     */
    public int getPasswordType(){
        if (mBundle.containsKey("password_type")) {
            return mBundle.getInt("password_type");
        }
        return 0;
    }
    public String getHostIP(){
        if (mBundle.containsKey("host_ip")) {
            return mBundle.getString("host_ip");
        }
        return null;
    }
    public String getKeysIP(){
        if (mBundle.containsKey("keys_ip")) {
            return mBundle.getString("keys_ip");
        }
        return null;
    }
    public String getTmsIP(){
        if (mBundle.containsKey("tms_ip")) {
            return mBundle.getString("tms_ip");
        }
        return null;
    }

    public Integer getAmount() {

        if (mBundle.containsKey("transaction_amount")) {
            return mBundle.getInt("transaction_amount");
        }

        return null;
    }

    /**
     * Divides the stored hundredths by 100. For example, 1999 becomes 19.99 and then "19.99".
     * Locale.US keeps a dot as the decimal separator whatever the device locale is.
     */
    public String getAmountString() {

        final Integer amount = getAmount();

        if (amount != null) {
            return String.format(Locale.US, "%.2f", amount / 100d);
        }

        return null;
    }

    public Integer getAmountOther() {
        if (mBundle.containsKey("transaction_amount_other")) {
            return mBundle.getInt("transaction_amount_other");
        }
        return null;
    }

    public String getAmountOtherString() {
        final Integer amount = getAmountOther();
        if (amount != null) {
            return String.format(Locale.US, "%.2f", amount / 100d);
        }
        return null;
    }

    /**
     * Bundle.getString already returns null for an absent key, so no containsKey check is needed
     * here.
     */
    public String getReferenceCode() {
        return mBundle.getString("transaction_reference_code");
    }

    public Integer getService() {
        if (mBundle.containsKey("transaction_service")) {
            return mBundle.getInt("transaction_service");
        }
        return null;
    }

    /**
     * The service value is also held in hundredths, so 250 formats as "2.50".
     */
    public String getServiceString() {
        final Integer service = getService();
        if (service != null) {
            return String.format(Locale.US, "%.2f", service / 100d);
        }
        return null;
    }

    public String getRRN() {
        return mBundle.getString("transaction_reference_number");
    }

    public String getAuthorizationCode() {
        return mBundle.getString("transaction_authorization_code");
    }

    public byte[] getTags() {
        return mBundle.getByteArray("transaction_tags");
    }

    /**
     * This is the live Bundle, not a copy taken at build time, so changes made through it alter
     * fields that build() has already checked.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * Parses the text that setDate wrote, using the same pattern, into a Calendar in the default
     * time zone. If parsing fails, the stack trace is printed and null is returned, which build()
     * treats as a missing date for SET_DATE.
     */
    public Calendar getDate(){
        if (mBundle.containsKey("transaction_date")) {
            String dateStr = mBundle.getString("transaction_date");

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            Calendar calendar = Calendar.getInstance();
            try {
                final Date date = dateFormat.parse(dateStr);
                calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }

            return calendar;
        }
        return null;
    }

    /**
     * Every Bundle entry becomes an intent extra, and the receiver goes in beside them under
     * "receiver". Each call replaces the saved intent.
     */
    public void startService(Context context, ResultReceiver resultReceiver){
        intent = new Intent(context, CaltaTiaService.class);
        intent.putExtras(mBundle);
        intent.putExtra("receiver", resultReceiver);
        context.startService(intent);
    }

    /**
     * Stops using the intent saved by the last startService call, so it relies on startService
     * having run first on this object.
     */
    public void stopService(Context context){
        context.stopService(intent);
    }

    /**
     * Bundle.getInt gives 0 for an absent key, which equals the ordinal of KeysOperationType.NO.
     */
    public int getKeyOperationType(){
        return mBundle.getInt("KeysOperationType");
    }

    public static final class Builder {

        /**
         * The object being filled in. build() returns it without copying, so setter calls made
         * after build() still change the returned transaction.
         */
        CaltaTiaTransaction transaction;

        public Builder(int transactionType) {
            transaction = new CaltaTiaTransaction();
            transaction.mBundle.putInt("transaction_type", transactionType);
        }

        /**
         * Adopts the caller's Bundle itself rather than a copy. Later setters therefore write into
         * that Bundle, and any fields it already holds count in build().
         */
        public Builder(Bundle b) {
            transaction = new CaltaTiaTransaction();
            transaction.mBundle = b;
        }

        public CaltaTiaTransaction build() {

            // The type is read back from the Bundle, so a Builder made from a Bundle uses whatever
            // "transaction_type" that Bundle carries.
            final int transactionType = transaction.getTransactionType();

            // Each money-moving type requires a positive amount in hundredths. Zero and negative
            // values are rejected the same way as a missing amount.
            if (transactionType == TRANSACTION_TYPE_PURCHASE) {
                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
            } else if (transactionType == TRANSACTION_TYPE_PURCHASE_REFERENCE) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
                // This type also needs a positive service value. The reference string stored by
                // setReference is not checked here.
                Integer service = transaction.getService();
                if (service == null || service <= 0) {
                    throw new IllegalArgumentException("Invalid service");
                }

            }else if (transactionType == TRANSACTION_TYPE_PURCHASE_CASHBACK) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
                // Cashback needs both a positive main amount and a positive other amount. A
                // request for 1000 with a cashback of 0 fails at the second check.
                Integer amountOther = transaction.getAmountOther();
                if (amountOther == null || amountOther <= 0) {
                    throw new IllegalArgumentException("Invalid cashback amount");
                }

            }else if (transactionType == TRANSACTION_TYPE_CASH_ADVANCE) {
                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
            }else if (transactionType == TRANSACTION_TYPE_AUTHORIZATION) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }

            }else if (transactionType == TRANSACTION_TYPE_PURCHASE_CODE) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
                // An empty string counts as missing, the same as null, for both the reference
                // number and the authorization code.
                String rrn = transaction.getRRN();
                if (rrn == null || rrn.equals("")) {
                    throw new IllegalArgumentException("Reference number is mandatory");
                }
                String authCode = transaction.getAuthorizationCode();
                if (authCode == null || authCode.equals("")) {
                    throw new IllegalArgumentException("Authorization identifier is mandatory");
                }

            }else if (transactionType == TRANSACTION_TYPE_VOID_PURCHASE) {

                // All three void types run the same three checks as PURCHASE_CODE: a positive
                // amount, a non-empty reference number and a non-empty authorization code.
                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
                String rrn = transaction.getRRN();
                if (rrn == null || rrn.equals("")) {
                    throw new IllegalArgumentException("Reference number is mandatory");
                }
                String authCode = transaction.getAuthorizationCode();
                if (authCode == null || authCode.equals("")) {
                    throw new IllegalArgumentException("Authorization identifier is mandatory");
                }
            }else if (transactionType == TRANSACTION_TYPE_VOID_CASH_ADVANCE) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
                String rrn = transaction.getRRN();
                if (rrn == null || rrn.equals("")) {
                    throw new IllegalArgumentException("Reference number is mandatory");
                }
                String authCode = transaction.getAuthorizationCode();
                if (authCode == null || authCode.equals("")) {
                    throw new IllegalArgumentException("Authorization identifier is mandatory");
                }
            }else if (transactionType == TRANSACTION_TYPE_VOID_AUTHORIZATION) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
                String rrn = transaction.getRRN();
                if (rrn == null || rrn.equals("")) {
                    throw new IllegalArgumentException("Reference number is mandatory");
                }
                String authCode = transaction.getAuthorizationCode();
                if (authCode == null || authCode.equals("")) {
                    throw new IllegalArgumentException("Authorization identifier is mandatory");
                }
            }else if (transactionType == TRANSACTION_TYPE_SET_DATE){
                // getDate returns null both when no date was set and when the stored text fails to
                // parse, so either case ends here.
                if (transaction.getDate() == null){
                    throw new IllegalArgumentException("Transaction date is mandatory");
                }
            }else if (transactionType != TRANSACTION_TYPE_END_DAY
                    && transactionType != TRANSACTION_TYPE_SERVICE
                    && transactionType != TRANSACTION_TYPE_TEST_CONNECTION
                    && transactionType != TRANSACTION_TYPE_REPORT
                    && transactionType != TRANSACTION_TYPE_TMS_UPDATE
                    && transactionType != TRANSACTION_TYPE_DEVICE_INFORMATION
                    && transactionType != TRANSACTION_TYPE_SEARCH_RECEIPT
                    && transactionType != TRANSACTION_TYPE_LAST_RECEIPT
                    && transactionType != TRANSACTION_EDIT_COMM_PARAM
                    && transactionType != TRANSACTION_TYPE_GET_MENU_INFO
                    && transactionType != TRANSACTION_TYPE_CHECK_PASSWORDS
                    && transactionType != TRANSACTION_KEYS_COMMAND
                    && transactionType != TRANSACTION_GET_SYMMETRIC_KEYS
                    && transactionType != TRANSACTION_GET_PUBLIC_KEYS_LIST
                    && transactionType != TRANSACTION_TYPE_DELETE_BATCH
                    && transactionType != TRANSACTION_TYPE_CLEAR_REVERSAL
                    && transactionType != TRANSACTION_GET_PINPAD_STATUS
                    && transactionType != TRANSACTION_GET_READER_STATE
                    && transactionType != TRANSACTION_END) {
                throw new IllegalArgumentException("Invalid transaction type");
            }

            return transaction;

        }

        public Builder setReceiptToSearch(int receipt) {
            transaction.mBundle.putInt("transaction_rec_to_search", receipt);
            return this;
        }


        /**
         * The amount is taken as hundredths, so 1999 here means 19.99 to getAmountString.
         */
        public Builder setAmount(int amount) {
            transaction.mBundle.putInt("transaction_amount", amount);
            return this;
        }

        /**
         * The narrowing cast keeps only the low 32 bits, so values outside the int range wrap to a
         * different number.
         */
        public Builder setAmount(long amount) {
            return setAmount((int)amount);
        }

        /**
         * Scales whole units to hundredths and rounds half up. For example, 12.345 becomes 1234.5,
         * then Math.round gives 1235, which is then cast to int.
         */
        public Builder setAmount(double amount) {
            return setAmount((int)Math.round(amount * 100));
        }

        public Builder setAmountOther(int amountOther) {
            transaction.mBundle.putInt("transaction_amount_other", amountOther);
            return this;
        }

        public Builder setAmountOther(long amountOther) {
            return setAmountOther((int)amountOther);
        }

        public Builder setAmountOther(double amountOther) {
            // Uses the same rounding as setAmount(double), so 5.005 becomes 500.5 and then 501.
            return setAmountOther((int)Math.round(amountOther * 100));
        }

        public Builder setService(int service) {
            transaction.mBundle.putInt("transaction_service", service);

            return this;
        }

        public Builder setService(long service) {
            return setService((int)service);
        }

        public Builder setService(double service) {
            // Also converts whole units to hundredths, so 2.5 is stored as 250.
            return setService((int)Math.round(service * 100));
        }

        public Builder setReference(String reference) {
            transaction.mBundle.putString("transaction_reference_code", reference);
            return this;
        }

        public Builder setReferenceNumber(String rrn) {
            transaction.mBundle.putString("transaction_reference_number", rrn);
            return this;
        }

        public Builder setAuthorizationCode(String authCode) {
            transaction.mBundle.putString("transaction_authorization_code", authCode);
            return this;
        }

        public Builder setTags(byte[] tags) {
            transaction.mBundle.putByteArray("transaction_tags", tags);
            return this;
        }

        public Builder setDate(Calendar date){
            // Writes two-digit day, month, four-digit year and 24-hour time in the default time
            // zone, which is the pattern getDate parses back.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            String formattedDate = dateFormat.format(date.getTime());
            transaction.mBundle.putString("transaction_date", formattedDate);
            return this;
        }

        public Builder setPassword(String password){
            transaction.mBundle.putString("transaction_password", password);
            return this;
        }
        public Builder setHostAdress(String address){
            transaction.mBundle.putString("host_ip", address);
            return this;
        }
        public Builder setKeysLoadAddress(String address){
            transaction.mBundle.putString("keys_ip", address);
            return this;
        }
        public Builder setTmsAddress(String address){
            transaction.mBundle.putString("tms_ip", address);
            return this;
        }
        public Builder setKeysOperationType(KeysOperationType type){
            // Stores the enum's ordinal, so the receiver must use the same constant order to
            // decode it.
            transaction.mBundle.putInt("KeysOperationType", type.ordinal());
            return this;
        }
        public Builder setPasswordType(PasswordType type){
            // Stores the ordinal, so PasswordType.MerchantPassword is sent as 1 and
            // PasswordType.zero as 0.
            transaction.mBundle.putInt("password_type", type.ordinal());
            return this;
        }
    }
}
