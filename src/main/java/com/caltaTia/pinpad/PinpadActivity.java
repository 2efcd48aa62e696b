/*
 * Starts a purchase through the pinpad service in onCreate and takes its results on the main
 * thread through a TransactionResultReceiver subclass. onDestroy stops the service and clears the
 * static activity reference. With close-after set, result codes 1 and 2 end the activity,
 * returning the raw record bytes in the result intent.
 */
package com.caltaTia.pinpad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.mirivo.datecspaysdk.app.CaltaTiaTransaction;

/**
 * Runs one purchase of EXTRA_AMOUNT_TO_PAY (minor units) and shows it in the transaction dialog.
 * With EXTRA_CLOSE_AFTER_TRANSACTION it finishes when the pinpad answers, handing back the text.
 */
public class PinpadActivity extends AppCompatActivity {
    public static final String EXTRA_AMOUNT_TO_PAY = "EXTRA_AMOUNT_TO_PAY";
    public static final String EXTRA_CLOSE_AFTER_TRANSACTION = "EXTRA_CLOSE_AFTER_TRANSACTION";

    /** The running instance, which a transaction result may finish. */
    public static Activity activity;

    private CaltaTiaTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the transaction starts, so a result can already find this instance.
        activity = this;
        final boolean closeAfter = getIntent().getBooleanExtra(EXTRA_CLOSE_AFTER_TRANSACTION, false);
        try {
            transaction = CaltaTiaTransaction.builder(CaltaTiaTransaction.TRANSACTION_TYPE_PURCHASE)
                    .setAmount(getIntent().getIntExtra(EXTRA_AMOUNT_TO_PAY, 0))
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();
        } catch (Exception e) {
            // When the transaction can't be built, the activity closes without setting a result.
            e.printStackTrace();
            finish();
            return;
        }
        transaction.startService(this, new TransactionResultReceiver(this, new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle bundle) {
                // The base receiver handles the result first, before the activity may close.
                super.onReceiveResult(resultCode, bundle);
                if (closeAfter && (resultCode == 1 || resultCode == 2)) {
                    Intent result = new Intent("com.caltaTia.pinpad.TRANSACTION_RESULT");
                    result.putExtra(getString(R.string.EXTRA_RECEIPT), bundle.getByteArray("transaction_data"));
                    // RESULT_OK needs code 1 and a transaction_result of 0; code 2, or code 1 with
                    // any other result, returns RESULT_CANCELED with the same data.
                    setResult(resultCode == 1 && bundle.getInt("transaction_result") == 0 ? RESULT_OK : RESULT_CANCELED, result);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (transaction != null) transaction.stopService(this);
        // Cleared only if it still points here, so a newer instance that already registered isn't
        // dropped.
        if (activity == this) activity = null;
        super.onDestroy();
    }
}
