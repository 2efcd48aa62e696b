/*
 * Shared helpers for an Android app: a crash-handling coroutine scope, exception logging to a
 * file, retry and exception-suppressing wrappers, fixed-width text layout, alert dialogs, a
 * license check against the device ID, IPv4 lookup, permission requests, locale switching and byte
 * helpers. Failures reaching the scope's handler are logged through logToFile before the process
 * is killed. retry and silent both rethrow InterruptedException, so a thread interrupt is never
 * swallowed.
 */
package com.melmeno.android.http.driver

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import android.util.Base64
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.io.File
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.plus

object MyHelper {

    fun myCoroutineScope(ctx: Context): CoroutineScope {

        // A plain Job, not a SupervisorJob, so one failing child cancels the whole scope and its
        // siblings.
        val coroutineScope: CoroutineScope = CoroutineScope(Job())
        val exceptionHandler =
            CoroutineExceptionHandler { _: CoroutineContext, exception: Throwable ->

                val e = Exception(exception)
                // The log is written before the kill, because nothing runs after killProcess
                // succeeds.
                silent { logToFile(e, ctx) }
                silent { Process.killProcess(Process.myPid()) }
                exception.printStackTrace()
            }
        return coroutineScope + exceptionHandler
    }

    fun logToFile(e: Exception, it: Context) {
        silent {
            // Uses the app-specific external files directory; if that is unavailable, the !!
            // throws and silent swallows it, so nothing is logged.
            val dir = File(it.getExternalFilesDir(null)!!.absolutePath, "Log")
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, "Exceptions.txt")
            // Each entry is a timestamp line, then the stack trace and a blank line, all with CRLF
            // endings, appended after earlier entries.
            file.appendText(String.format("%s\r\n", SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Date())))
            file.appendText(String.format("%s\r\n\r\n", e.stackTraceToString()))
        }
    }

    fun throwIfInterrupt(e: Exception) {

        if (e is java.lang.InterruptedException) {
            throw e
        }
    }

    fun throwIfInterrupted() {

        // Thread.interrupted also clears the interrupt flag, so the thrown exception is the only
        // remaining signal.
        if (Thread.interrupted()) {
            throw InterruptedException()
        }
    }

    /**
     * Runs block up to numOfRetries times and returns its first successful result. The return
     * inside the inlined forEach returns from retry itself. If every attempt fails, the last
     * exception is rethrown. numOfRetries must be at least 1, because otherwise exception stays
     * null when it is rethrown.
     */
    inline fun <T> retry(numOfRetries: Int, block: () -> T): T {

        var exception: Exception? = null

        (1..numOfRetries).forEach {
            try {
                throwIfInterrupted()
                return block()
            } catch (e: Exception) {
                // An interrupt ends the retries at once instead of counting as a failed attempt.
                throwIfInterrupt(e)
                println("Failed attempt $it / $numOfRetries")
                exception = e
            }
        }
        throw exception!!
    }

    /**
     * The block's result is discarded. Any Exception except an interruption is printed and
     * dropped, while Errors still propagate.
     */
    inline fun <T> silent(block: () -> T) {
        try {
            block()
        } catch (e: Exception) {
            throwIfInterrupt(e)
            println("*** Suppressed Exception :${e.message}")
        }
    }

    /**
     * Joins s plus one space with text so the result is exactly lineLen characters long. For
     * example, s="Total", text="12.50", lineLen=16 gives s1="Total " (6), blanksNumber=5, and the
     * result is "Total      12.50".
     */
    fun addRightAligned(s: String, text: String, lineLen: Int): String {
        var s1 = s + " "
        // When s is too long, it is cut to lineLen, which leaves no room for text and makes
        // blanksNumber negative.
        if (s1.length > lineLen) s1 = s1.substring(0, lineLen)
        val blanksNumber = lineLen - s1.length - text.length
        val s2 = when {
            blanksNumber < 0 -> {
                // A negative count trims that many characters from the end of text, so the total
                // length still equals lineLen.
                text.dropLast(abs(blanksNumber))
            }
            blanksNumber > 0 -> {
                text.padStart(text.length + blanksNumber, ' ')
            }
            else -> {
                text
            }
        }
        return s1 + s2
    }


    fun write1251(os: OutputStream, text: String) {
        // Characters that windows-1251 cannot encode are replaced by the charset's replacement
        // byte.
        os.write(text.toByteArray(Charset.forName("windows-1251")))
    }

    fun roundTo(d: Double, decimals: Int): Double {
        var multiplier = 1.0
        repeat(decimals) { multiplier *= 10 }
        // kotlin.math.round rounds ties to even, so roundTo(2.5, 0) gives 2.0. Example:
        // roundTo(3.14159, 2) uses multiplier 100 and round(314.159)=314, which gives 3.14. A
        // negative decimals value leaves the multiplier at 1.
        return round(d * multiplier) / multiplier
    }

    fun center(s: String, size: Int, padChar: Char = ' '): String {
        if (size <= 0) return s

        val textLength = s.length
        val extra = size - textLength
        if (extra <= 0) return s
        // Any odd leftover goes to the right. For example, center("ab", 7) pads to "  ab" and then
        // to "  ab   ".
        val padded = s.padStart(textLength + (extra / 2), padChar)
        return padded.padEnd(size, padChar)
    }

    /**
     * Walks down the baseContext chain of wrappers until it finds an AppCompatActivity. It returns
     * null when the chain ends in a context that is not a wrapper.
     */
    fun Context.getActivity(): AppCompatActivity? = when (this) {
        is AppCompatActivity -> {
            this
        }
        else -> {
            when (this) {
                is ContextWrapper -> this.baseContext?.getActivity()
                else -> null
            }
        }
    }

    /**
     * The receiver dialog is not used; a new dialog is built from context and shown.
     */
    fun AlertDialog.show(context: Context, exception: Exception): AlertDialog = AlertDialog.Builder(context)
        .setTitle("ГРЕШКА")
        .setMessage(exception.message ?: "Неизвестна грешка.")
        .setPositiveButton("OK") { dialog: DialogInterface, _ ->
            dialog.dismiss()
        }
        .create()
        .also { it.show() }

    fun Exception.showAlertDialog(context: Context): AlertDialog = AlertDialog.Builder(context)
        .setTitle("ГРЕШКА")
        .setMessage(this.message ?: "Неизвестна грешка.")
        .setPositiveButton("OK") { i, _ ->
            i.dismiss()
        }
        .create()
        .also {
            it.show()
        }

    fun showAsDialog(e: Exception, context: Context) {
        // Any failure while building or showing the dialog is printed and swallowed. A null
        // message leaves the body empty.
        try {
            AlertDialog.Builder(context)
                .setTitle("Грешка")
                .setMessage(e.message)
                .setPositiveButton("ЗАТВОРИ") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Base64-decodes the stored license, decrypts it with AES in CFB8 mode with a fixed key and
     * IV, and returns true only if the text equals this device's ANDROID_ID. Any decode or cipher
     * failure falls through to false.
     */
    fun isLicensed(ctx: Context): Boolean {
        try {
            val ivspec = "Error purchasing".toByteArray()

            val keyspec = SecretKeySpec("YOUR_AES_KEY_16B".toByteArray(), "AES")
            val cipher = Cipher.getInstance("AES/CFB8/NoPadding").apply {
                this.init(Cipher.DECRYPT_MODE, keyspec, IvParameterSpec(ivspec))
            }
            val ans = String(cipher.doFinal(Base64.decode(AppSettings.getAppLicense(ctx), Base64.DEFAULT)))

            if (ans == getDeviceId(ctx)) return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return false
    }

    fun getDeviceIpAddress(): String? {

        val interfaces = NetworkInterface.getNetworkInterfaces()
        // Returns the first non-loopback IPv4 address in interface enumeration order, or null if
        // there is none.
        for (intf in interfaces) {
            val addrs = intf.getInetAddresses()
            for (addr in addrs) {
                if (addr != null && !addr.isLoopbackAddress && addr is Inet4Address) {
                    return addr.hostAddress
                }
            }
        }
        return null
    }

    object Network {
        fun getIpv4HostAddress(): String {
            // Same search as getDeviceIpAddress, but it returns an empty string instead of null
            // when no address is found.
            return NetworkInterface.getNetworkInterfaces()?.toList()?.map { networkInterface ->
                networkInterface.inetAddresses?.toList()?.find { // make sure `inetAddress` is `Inet4Address` and not loop-back interface
                    !it.isLoopbackAddress && it is Inet4Address
                }?.let { inetAddress ->
                    inetAddress.hostAddress
                }
            }?.filterNotNull()?.firstOrNull() ?: ""
        }
    }

    fun getDeviceId(ctx: Context): String = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)

    fun checkPermissions(activity: Activity) {
        val permissions = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.USE_FULL_SCREEN_INTENT,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INSTALL_PACKAGES
        )

        // If even one permission is missing, the whole array is requested once with request code
        // 1. The result arrives in the activity's permission callback.
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, 1)
                break
            }
        }
    }

    fun setLocale(ctx: Context, locStr: String) {
        val newLocale = Locale(locStr)
        // This changes both the process-wide default locale and the resource configuration of ctx,
        // which affects resources loaded later.
        Locale.setDefault(newLocale)
        val configuration = ctx.resources.configuration
        configuration.locale = newLocale
        ctx.resources.updateConfiguration(configuration, ctx.resources.displayMetrics)
    }

    fun String.decodeBase64(): String = String(Base64.decode(this, Base64.DEFAULT))

    fun toInt(b: Boolean) = if (b) 1 else 0

    /**
     * Two lowercase hex digits per byte, so [0x0A, 0xFF] becomes "0aff".
     */
    fun UByteArray.toHexString(): String = joinToString(separator = "") { b -> "%02x".format(b.toByte()) }

    /**
     * Index 0 is the least significant bit, so for b=5 (binary 101), index 2 is set and index 1 is
     * not.
     */
    fun isBitSet(b: UByte, index: Int): Boolean = (b.toInt() and (1 shl index)) != 0

    fun Dialog.setFullScreen() {
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setFullWidth(dialog: Dialog) {
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
