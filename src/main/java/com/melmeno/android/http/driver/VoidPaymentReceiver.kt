/*
 * Receives a pinpad transaction result and stores it on the WebService as a VoidPaymentResponse.
 * The response holds the bundle's error_code, or 0 when the bundle has none.
 */
package com.melmeno.android.http.driver

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log

import com.caltaTia.pinpad.TransactionResultReceiver

class VoidPaymentReceiver(context: Context, private val service: WebService, handler: Handler) : TransactionResultReceiver(context,handler) {


    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        super.onReceiveResult(resultCode, resultData)
        Log.d(WebService.TAG, "TransactionResultReceiver resultData->" + (resultData?.toString() ?: ""))
        // Reset before checking the bundle, so a null or code-less result leaves 0 rather than an
        // older response.
        service.voidPaymentResponse = WebService.VoidPaymentResponse(0)

        if (resultData?.containsKey("error_code") == true) {
            service.voidPaymentResponse = WebService.VoidPaymentResponse(resultData.getInt("error_code"))
        }
    }
}
