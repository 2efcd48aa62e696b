/*
 * Starts WebService whenever a broadcast arrives and AppSettings.shouldStartService agrees; the
 * intent itself is ignored.
 */
package com.melmeno.android.http.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class OnPowerOnBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Nothing happens when the context is null.
        context?.let {
            if (AppSettings.shouldStartService(it)) {
                WebService.start(it)
            }
        }
    }
}
