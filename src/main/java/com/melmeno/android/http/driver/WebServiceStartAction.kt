/*
 * Starts WebService through an intent that names its class, and picks the start call that suits
 * the device's API level.
 */
package com.melmeno.android.http.driver

import android.content.Context
import android.content.Intent
import android.os.Build

class WebServiceStartAction(
    private val context: Context
) {
    suspend operator fun invoke() {
        // From API 26 on, a service started this way must call startForeground soon after it
        // starts, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(
                Intent(
                    context,
                    WebService::class.java
                )
            )
        } else {
            // Older releases have no separate foreground start, so the plain call is used.
            context.startService(
                Intent(
                    context,
                    WebService::class.java
                )
            )
        }
    }
}
