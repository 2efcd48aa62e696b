/*
 * Shows a full-width pay terminal dialog that can't be cancelled and starts test purchases from
 * it. The object holds one dialog and reuses it while show() gets the same context. The test
 * methods read that dialog's context, so show() must have run first. testPayWithService sends a
 * 0.01 purchase to a service, with results delivered on the main looper. testPayWithActivity opens
 * the pinpad screen for an amount of 1 and leaves it open after the transaction.
 */
package com.melmeno.android.http.driver.dialogs

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.Button
import com.mirivo.datecspaysdk.app.CaltaTiaTransaction
import com.caltaTia.pinpad.PinpadActivity
import com.caltaTia.pinpad.TransactionResultReceiver
import com.melmeno.android.http.driver.MyHelper
import com.melmeno.android.http.driver.PayActivity
import com.melmeno.android.http.driver.R

object PayTerminalDialog {

    private val TAG = PayTerminalDialog::class.java.simpleName
    /**
     * Created on the first show() and kept while show() is called from the same activity; another
     * activity gets a new one.
     */
    private var dialog: Dialog? = null

    fun show(context: Context) {
        // The dialog's context wraps the one it was made with.
        if ((dialog?.context as ContextWrapper?)?.baseContext != context) {
            // On the first call dialog is null, so the comparison is null != context and a new
            // dialog is built.
            dialog = Dialog(context)
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog!!.setContentView(R.layout.dialog_pay_terminal)
            dialog!!.setCancelable(false)

            MyHelper.setFullWidth(dialog!!)

            val btnCancel = dialog!!.findViewById<Button>(R.id.btnClose)
            // Dismissing keeps the instance, so the next show() from the same context shows it
            // again.
            btnCancel.setOnClickListener { dialog!!.dismiss() }
        }

        dialog!!.show()
        // This runs on every show(), including reuse, and replaces the previous listener.
        val btn = dialog!!.findViewById<Button>(R.id.btnTest)
        btn.setOnClickListener {
            testPayWithService()
        }
    }

    fun testPay(context: Context) {
        val intent = Intent()
        intent.setClass(context, PayActivity::class.java)
        intent.putExtra(PayActivity.EXTRA_AMOUNT, 0.01)
    }

    fun testPayWithService() {
        val transaction = CaltaTiaTransaction.Builder(CaltaTiaTransaction.TRANSACTION_TYPE_PURCHASE)
                .setAmount(0.01)
                .setTags(TransactionResultReceiver.requestedTags())
                .build()
        // Throws if show() has never been called.
        val context = dialog!!.context
        transaction.startService(context, TransactionResultReceiver(context, Handler(Looper.getMainLooper())))
    }

    fun testPayWithActivity() {
        val context = dialog!!.context
        val intent = Intent(context, PinpadActivity::class.java)
        intent.putExtra(PinpadActivity.EXTRA_AMOUNT_TO_PAY, 1)
        intent.putExtra(PinpadActivity.EXTRA_CLOSE_AFTER_TRANSACTION, false)
        dialog!!.context.startActivity(intent)
    }
}
