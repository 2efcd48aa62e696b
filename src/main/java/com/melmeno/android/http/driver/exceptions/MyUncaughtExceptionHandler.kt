/*
 * Handles a thread's uncaught throwable by logging it to file, printing its trace and killing the
 * process.
 */
package com.melmeno.android.http.driver.exceptions

import android.content.Context
import android.os.Process
import com.melmeno.android.http.driver.MyHelper

/**
 * Logs an uncaught exception to Log/Exceptions.txt and ends the process, as the app's coroutine
 * handler does.
 */
class MyUncaughtExceptionHandler(private val ctx: Context) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        // A throwable that isn't an Exception, such as an Error, is wrapped so it can be logged as
        // one.
        val e = exception as? Exception ?: Exception(exception)
        MyHelper.silent { MyHelper.logToFile(e, ctx) }
        exception.printStackTrace()
        MyHelper.silent { Process.killProcess(Process.myPid()) }
    }
}
