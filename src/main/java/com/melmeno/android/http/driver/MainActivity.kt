/*
 * Builds the main screen and starts its supporting pieces: it installs a default
 * uncaught-exception handler, sets the locale, checks permissions, then inflates the layout and
 * shows the device IP. Four buttons each open a dialog through the fragment manager or a helper. A
 * start/stop button drives WebService, and its on/off choice is stored through AppSettings so
 * every later onCreate restores the same state.
 */
package com.melmeno.android.http.driver

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.melmeno.android.http.driver.dialogs.DialogLicense
import com.melmeno.android.http.driver.dialogs.DialogPrinters
import com.melmeno.android.http.driver.dialogs.PayTerminalDialog
import com.melmeno.android.http.driver.exceptions.MyUncaughtExceptionHandler
import com.melmeno.android.http.driver.updater.AppUpdateDialog

class MainActivity : AppCompatActivity() {

    private val TAG = "*** MainActivity ***"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        val ctx = this
        // Installed first so exceptions thrown by the later setup steps, on any thread without its
        // own handler, reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(MyUncaughtExceptionHandler(ctx))
        MyHelper.setLocale(applicationContext, "US")
        MyHelper.checkPermissions(ctx)

        setContentView(R.layout.activity_main)

        // A null address leaves only the prefix text on the label.
        findViewById<TextView>(R.id.tvDeviceIp).text = "Външно IP: ${MyHelper.getDeviceIpAddress() ?: ""}"

        findViewById<Button>(R.id.btnPrinters).setOnClickListener {
            DialogPrinters().show(supportFragmentManager, "DialogPrinters")
        }

        findViewById<Button>(R.id.btnPosPay).setOnClickListener {
            PayTerminalDialog.show(this)
        }

        findViewById<Button>(R.id.btnLicense).setOnClickListener {
            DialogLicense().show(supportFragmentManager, "DialogLicense")
        }

        findViewById<Button>(R.id.btnCheckForUpdate).setOnClickListener {
            AppUpdateDialog().show(supportFragmentManager, "AppUpdateDialog")
        }

        val btnStartService = findViewById<Button>(R.id.btnStartStop)
        // The saved flag decides whether the service is started when the activity is created, and
        // the button label is set to the action that would reverse it.
        if (AppSettings.shouldStartService(ctx)) {
            WebService.start(ctx)
            btnStartService.setText(R.string.btnStopService)
        } else {
            btnStartService.setText(R.string.btnStartService)
        }
        // Each tap saves the flipped flag before starting or stopping the service, so the stored
        // choice, the service and the label stay matched for the next launch.
        btnStartService.setOnClickListener {
            if (AppSettings.shouldStartService(ctx)) {
                AppSettings.saveShouldStartService(ctx, false)
                WebService.stop(ctx)
                btnStartService.setText(R.string.btnStartService)
            } else {
                AppSettings.saveShouldStartService(ctx, true)
                WebService.start(ctx)
                btnStartService.setText(R.string.btnStopService)
            }
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        super.onDestroy()
    }
}
