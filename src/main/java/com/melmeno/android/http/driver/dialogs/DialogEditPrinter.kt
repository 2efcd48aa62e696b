/*
 * Shows a full-width, non-cancelable form that loads a PrinterConfig into text fields and two
 * spinners, one listing Bluetooth devices from BluetoothHelper and one listing printer types. Save
 * copies the fields back into that same config object, checking the port with validatePort, and
 * hands it to the listener. If any step fails, the exception is shown in a dialog and the form
 * stays open. Test builds a separate config from the current fields and runs connect, printTest
 * and disconnect inside a DialogTask. The view binding exists only between onCreateView and
 * onDestroyView.
 */
package com.melmeno.android.http.driver.dialogs

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.melmeno.android.http.driver.BluetoothHelper
import com.melmeno.android.http.driver.MyHelper
import com.melmeno.android.http.driver.R
import com.melmeno.android.http.driver.adapters.BtDeviceListAdapter
import com.melmeno.android.http.driver.databinding.DialogEditPrinterBinding
import com.melmeno.android.http.driver.printer.Printer
import com.melmeno.android.http.driver.printer.PrinterConfig
import com.melmeno.android.http.driver.printer.PrinterType

/**
 * Edits the given printerConfig in place on Save and reports it through listener; Remove passes it
 * on unchanged. The system recreates a shown dialog without them (rotation, restore); that one
 * closes.
 */
public class DialogEditPrinter(val printerConfig : PrinterConfig = PrinterConfig(), val listener : DialogEditPrinter.OnResult? = null) : DialogFragment()
{
    /**
     * Set in onCreateView and cleared in onDestroyView; binding throws if it is read outside that
     * span.
     */
    private var _binding : DialogEditPrinterBinding? = null
    private val binding: DialogEditPrinterBinding get() = _binding!!
    /**
     * Both callbacks receive the PrinterConfig instance passed to the constructor, not a copy.
     */
    interface OnResult
    {
        public fun OnSavePrinterConfig(printerConfig : PrinterConfig)
        public fun OnRemovePrinterConfig(printerConfig : PrinterConfig)
    }
    companion object { const val TAG = "DialogEditPrinter" }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Back press and outside taps are ignored, so the dialog closes only through its buttons.
        // The fragment's flag is the one applied to the dialog.
        isCancelable = false
        if (listener == null) dismiss()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setTitle("Принтер")

