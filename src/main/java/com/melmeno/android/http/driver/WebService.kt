/*
 * Runs a foreground Android service that starts one embedded Netty HTTP server per configured
 * printer and serves printer and card-terminal requests through this service's methods.
 * RouteRegistrar wires each server's routes to this service instance, a counter for that server
 * and that server's printer. Every response body is a set of KEY=value lines ending in CRLF. A
 * card payment shows a full-screen notification that opens PayActivity, then polls the payResponse
 * and payException fields until callbacks set them. A void payment starts a transaction with a
 * receiver and polls voidPaymentResponse in the same way.
 */
package com.melmeno.android.http.driver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.mirivo.datecspaysdk.app.CaltaTiaTransaction
import com.caltaTia.pinpad.TransactionResultReceiver
import com.melmeno.android.http.driver.printer.Printer
import io.ktor.http.charset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.defaultheaders.DefaultHeaders
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.routing.routing
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex

@Suppress("EXPERIMENTAL_API_USAGE")
class WebService : Service() {

    /**
     * Channel for the persistent foreground notification; the channel for payment prompts is
     * created separately in buildChannel.
     */
    val SERVICE_CHANNEL_ID = "ch_melmeno_http_driver"
    val PAY_CHANNEL_ID = "ch_melmeno_pay"

    /**
     * Notification id for startForeground, which does not accept an id of 0.
     */
    val SERVICE_ID = 222333444

    // Binder given to clients
    private val binder = LocalBinder()

