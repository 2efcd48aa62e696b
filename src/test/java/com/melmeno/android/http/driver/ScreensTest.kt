/*
 * Drives the printer list, printer editor, licence and update dialogs of MainActivity through
 * clicks and typed text, then checks what was saved, what the service listens on and which dialogs
 * appeared. Each test gets a new AppHost seeded with two printer configs: one on port 18131 with
 * type 2 and one on 18132 with type 0. Their Bluetooth addresses match the two devices the host
 * bonds, and the saved start flag is off. Every click goes through click, which pumps the host so
 * fragments, dialogs and background results settle before the next assertion. Update tests point
 * AppUpdater.appDirUrl at a local HttpServer serving files from stubs/update-server.
 */
package com.melmeno.android.http.driver

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.fiscal.FiscalModule
import com.melmeno.android.http.driver.dialogs.DialogPrinters
import com.melmeno.android.http.driver.host.AppHost
import com.melmeno.android.http.driver.host.listening
import com.melmeno.android.http.driver.host.printer
import com.melmeno.android.http.driver.host.printersFile
import com.melmeno.android.http.driver.host.texts
import com.melmeno.android.http.driver.printer.PrinterType
import com.melmeno.android.http.driver.updater.AppUpdater
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.EscPosPrinter
import standin.FiscalPrinter
import java.io.File
import java.net.InetSocketAddress

