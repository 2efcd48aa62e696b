/*
 * Shows the stored printer configs in a list and opens an edit dialog either for a tapped entry or
 * for a blank new config. The printerConfigs list is loaded from MyFiles when the view is built
 * and is shared with the adapter and with the result handlers. Those handlers change the list,
 * save it through MyFiles and tell the adapter to redraw.
 */
package com.melmeno.android.http.driver.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.melmeno.android.http.driver.MyFiles
import com.melmeno.android.http.driver.MyHelper
import com.melmeno.android.http.driver.R
import com.melmeno.android.http.driver.adapters.PrinterConfigsAdapter
import com.melmeno.android.http.driver.databinding.DialogPrintersBinding
import com.melmeno.android.http.driver.printer.PrinterConfig

class DialogPrinters : DialogFragment() {

    private var _binding: DialogPrintersBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!
    var printersAdapter: PrinterConfigsAdapter? = null
    /**
     * The adapter's backing list, so in-place changes show after notifyDataSetChanged.
     */
    val printerConfigs = ArrayList<PrinterConfig>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The dialog closes only through the close button, not by back press or an outside tap.
        // The fragment's flag is the one applied to the dialog.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)
        dialog.setTitle("Принтери")
        return dialog
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            MyHelper.setFullWidth(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Loaded before the adapter is built, so the adapter wraps the filled list.
        printerConfigs.addAll(MyFiles(requireContext()).getPrinterConfigs())
        printersAdapter = PrinterConfigsAdapter(printerConfigs)

        _binding = DialogPrintersBinding.inflate(inflater, container, false)
        val root: View = binding.root

        root.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        root.findViewById<ListView>(R.id.lvPrinters).adapter = printersAdapter

        try {
            root.findViewById<ListView>(R.id.lvPrinters)
                .onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    l: Long
                ) {
                    // The config at the tapped position goes to the editor, and EditPrinterResult
                    // then saves the whole list rather than the config it receives.
                    val printerConfig = printersAdapter!!.getItem(position)

                    DialogEditPrinter(printerConfig, EditPrinterResult(this@DialogPrinters))
                        .show(childFragmentManager, "DialogEditPrinter")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MyHelper.showAsDialog(e, requireContext())
        }

        root.findViewById<Button>(R.id.btnAddPrinter).setOnClickListener {
            // Not yet in the list; AddPrinterResult adds it only when it is saved with a free
            // port.
            val addPrinterConfig = PrinterConfig()
            DialogEditPrinter(addPrinterConfig, AddPrinterResult(this@DialogPrinters))
                .show(childFragmentManager, "DialogEditPrinter")
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so binding is not used once the view is gone.
        _binding = null
    }

    companion object {
        const val TAG = "DialogPrinters"
    }
}
