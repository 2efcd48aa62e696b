/*
 * Runs a card purchase through the CaltaTia SDK and reports the outcome to a bound WebService.
 * onCreate reads the amount and receipt row length from the intent. It then builds a purchase
 * transaction and starts it with a result receiver. onStart binds WebService and stores its
 * instance, and onStop unbinds it and clears that instance. Each handled result goes to the
 * service as an exception or as a PayResponse with a built receipt. finishActivity then dismisses
 * the SDK dialog, stops the transaction service and closes the activity.
 */
package com.melmeno.android.http.driver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.caltaTia.pinpad.CaltaTiaReceipt
import com.caltaTia.pinpad.TransactionDialog
import com.caltaTia.pinpad.TransactionResultReceiver
import com.mirivo.datecspaysdk.app.CaltaTiaTransaction

class PayActivity : AppCompatActivity() {

    /**
     * Set only while bound, between onServiceConnected and onStop; results arriving outside that
     * window are not forwarded.
     */
    internal var webService: WebService? = null
    internal var payResponse: WebService.PayResponse? = null
    internal val TAG: String = "*** PayActivity ***"
    var transaction: CaltaTiaTransaction? = null
    var transactionResultReceiver: TransactionResultReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyHelper.setLocale(this, "bg")

        setContentView(R.layout.activity_pay)

        // A missing amount falls back to 0.0, and a missing row length falls back to 31 characters
        // per receipt line.
        val checkoutAmount = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0)
        intent.getLongExtra(EXTRA_TIMEOUT, 600000L)
        val printRowLength = intent.getIntExtra(EXTRA_PRINT_ROW_LEN, 31)

        transaction = CaltaTiaTransaction.Builder(CaltaTiaTransaction.TRANSACTION_TYPE_PURCHASE)
                        .setAmount(checkoutAmount)
                        .setTags(TransactionResultReceiver.requestedTags())
                        .build()

        // Callbacks run on the main looper, so they can touch the activity and webService
        // directly.
        transactionResultReceiver = object : TransactionResultReceiver(this, Handler(Looper.getMainLooper())) {

            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

                super.onReceiveResult(resultCode, resultData)
                Log.d(TAG, "TransactionResultReceiver resultData->" + (resultData?.toString() ?: ""))
                // A null bundle, or one that matches no branch, leaves the activity open.
                if (resultData != null) {
                    // The checks run in order, so a general error_code wins even when transaction
                    // data is also present; only a nonzero transaction_error_code counts as a
                    // failure.
                    if (resultData.containsKey("error_code")) {
                        webService
                                ?.onPayExceptionReceived(Exception("TransactionResultReceiver error_code=${resultData.getInt("error_code")}"))
                        finishActivity()
                    } else if (resultData.containsKey("transaction_error_code") && resultData.getInt("transaction_error_code") != 0) {
                        webService
                                ?.onPayExceptionReceived(Exception("TransactionResultReceiver transaction_error_code=${resultData.getInt("transaction_error_code")}"))
                        finishActivity()
                    } else if (resultData.containsKey("transaction_data")) {

                        val caltaTiaReceipt = CaltaTiaReceipt(this@PayActivity, printRowLength).buildCaltaTiaReceipt(resultData.getByteArray("transaction_data"))
                        // Here transaction_error_code is 0 or absent, and Bundle.getInt returns 0
                        // for an absent key.
                        payResponse = WebService.PayResponse(resultData.getInt("transaction_error_code"),
                                resultData.getString("transaction_reference_number"),
                                resultData.getString("transaction_authorization_code"),
                                caltaTiaReceipt)
                        // If the service is unbound at this moment, the response is dropped, but
                        // the activity still finishes.
                        webService?.onPayResponseReceived(payResponse)
                        finishActivity()
                    }
                }
            }
        }

        transaction?.startService(this, transactionResultReceiver)
    }

    /**
     * Each handled result calls this once: it dismisses the dialog first, then stops the
     * transaction service and closes the activity.
     */
    internal fun finishActivity() {
        MyHelper.silent { transactionResultReceiver?.dismiss() }
        transaction?.stopService(this)
        finish()
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            webService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            webService = (service as WebService.LocalBinder).service
        }
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates WebService if it is not already running.
        bindService(Intent(this, WebService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        unbindService(serviceConnection)
        webService = null
    }

    /**
     * Dismisses the SDK's transaction dialog through the receiver's private mDialog field.
     */
    private fun TransactionResultReceiver.dismiss() {
        // getDeclaredField throws NoSuchFieldException if the receiver class has no mDialog field,
        // and the cast below throws if the field holds null.
        val targetField = TransactionResultReceiver::class.java.getDeclaredField("mDialog")
        targetField.setAccessible(true)
        val value = targetField.get(this)
        val dialog = value as TransactionDialog
        dialog.dismiss()
    }

    companion object {
        val EXTRA_AMOUNT: String = "EXTRA_AMOUNT"
        val EXTRA_TIMEOUT: String = "EXTRA_TIMEOUT"
        val EXTRA_PRINT_ROW_LEN: String = "EXTRA_PRINT_ROW_LEN"
    }
}