        return dialog
    }

    override fun onStart()
    {
        super.onStart()
        // Done in onStart because the dialog window exists by then; it is applied again on every
        // start.
        dialog?.let { dialog -> MyHelper.setFullWidth(dialog)}
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?): View
    {
        _binding = DialogEditPrinterBinding.inflate(inflater, container, false)
        val layoutRoot: LinearLayout = binding.root

        layoutRoot.findViewById<EditText>(R.id.etPrinterName).setText(printerConfig.name)
        layoutRoot.findViewById<EditText>(R.id.etPort).setText(printerConfig.port.toString())
        // Fetched once per view. The Save and Test handlers index into this same list by spinner
        // position, so the list and the spinner adapter must stay in step.
        val bluetoothDeviceList : ArrayList<BluetoothDevice> = BluetoothHelper.getBluetoothDeviceList(requireContext())
        val adapter = BtDeviceListAdapter(requireContext(), R.layout.bluetooth_device_item, R.id.tvDeviceName, bluetoothDeviceList)
        layoutRoot.findViewById<Spinner>(R.id.spPrinterMac).adapter = adapter
        // Preselects the device whose address matches the stored MAC; if none matches, the spinner
        // keeps its default selection.
        for ((index, dev) in bluetoothDeviceList.withIndex())
        {
            if ( dev.address == printerConfig.btDevMac )
            {
                layoutRoot.findViewById<Spinner>(R.id.spPrinterMac).setSelection(index)
                break
            }
        }

        layoutRoot.findViewById<Spinner>(R.id.spPrinterType).adapter  = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, PrinterType.getNames())
        // Spinner positions stand for PrinterType values: the stored type's value is used as the
        // index, and Save writes selectedItemPosition back as the type, so the order of getNames()
        // must match the values.
        layoutRoot.findViewById<Spinner>(R.id.spPrinterType).setSelection( PrinterType.fromInt(printerConfig.type).value )
        layoutRoot.findViewById<Spinner>(R.id.spPrinterType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
            {
                // ArrayAdapter reports an item's position as its id, so id here equals the
                // selected position.
                if ( PrinterType.fromInt(id.toInt()) == PrinterType.FiscalMirivo )
                {
                    layoutRoot.findViewById<LinearLayout>(R.id.lyDefaultOperator).visibility = View.VISIBLE
                    // Refilled from the stored config each time FiscalMirivo is selected.
                    layoutRoot.findViewById<EditText>(R.id.etDefaultOperator).setText(printerConfig.defaultOperator.toString())
                }
                else
                {
                    layoutRoot.findViewById<LinearLayout>(R.id.lyDefaultOperator).visibility = View.GONE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        layoutRoot.findViewById<EditText>(R.id.etPrinterLineLen).setText(printerConfig.lineLen.toString())
        // Shows the operator row up front for a stored FiscalMirivo type, without waiting for the
        // spinner listener.
        if (printerConfig.type == PrinterType.FiscalMirivo.value)
        {
            layoutRoot.findViewById<LinearLayout>(R.id.lyDefaultOperator).visibility = View.VISIBLE
            layoutRoot.findViewById<EditText>(R.id.etDefaultOperator).setText(printerConfig.defaultOperator.toString())
        }

        layoutRoot.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
        // Reports the config object as it stands; this handler copies nothing from the form into
        // it.
        layoutRoot.findViewById<Button>(R.id.btnRemove).setOnClickListener {
            listener?.OnRemovePrinterConfig(printerConfig)
            dismiss()
        }
        layoutRoot.findViewById<Button>(R.id.btnSave).setOnClickListener {
            try {
                printerConfig.name = layoutRoot.findViewById<EditText>(R.id.etPrinterName).text.toString()
                // validatePort throws before the port is assigned, so a bad port keeps the old
                // value, while the name above has already been written.
                validatePort( layoutRoot.findViewById<EditText>(R.id.etPort).text.toString() )
                printerConfig.port = layoutRoot.findViewById<EditText>(R.id.etPort).text.toString().toInt()
                // With no devices, or a position outside the list, get throws; the catch turns
                // that into null, so no MAC is stored and the name falls back to "TestDevice".
                val btDevice : BluetoothDevice? = try { bluetoothDeviceList.get( layoutRoot.findViewById<Spinner>(R.id.spPrinterMac).selectedItemPosition ) }
                                                  catch (ex : Exception) { ex.printStackTrace(); null }
                printerConfig.btDevMac = btDevice?.address ?: ""
                printerConfig.btDevName = btDevice?.name ?: "TestDevice"
                printerConfig.type = layoutRoot.findViewById<Spinner>(R.id.spPrinterType).selectedItemPosition
                MyHelper.silent {
                    printerConfig.lineLen = layoutRoot.findViewById<EditText>(R.id.etPrinterLineLen).text.toString().toInt()
                }
                val defaultOperatorString = layoutRoot.findViewById<EditText>(R.id.etDefaultOperator).text.toString()
                // A blank operator field falls back to 1. Non-numeric text throws from toInt and
                // goes to the catch below, so fields written earlier stay changed and the listener
                // is not called. The field is read even when its row is hidden.
                if ( defaultOperatorString.isEmpty() ) printerConfig.defaultOperator = 1
                else printerConfig.defaultOperator = layoutRoot.findViewById<EditText>(R.id.etDefaultOperator).text.toString().toInt()
                listener?.OnSavePrinterConfig(printerConfig)
                dismiss()
            }
            catch (ex : Exception)
            {
                ex.printStackTrace()
                // The form stays open so the user can correct the input.
                MyHelper.showAsDialog(ex, requireContext())
            }
        }
        layoutRoot.findViewById<Button>(R.id.btnTest).setOnClickListener {
            // An empty device list gives null here; otherwise the spinner position indexes the
            // same list.
            val btDevice : BluetoothDevice? = if ( bluetoothDeviceList.isEmpty() ) null else bluetoothDeviceList.get( layoutRoot.findViewById<Spinner>(R.id.spPrinterMac).selectedItemPosition )
            // A new PrinterConfig is built from the form, so testing never changes printerConfig.
            // A non-numeric port or line length aborts the test with an error dialog.
            val testConfig = try { PrinterConfig( layoutRoot.findViewById<EditText>(R.id.etPrinterName).text.toString(),
                                            btDevice?.name ?: "",
                                            btDevice?.address ?: "",
                                            layoutRoot.findViewById<EditText>(R.id.etPort).text.toString().toInt(),
                                            layoutRoot.findViewById<EditText>(R.id.etPrinterLineLen).text.toString().toInt(),
                                            layoutRoot.findViewById<Spinner>(R.id.spPrinterType).selectedItemPosition) }
                             catch (ex : Exception) { ex.printStackTrace(); MyHelper.showAsDialog(ex, requireContext()); return@setOnClickListener }
            val task = object : DialogTask.TaskListener {
                // The finally block still disconnects when connect or printTest throws, and the
                // error then reaches errorUI.
                override suspend fun executeIO()
                {
                    val printer = Printer.getInstance(requireContext(), testConfig)
                    try {
                        printer.connect()
                        printer.printTest()
                    }
                    finally { MyHelper.silent { printer.disconnect() } }
                }
                override fun executeUI() {}
                override fun errorUI(ex : Exception) {
                    ex.printStackTrace()
                    MyHelper.showAsDialog(ex, requireContext())
                }
                override fun completedUI() {}
                override fun canceledUI() {}
            }
            // Shown through childFragmentManager, so the task dialog belongs to this fragment.
            DialogTask("Тестови печат", "Опит за печат...", 10_000,  task).show(childFragmentManager, "TaskDialog")
        }
        return layoutRoot
    }

    /**
     * Accepts only text that parses to an Int from 1 to 65535; for example, "9100" passes, while
     * "0", "70000" and "abc" fail. Any failure, including the range exception thrown inside the
     * try, is replaced by one generic exception.
     */
    fun validatePort(port : String)
    {
        try {
            val portInt = port.toInt()
            if ( portInt < 1 || portInt > 65535 ) throw Exception("Порт ${portInt}")
        }
        catch (ex: Exception)
        {
            ex.printStackTrace()
            throw Exception("Невалиден порт!")
        }
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // Drops the view hierarchy while the fragment itself may live on; binding must not be used
        // after this.
        _binding = null
    }

    fun updatePrinterConfig() {}

}