    /**
     * Lets clients in the same process reach this service instance directly through the IBinder
     * returned by onBind.
     */
    inner class LocalBinder : Binder() {
        val service: WebService get() = this@WebService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Filled in onStartCommand, one engine per printer config, and stopped one by one in
     * onDestroy.
     */
    private var servers = arrayListOf<NettyApplicationEngine>()

    val mutex = Mutex()
    val mutexPrinter = Mutex()
    val mutexPay = Mutex()

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")


        val notification: Notification
        // From API 26 a notification must name an existing channel, so the channel is created
        // first; older versions post a bare Notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            val channelName = getString(R.string.app_name_melmeno)
            val channel = NotificationChannel(
                SERVICE_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)

            notification = Notification.Builder(applicationContext, SERVICE_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name_melmeno))
                .setContentText("Service is running...")
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setOngoing(true)
                .build()

        } else {
            notification = Notification()
        }

        // Keeps the service in the foreground under the ongoing notification built above.
        startForeground(SERVICE_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")


        // начало на цикъла
        for (it in MyFiles(this).getPrinterConfigs()) {

            val printer = Printer.getInstance(this, it)

            // A separate IntRef for each server, so the counter is shared only by the routes of
            // that one port.
            val cnt = Ref.IntRef()

            try {

                // The ResponseTimeoutConfig block configures the engine, and the module block
                // installs the error pages, CORS headers and routes.
                val server = embeddedServer(Netty, port = it.port, configure = { ResponseTimeoutConfig(this) }) {

                    install(StatusPages) { ErrorPagesConfig(this) }
                    install(DefaultHeaders) { CorsHeadersConfig(this) }
                    routing { RouteRegistrar(this@WebService, cnt, printer)(this) }

                }
                // wait = false returns at once, so the loop can go on to start the next printer's
                // server.
                server.start(wait = false)
                servers.add(server)

            } catch (ex: Exception) {
                ex.printStackTrace()
                stopSelf()
            }

        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, this time with a null intent.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")

        servers.forEach {
            MyHelper.silent { StopEngineAction(it)() }
        }
    }

    //----- Pay --------------------------------------------------------------------------------

    data class PayResponse(
        val transactionErrorCode : Int?,            // current transaction error code (0 = no error)
        val transactionReferenceNumber : String?,   // reference number
        val transactionAuthorizationCode : String?, // authentication number
        val receipt : String?                       // whole pinpad receipt
    )
    /**
     * Set by onPayResponseReceived; pay polls it and clears it before each payment.
     */
    var payResponse : PayResponse? = null

    data class VoidPaymentResponse(
        val transactionErrorCode : Int?,            // current transaction error code (0 = no error)
    )
    var voidPaymentResponse : VoidPaymentResponse? = null

    /**
     * Set by onPayExceptionReceived; pay rethrows it so the error reaches the response text.
     */
    var payException : Exception? = null

    var transactionResultReceiver : TransactionResultReceiver? = null

    fun onPayResponseReceived(res : PayResponse?) {
        payResponse = res
        Log.d(TAG, "$res")
    }

    fun onPayExceptionReceived(e: Exception) {
        e.printStackTrace()
        payException = e
    }

    //----- Extension functions ---------------------------------------------------------------

    suspend fun receiveTextUTF8(call: ApplicationCall): String {
        // Uses the charset from Content-Type when one is given, otherwise UTF-8, and reads the
        // whole body into one string.
        val charset = call.request.contentType().charset() ?: Charsets.UTF_8
        return call.receive<InputStream>().reader(charset).buffered().readText()
    }

    /**
     * Splits only on CRLF and returns the first matching line; for example, body "A=1\r\nB=2" with
     * key "B" gives "2". A missing key gives null. Because the prefix includes "=", key "B" does
     * not match "BB=3".
     */
    internal fun getRequestValFromKey(body: String, key: String): String? {
        // get "val" of request KEY=val
        return body.split("\r\n").firstOrNull { it.startsWith("$key=") }?.removePrefix("$key=")
    }

    /**
     * This member extension takes precedence over the standard appendLine, so every line ends in
     * CRLF, which getRequestValFromKey also splits on.
     */
    private fun StringBuilder.appendLine(value: String) {
        append("${value}\r\n")
    }

    /**
     * Initializes the printer on first use only; if that fails, ErrCode is 20 and ErrMsg holds the
     * exception message, but the remaining fields are still written.
     */
    fun getInfo(ctx: Context, printer: Printer): String {
        val sb = StringBuilder()

        var errCode = 0
        var errMsg = ""
        if (!printer.isInitialized) {
            try {
                updatePrinterInfo(printer)
            } catch (ex: Exception) {
                ex.printStackTrace()
                errCode = 20
                errMsg = ex.message ?: ""
            }
        }

        sb.appendLine("ErrCode=$errCode")
        sb.appendLine("ErrMsg=$errMsg")
        sb.appendLine("Title=${ctx.getString(R.string.app_name_melmeno)}")
        sb.appendLine("AppName=MelmenoHttpDriver.apk")
        sb.appendLine("AppVer=1.0.0")
        sb.appendLine("PcName=${MyHelper.getDeviceId(ctx)}")
        sb.appendLine("DrvName=unknown")
        sb.appendLine("DrvVer=unknown")
        sb.appendLine("DrvTyp=unknown")
        sb.appendLine("PrnNumb=1")
        sb.appendLine("PrnName=${printer.config.name}")
        sb.appendLine("PrnRegistered=${MyHelper.toInt(MyHelper.isLicensed(ctx))}")
        sb.appendLine("SprtCopyRcpt=0")
        sb.appendLine("SprtInOutAmnts=0")
        sb.appendLine("SprtExecRprts=0")
        sb.appendLine("SprtGetRprts=0")
        sb.appendLine("SprtClock=0")
        sb.appendLine("PrnRunning=0")
        sb.appendLine("PrnLineLngth=${printer.config.lineLen}")
        sb.appendLine("PrnPluLngth=${printer.config.lineLen}")
        sb.appendLine("PrnFiscal=${MyHelper.toInt(printer.isFiscal)}")

        sb.appendLine("PrnSerial=${printer.serial}")
        sb.appendLine("PrnMFM=${printer.mfm}")
        sb.appendLine("OwnrEIK=${printer.eik}")
        sb.appendLine("OwnrVAT=")
        sb.appendLine("OwnrName=")
        sb.appendLine("OwnrAddr=")
        sb.appendLine("LocName=")
        sb.appendLine("LocAddr=")
        sb.appendLine("PrnCurr=${printer.prnCurr}")
        return sb.toString()
    }

    suspend fun getStatus(ctx: Context, printer: Printer): String {
        val sb = StringBuilder()

        var errCode = 0
        var errMsg = ""
        // Once isInitialized is true, the printer is not contacted again, so PrnOnline stays 1 on
        // later calls.
        if (!printer.isInitialized) {
            try {
                updatePrinterInfo(printer)
            } catch (ex: Exception) {
                errCode = 20
                errMsg = ex.message ?: ""
                ex.printStackTrace()
                MyHelper.logToFile(ex, ctx)
            }
        }

        var prnOnline = 0
        // PrnOnline is 1 unless the initialization attempt above failed with errCode 20.
        if (errCode == 0) prnOnline = 1

        sb.appendLine("ErrCode=$errCode")
        sb.appendLine("ErrMsg=$errMsg")
        sb.appendLine("PrnNumb=1")
        sb.appendLine("PrnName=${printer.config.name}")
        sb.appendLine("PrnFiscal=${MyHelper.toInt(printer.isFiscal)}")

        sb.appendLine("PrnSerial=${printer.serial}")
        sb.appendLine("PrnMFM=${printer.mfm}")
        sb.appendLine("PrnOnline=$prnOnline")
        sb.appendLine("PrnPrinting=0")
        return sb.toString()
    }

    /**
     * For a fiscal printer, a connect and disconnect round trip checks that the device answers; an
     * exception propagates before isInitialized is set, so the next request tries again.
     */
    fun updatePrinterInfo(printer: Printer) {
        if (printer.isFiscal) {

            printer.connect()
            printer.disconnect()
        }

        printer.isInitialized = true
    }

    suspend fun print(ctx: Context, printer: Printer, reqBody: String, docName : String = "",timeout: Long = 60,useEcrPluNomenclature : Boolean = false): String {
        val sb = StringBuilder()

        // Filled by printBon; they stay 0 in the response when printing fails before they are set.
        val nrec = Ref.LongRef()
        val ninv = Ref.LongRef()

        var errCode = 0
        var errMsg = ""
        try {

                Log.d(TAG, reqBody)

                val bon = Bon.getBonFromString(reqBody)

                bon.useEcrPluNomenclature = useEcrPluNomenclature

                try {
                    // timeout is given in seconds, so the default of 60 becomes 60000 ms. On
                    // expiry a TimeoutCancellationException, itself an Exception, is caught below
                    // and gives ErrCode 1.
                    withTimeout(1000 * timeout) {
                        printBon(
                            printer,
                            bon,
                            nrec,
                            ninv
                        )
                    }

                } finally {
                    // Disconnects whether printing succeeds, fails or times out.
                    printer.disconnect()
                }
        } catch (ex: Exception) {
            errCode = 1
            errMsg = ex.message ?: "Грешка 555."
            ex.printStackTrace()
            MyHelper.logToFile(ex, ctx)
        }

        sb.appendLine("ErrCode=$errCode")
        sb.appendLine("ErrMsg=$errMsg")
        sb.appendLine("PrnNumb=1")
        sb.appendLine("PrnName=${printer.config.name}")
        sb.appendLine("PrnFiscal=${MyHelper.toInt(printer.isFiscal)}")

        sb.appendLine("PrnSerial=${printer.serial}")
        sb.appendLine("PrnMFM=${printer.mfm}")
        sb.appendLine("Name=$docName")
        sb.appendLine("ResNREC=${nrec.element}")
        sb.appendLine("ResNINV=${ninv.element}")

        return sb.toString()
    }


    /**
     * errCode starts at 1 and becomes 0 only when the terminal reports transactionErrorCode 0; a
     * timeout, an exception or a null code all leave it at 1.
     */
    suspend fun pay(ctx: Context, printerLineLen: Int, amount: Double, timeoutSec: Long = 600): String {

        val sb = StringBuilder()
        var errCode = 1
        var errMsg = ""

        try {
            // Clears the results of any earlier payment so the loop below waits only for this one.
            payResponse = null
            payException = null

            // Пускаме го
            payWithActivity(ctx, amount, printerLineLen, timeoutSec * 1000)

            // Изчакваме, до timeoutSec
            withTimeout(timeoutSec * 1000) {
                while (payResponse == null && payException == null) {
                    delay(300)
                }
            }

            payException?.let {
                throw it
            }

            // For example, transactionErrorCode 5 or null gives ErrCode=1, and 0 gives ErrCode=0.
            errCode = if (payResponse?.transactionErrorCode == 0) 0 else 1

        } catch (ex: Exception) {
            ex.printStackTrace()
            errMsg = ex.message ?: ""
        }

        sb.appendLine("ErrCode=$errCode")
        sb.appendLine("ErrMsg=$errMsg")
        sb.appendLine("TransactionAuthorizationCode=${payResponse?.transactionAuthorizationCode ?: ""}")
        sb.appendLine("TransactionReferenceNumber=${payResponse?.transactionReferenceNumber ?: ""}")
        sb.appendLine("Receipt=${payResponse?.receipt ?: ""}")
        return sb.toString()
    }


    suspend fun voidPayment(ctx: Context, amount: Double, refNumber: String, authNumber: String): String {

        val sb = StringBuilder()
        var errCode = 1
        var errMsg = ""

        try {
            val transaction = CaltaTiaTransaction.Builder(CaltaTiaTransaction.TRANSACTION_TYPE_VOID_PURCHASE)
                .setAmount(amount)
                .setTags(TransactionResultReceiver.requestedTags())
                .setReferenceNumber(refNumber)
                .setAuthorizationCode(authNumber)
                .build()

            // Dispatchers.IO reuses its threads, so a thread may already have its Looper.
            if (Looper.myLooper() == null) Looper.prepare()
            // The receiver gets a Handler on the main looper, not on the current worker thread.
            val handler = Handler(Looper.getMainLooper())


            transactionResultReceiver = VoidPaymentReceiver(ctx,this,handler)

            // Cleared after the receiver is created but before the transaction starts, so only a
            // result for this transaction ends the wait loop.
            voidPaymentResponse = null

            transaction.startService(ctx, transactionResultReceiver)

            // Изчакваме
            while (voidPaymentResponse == null) {
                delay(300)
            }

            errCode = if (voidPaymentResponse?.transactionErrorCode == 0) 0 else 1

        } catch (ex: Exception) {
            errMsg = ex.message ?: ""
            ex.printStackTrace()
            MyHelper.logToFile(ex,ctx)
        }

        sb.appendLine("ErrCode=$errCode")
        sb.appendLine("ErrMsg=$errMsg")
        return sb.toString()
    }

    //----- Pay ----------------------------------------------------------------------------------

    private fun buildChannel(mNotificationManager: NotificationManager) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val chan1 = NotificationChannel(
                PAY_CHANNEL_ID,
                "Melmeno Notification Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            chan1.setDescription("Плащане с баков терминал.")
            mNotificationManager.createNotificationChannel(chan1)
        }
    }

    /**
     * Starts PayActivity through a full-screen notification instead of calling startActivity from
     * the service. timeout is already in ms when it reaches the extra.
     */
    fun payWithActivity(ctx: Context, amount: Double, printRowLen: Int, timeout: Long) {

        val myIntent = Intent(ctx, PayActivity::class.java)
        myIntent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        myIntent.putExtra(PayActivity.EXTRA_AMOUNT, amount)
        myIntent.putExtra(PayActivity.EXTRA_TIMEOUT, timeout)
        myIntent.putExtra(PayActivity.EXTRA_PRINT_ROW_LEN, printRowLen)


        val builder = NotificationCompat.Builder(ctx, PAY_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.arrow_up_float)
            .setContentTitle("Плащане с банков терминал")
            .setContentText("Моля, натиснете тук")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the prompt always carries the latest amount.
        val pendingIntent =
            PendingIntent.getActivity(ctx, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setFullScreenIntent(pendingIntent, true)

        val mNotificationManager =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        buildChannel(mNotificationManager)

        val mNotification = builder.build()
        // Notification id 0 is reused, so a new prompt replaces one that has not been tapped yet.
        mNotificationManager.notify(0, mNotification)
    }

    companion object {

        val TAG = "WebService"

        /**
         * Runs WebServiceStartAction in a coroutine from MyHelper.myCoroutineScope, so the caller
         * returns at once.
         */
        fun start(context: Context) {
            Log.d(TAG, "start")

            MyHelper.myCoroutineScope(context).launch {
                WebServiceStartAction(context)()
            }
        }

        fun stop(context: Context) {
            Log.d(TAG, "stop")

            // stopService leads to onDestroy, which stops every running server.
            context.stopService(Intent(context, WebService::class.java))
        }
    }
}
