/*
 * Plays Android's side for the app under Robolectric. The constructor seeds files and settings,
 * registers one printer object per Bluetooth address in the shared printers map, and bonds a
 * device for each; attach later links sockets the app opens to those printers. pump carries out
 * one round of the system's work: it stops and starts services, pairs WebService binds with
 * starts, opens full-screen notifications, launches requested activities and records installer
 * intents. runUntil repeats pump until a condition holds, and shutdown tears down whatever pump
 * created.
 */
package com.melmeno.android.http.driver.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.melmeno.android.http.driver.AppSettings
import com.melmeno.android.http.driver.MainActivity
import com.melmeno.android.http.driver.MyFiles
import com.melmeno.android.http.driver.WebService
import com.melmeno.android.http.driver.updater.AppUpdater
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import standin.BluetoothPrinter
import standin.EscPosPrinter
import standin.FiscalPrinter
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Android's part for the app under Robolectric: it starts, binds and stops the services the app
 * asks for, opens a notification's full-screen intent as a tap would, launches the activities the
 * app starts, and wires the stand-in Bluetooth printers to the sockets the app opens.
 */
class AppHost(
    printersFile: File? = null,
    startService: Boolean? = null,
    updateUrl: String? = null,
) {
    val app: Application = RuntimeEnvironment.getApplication()
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    val activities = ArrayList<ActivityController<out Activity>>()
    /** ACTION_VIEW intents the app hands to the package installer. */
    val installs = ArrayList<Intent>()
    /**
     * Number of bound service connections seen at the previous pump, used to count the new binds.
     */
    private var bound = 0

    init {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // A fixed ANDROID_ID keeps the device id the app shows the same on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0e2b7d4a61")
        // Overwrites any printers.json already in the app's directory.
        printersFile?.let { it.copyTo(File(MyFiles(app).dir, "printers.json"), overwrite = true) }
        startService?.let { AppSettings.saveShouldStartService(app, it) }
        updateUrl?.let { AppUpdater.appDirUrl = if (it.endsWith("/")) it else "$it/" }

        // The map lives in the companion and outlives each host, so it is cleared before this
        // host's printers are added.
        printers.clear()
        add(EscPosPrinter(ESC_POS_MAC, "POS-58 stand-in"))
        add(FiscalPrinter(FISCAL_MAC, "FP-700 stand-in"))
        // Configs with an empty or already registered address are skipped; type 0 gets a
        // FiscalPrinter and every other type an EscPosPrinter.
        for (config in MyFiles(app).getPrinterConfigs()) {
            if (config.btDevMac.isEmpty() || printers.containsKey(config.btDevMac)) continue
            add(if (config.type == 0) FiscalPrinter(config.btDevMac, config.btDevName) else EscPosPrinter(config.btDevMac, config.btDevName))
        }
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // Only the registered printers end up bonded, replacing whatever set the adapter had
        // before.
        val bonded = HashSet<BluetoothDevice>()
        for (p in printers.values) {
            val device = adapter.getRemoteDevice(p.mac)
            shadowOf(device).setName(p.name)
            bonded.add(device)
        }
        shadowOf(adapter).setBondedDevices(bonded)
    }

    private fun add(printer: BluetoothPrinter) {
        printers[printer.mac] = printer
    }

    fun launchMain(): MainActivity = launch(Intent(app, MainActivity::class.java)) as MainActivity

    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        activities.add(controller)
        return controller.get()
    }

    /** One round of Android's work: the main looper, then services, notifications and activities. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            services.remove(stopped.component!!.className)?.destroy()
        }
        val nowBound = shadowOf(app).boundServiceConnections.size
        // Binds made since the last pump; each one absorbs one WebService start below.
        var binds = maxOf(0, nowBound - bound)
        bound = nowBound
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            val name = started.component!!.className
            val running = services[name]
            // A start paired with a new bind is taken as part of that bind: if WebService already
            // runs it gets no extra startCommand, otherwise it is created as usual.
            if (binds > 0 && name == WebService::class.java.name) {
                binds--
                if (running != null) continue
            }
            if (running != null) {
                // A service that is already running only receives the new intent through
                // startCommand and is not created again.
                running.withIntent(started).startCommand(0, 1)
            } else {
                @Suppress("UNCHECKED_CAST")
                val controller = Robolectric.buildService(Class.forName(name) as Class<Service>, started).create()
                services[name] = controller
                // a bind gets the binder of the service its intent names (extras aside)
                val component = ComponentName(app, name)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    Intent().setComponent(component), component, controller.get().onBind(started))
                controller.startCommand(0, 1)
            }
        }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(nm).allNotifications) {
            val full = n.fullScreenIntent ?: continue
            // a tap opens it, and the notification cancels itself
            nm.cancelAll()
            // Opens the activity that the full-screen PendingIntent holds.
            launch(shadowOf(full).savedIntent)
        }
        // The application and every launched activity keep their own queue of started activities,
        // so all of them are drained.
        val starters = listOf(shadowOf(app)) + activities.map { shadowOf(it.get()) }
        for (s in starters) {
            while (true) {
                val intent = s.nextStartedActivity ?: break
                when {
                    // ACTION_VIEW starts are recorded instead of launched; other intents with a
                    // component are launched, and the rest are dropped.
                    intent.action == Intent.ACTION_VIEW -> installs.add(intent)
                    intent.component != null -> launch(intent)
                    // system screens (the permission request) are not part of this host
                }
            }
        }
        // Finishing activities are taken through pause, stop and destroy and then forgotten.
        activities.filter { it.get().isFinishing }.forEach {
            it.pause().stop().destroy()
            activities.remove(it)
        }
        // A second idle runs whatever the launches and teardowns above posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until the condition holds or the time runs out; tells whether it held. */
    fun runUntil(timeoutMs: Long, condition: () -> Boolean = { false }): Boolean {
        // Wall-clock deadline; the condition gets one last check after it passes, so a result that
        // lands during the final sleep still counts.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            pump()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    fun shutdown() {
        // The last launched activity goes first, and runCatching keeps one failing teardown from
        // skipping the rest.
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
    }

    companion object {
        const val ESC_POS_MAC = "00:11:22:33:44:01"
        const val FISCAL_MAC = "00:11:22:33:44:02"
        /**
         * Kept in the companion so the Bluetooth shadows, which have no host instance, can reach
         * it; keyed by address.
         */
        val printers = ConcurrentHashMap<String, BluetoothPrinter>()

        fun attach(address: String, socket: BluetoothSocket): BluetoothSocket {
            // A socket to an address with no registered printer is returned with nothing attached
            // to its streams.
            val printer = printers[address] ?: return socket
            val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
            // The printer reads what the app writes and feeds its replies into what the app reads,
            // for as long as the socket reports connected.
            printer.serve(shadow.outputStreamSink, shadow.inputStreamFeeder) { socket.isConnected }
            return socket
        }
    }
}