/** The printer, licence and update screens, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var host: AppHost
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // With the flag saved as false, the server only listens once a test presses the start/stop
        // button.
        host = AppHost(printersFile(
            printer("Kitchen", AppHost.ESC_POS_MAC, 18131, 2),
            printer("Fiscal", AppHost.FISCAL_MAC, 18132, 0),
        ), startService = false)
        main = host.launchMain()
    }

    @After
    fun tearDown() = host.shutdown()

    /**
     * Every UI action is followed by one pump, so dialog fragments are attached and their views
     * exist before the caller looks them up.
     */
    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        host.pump()
    }

    private fun openPrinters(): DialogPrinters {
        click(main.window.decorView, R.id.btnPrinters)
        // The cast fails if the button did not show a fragment under this tag.
        return main.supportFragmentManager.findFragmentByTag("DialogPrinters") as DialogPrinters
    }

    /**
     * The editor is a child of the printers dialog, so it is found through that dialog's
     * childFragmentManager and not the activity's.
     */
    private fun editor(printers: DialogPrinters): View =
        (printers.childFragmentManager.findFragmentByTag("DialogEditPrinter") as DialogFragment).requireView()

    private fun fill(editor: View, name: String, port: String, type: PrinterType, mac: String = AppHost.ESC_POS_MAC) {
        editor.findViewById<EditText>(R.id.etPrinterName).setText(name)
        editor.findViewById<EditText>(R.id.etPort).setText(port)
        // The type spinner's position equals PrinterType.value; for example, the type saved as 1
        // sits at position 1.
        editor.findViewById<Spinner>(R.id.spPrinterType).setSelection(type.value)
        val devices = editor.findViewById<Spinner>(R.id.spPrinterMac)
        (0 until devices.adapter.count).firstOrNull { (devices.adapter.getItem(it) as BluetoothDevice).address == mac }
            ?.let { devices.setSelection(it) }
        // Pumped so the editor's reactions to the new selections, such as the default-operator row
        // turning visible, have run before the caller asserts.
        host.pump()
    }

    /**
     * Reads the configs back through MyFiles, so assertions see what was persisted rather than
     * what the list shows.
     */
    private fun saved() = MyFiles(host.app).getPrinterConfigs()

    /**
     * Text of the most recently shown dialog's message view; this throws if that dialog has no
     * such view.
     */
    private fun errorMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun printerListShowsTheSavedPrinters() {
        val list = openPrinters().requireView().findViewById<ListView>(R.id.lvPrinters)
        assertEquals(2, list.adapter.count)
        // Row 1 is the second seeded config; its texts are the name, name with address, port and
        // type label.
        assertEquals(listOf("Fiscal", "Fiscal / 00:11:22:33:44:02", "Порт: 18132", "Фискален Елтрейд"),
            texts(list.adapter.getView(1, null, list)))
    }

    @Test
    fun addingAPrinterSavesItAndTheServiceServesIt() {
        val printers = openPrinters()
        click(printers.requireView(), R.id.btnAddPrinter)
        val editor = editor(printers)
        // The two entries are the two devices AppHost bonds, because both seeded configs use those
        // same addresses.
        assertEquals(2, editor.findViewById<Spinner>(R.id.spPrinterMac).adapter.count)
        assertEquals(PrinterType.getNames(), (0 until 3).map { editor.findViewById<Spinner>(R.id.spPrinterType).adapter.getItem(it) })
        // The default-operator row is hidden for the initial type and shown after choosing the
        // type that is saved as 1.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.lyDefaultOperator).visibility)
        fill(editor, "Bar", "18133", PrinterType.FiscalMirivo)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.lyDefaultOperator).visibility)
        editor.findViewById<EditText>(R.id.etDefaultOperator).setText("3")
        click(editor, R.id.btnSave)

        val bar = saved().last()
        // The port text comes back as the Int 18133, the type as its spinner position 1, and the
        // operator typed as "3" as 3.
        assertEquals(listOf("Bar", 18133, 1, 3), listOf(bar.name, bar.port, bar.type, bar.defaultOperator))
        assertEquals(3, printers.requireView().findViewById<ListView>(R.id.lvPrinters).adapter.count)
        // After the save, starting the service must make both the new port 18133 and the existing
        // 18131 accept connections.
        click(main.window.decorView, R.id.btnStartStop)
        assertTrue(host.runUntil(10_000) { listening(18133) && listening(18131) })
    }

    @Test
    fun usedOrInvalidPortsAreRefused() {
        val printers = openPrinters()
        click(printers.requireView(), R.id.btnAddPrinter)
        val editor = editor(printers)
        // All cases reuse the same open editor: 18131 belongs to the seeded Kitchen printer, 0 and
        // 70000 are rejected as invalid, and abc is not a number.
        for ((port, message) in listOf(
            "18131" to "Порт 18131 е зает! Моля, изберете друг порт.",
            "0" to "Невалиден порт!", "70000" to "Невалиден порт!", "abc" to "Невалиден порт!",
        )) {
            fill(editor, "Bar", port, PrinterType.EscPos)
            click(editor, R.id.btnSave)
            assertEquals(message, errorMessage())
        }
        // None of the four refused saves reached the file, so only the two seeded configs remain.
        assertEquals(2, saved().size)
    }

    @Test
    fun tappingARowEditsItAndRemoveRemovesIt() {
        val printers = openPrinters()
        val list = printers.requireView().findViewById<ListView>(R.id.lvPrinters)
        // performItemClick with a null view fires the list's item listener for position 0, as a
        // tap would.
        list.performItemClick(null, 0, 0)
        host.pump()
        var editor = editor(printers)
        assertEquals("Kitchen", editor.findViewById<EditText>(R.id.etPrinterName).text.toString())
        editor.findViewById<EditText>(R.id.etPrinterName).setText("Kitchen 2")
        click(editor, R.id.btnSave)
        // Editing keeps the row in place: the renamed printer is still first.
        assertEquals(listOf("Kitchen 2", "Fiscal"), saved().map { it.name })

        // The second row is still Fiscal; removing it leaves only the renamed printer, both in the
        // file and in the adapter.
        list.performItemClick(null, 1, 1)
        host.pump()
        editor = editor(printers)
        click(editor, R.id.btnRemove)
        assertEquals(listOf("Kitchen 2"), saved().map { it.name })
        assertEquals(1, list.adapter.count)
    }

    /** Adds a printer in the editor and presses its Test button; the task dialog runs the print. */
    private fun testPrint(type: PrinterType, mac: String) {
        val printers = openPrinters()
        click(printers.requireView(), R.id.btnAddPrinter)
        val editor = editor(printers)
        // Port 18134 is not used by the seeded configs, so only the type and address decide the
        // outcome.
        fill(editor, "Test", "18134", type, mac)
        click(editor, R.id.btnTest)
    }

    @Test
    fun testPrintPrintsOnEachPrinterType() {
        // The printer object is taken from the shared map, so its printed lines can be polled.
        val esc = AppHost.printers[AppHost.ESC_POS_MAC] as EscPosPrinter
        testPrint(PrinterType.EscPos, AppHost.ESC_POS_MAC)
        // The print finishes off the main thread, so the host pumps until the last three printed
        // lines match or ten seconds pass.
        assertTrue(host.runUntil(10_000) { esc.getPrinted().takeLast(3) == listOf("TEST", "ТЕСТ", "1234") })

        val fp = AppHost.printers[AppHost.FISCAL_MAC] as FiscalPrinter
        testPrint(PrinterType.FiscalMelmeno, AppHost.FISCAL_MAC)
        // Fifteen seconds are allowed here; the sixth line from the end must be the message, and
        // the second of the last four is the device line.
        assertTrue(host.runUntil(15_000) { fp.getPrinted().takeLast(6).firstOrNull() == "Тестово съобщение" })
        assertEquals("Device sn: ZK334402", fp.getPrinted().takeLast(4)[1])

        // An empty address selects no Bluetooth device for this type, and its output is read from
        // FiscalModule instead of a Bluetooth printer.
        testPrint(PrinterType.FiscalMirivo, "")
        assertTrue(host.runUntil(10_000) { FiscalModule.get().printed.takeLast(6).firstOrNull() == "Тестово съобщение" })
    }

    @Test
    fun testPrintWithAnEmptyPortShowsTheError() {
        val printers = openPrinters()
        click(printers.requireView(), R.id.btnAddPrinter)
        val editor = editor(printers)
        fill(editor, "Test", "", PrinterType.EscPos)
        click(editor, R.id.btnTest)
        // The dialog shows the message of the NumberFormatException thrown when the empty port is
        // parsed.
        assertEquals("For input string: \"\"", errorMessage())
    }

    @Test
    fun recreatingTheScreenDuringATestPrintClosesTheEditorAndKeepsTheList() {
        testPrint(PrinterType.EscPos, AppHost.ESC_POS_MAC)
        // recreate rebuilds the activity inside the same controller, so the controller is found by
        // identity with the current activity and then asked for the new one.
        val controller = host.activities.single { it.get() === main }
        controller.recreate()
        val printers = (controller.get() as MainActivity).supportFragmentManager.findFragmentByTag("DialogPrinters") as DialogPrinters
        // The printers dialog comes back with the new activity, but the editor that started the
        // print must be gone within five seconds.
        assertTrue(host.runUntil(5000) { printers.childFragmentManager.findFragmentByTag("DialogEditPrinter") == null })
        assertEquals(2, printers.requireView().findViewById<ListView>(R.id.lvPrinters).adapter.count)
    }

    @Test
    fun testPrintOnAnUnreachablePrinterShowsTheError() {
        val adapter = (host.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // With no bonded devices, the app cannot reach the fiscal printer's address.
        shadowOf(adapter).setBondedDevices(emptySet())
        testPrint(PrinterType.FiscalMelmeno, AppHost.FISCAL_MAC)
        // The failure arrives from the background print, so the test waits for any dialog that has
        // a message view.
        assertTrue(host.runUntil(10_000) { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message) != null })
        assertEquals("Fiscal Printer err:1 -> Няма връзка с принтера.", errorMessage())
    }

    @Test
    fun licenceDialogShowsKeyAndDeviceIdAndStaysUnlicensed() {
        // A key saved beforehand must show up prefilled in the dialog.
        AppSettings.saveAppLicense(host.app, "old-key")
        click(main.window.decorView, R.id.btnLicense)
        val view = (main.supportFragmentManager.findFragmentByTag("DialogLicense") as DialogFragment).requireView()
        assertEquals("old-key", view.findViewById<EditText>(R.id.etLicenseKey).text.toString())
        // The device id shown is the ANDROID_ID the host writes into Settings.Secure.
        assertEquals("5f3a9c0e2b7d4a61", view.findViewById<TextView>(R.id.tvDeviceId).text.toString())
        for (key in listOf("NDJ0ZXN0a2V5", "any key")) {
            view.findViewById<EditText>(R.id.etLicenseKey).setText(key)
            // Typing alone saves the key, before the check button is pressed.
            assertEquals(key, AppSettings.getAppLicense(host.app))
            click(view, R.id.btnIsLicensed)
            assertEquals("Приложението не е лицензирано.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        }
        assertFalse(MyHelper.isLicensed(host.app))
    }

    /** Serves the update server stand-in's folder, with the metadata given. */
    private fun updateServer(metadata: String? = null): HttpServer {
        // The path is relative to the working directory the tests run from.
        val folder = File("stubs/update-server")
        // Port 0 lets the system pick a free port, which is read back below into appDirUrl.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val name = ex.requestURI.path.removePrefix("/")
            // output-metadata.json is replaced by the given text when there is one; any other path
            // is read from the folder, and a missing file gives null.
            val body = if (name == "output-metadata.json" && metadata != null) metadata.toByteArray() else File(folder, name).takeIf { it.isFile }?.readBytes()
            if (name.endsWith(".json")) ex.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer there is no body, which matches the 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        // Every later update check in this process fetches from this server until the URL is
        // changed again.
        AppUpdater.appDirUrl = "http://127.0.0.1:${server.address.port}/"
        return server
    }

    private fun openUpdate(): View {
        click(main.window.decorView, R.id.btnCheckForUpdate)
        val view = (main.supportFragmentManager.findFragmentByTag("AppUpdateDialog") as DialogFragment).requireView()
        // The wait ends once the progress row is hidden, whatever the outcome; the caller then
        // checks which row is shown.
        assertTrue(host.runUntil(20_000) { view.findViewById<View>(R.id.llProgress).visibility == View.GONE })
        return view
    }

    @Test
    fun updateDownloadsTheNewVersionAndHandsItToTheInstaller() {
        val server = updateServer()
        try {
            val view = openUpdate()
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.llInfo).visibility)
            assertEquals("13", view.findViewById<TextView>(R.id.tvAppVerInstalled).text.toString())
            assertEquals("14", view.findViewById<TextView>(R.id.tvAppVerNew).text.toString())
            click(view, R.id.btnUpdate)
            // The host's pump puts every ACTION_VIEW activity start into installs, so a non-empty
            // list means the installer was asked.
            assertTrue(host.runUntil(20_000) { host.installs.isNotEmpty() })
            val file = File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-release.apk")
            // The downloaded file must have the same content as the served one.
            assertEquals(File("stubs/update-server/app-release.apk").readText(), file.readText())
            val intent = host.installs.single()
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The installer gets a content URI from the app's provider for the downloaded file,
            // not a file path.
            assertEquals("content://com.melmeno.android.http.driver.provider/download/app-release.apk", intent.data.toString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun updateErrorsAreShown() {
        fun error(view: View) = view.findViewById<TextView>(R.id.tvErrorMessage).text.toString()
        // Nothing here serves port 1; only the presence of some error text is checked.
        AppUpdater.appDirUrl = "http://127.0.0.1:1/"
        var view = openUpdate()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.llError).visibility)
        assertTrue(error(view).isNotEmpty())
        click(view, R.id.btnCancel)

        // Metadata with an empty elements list gives no file name to download.
        var server = updateServer("""{"applicationId":"x","elements":[]}""")
        view = openUpdate()
        assertEquals("Липсва име на файла за сваляне.", error(view))
        click(view, R.id.btnCancel)
        server.stop(0)

        // An output file with a path component is refused when Update is pressed, and nothing
        // reaches installs.
        server = updateServer("""{"applicationId":"x","elements":[{"versionCode":14,"versionName":"1.15","outputFile":"../evil.apk"}]}""")
        view = openUpdate()
        click(view, R.id.btnUpdate)
        assertEquals("Невалидно име на файла за сваляне.", error(view))
        assertTrue(host.installs.isEmpty())
        server.stop(0)
    }
}
