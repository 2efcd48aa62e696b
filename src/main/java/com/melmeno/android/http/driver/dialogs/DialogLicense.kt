/*
 * Shows a non-cancelable, full-width dialog for entering the app license key, together with the
 * device id from MyHelper. Each edit of the key field is saved at once through AppSettings, so
 * there is no Save step and Close keeps whatever was typed. The check button asks
 * MyHelper.isLicensed and reports the result in a separate AlertDialog.
 */
package com.melmeno.android.http.driver.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.melmeno.android.http.driver.AppSettings
import com.melmeno.android.http.driver.MyHelper
import com.melmeno.android.http.driver.R
import com.melmeno.android.http.driver.databinding.DialogLicenseBinding

public class DialogLicense() : DialogFragment()
{
    companion object { const val TAG = "DialogLicense" }  
    
    /**
     * Valid only between onCreateView and onDestroyView; reading binding outside that span throws.
     */
    private var _binding : DialogLicenseBinding? = null
    private val binding: DialogLicenseBinding get() = _binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Not cancelable; the Close button is the only way out. The fragment's flag is the one
        // applied to the dialog.
        dialog?.apply {
            this@DialogLicense.isCancelable = false
            setCanceledOnTouchOutside(false)
            setTitle( getString(R.string.tvLicenseTitle) )
        }
        return dialog
    }

    override fun onStart()
    {
        super.onStart()
        dialog?.let { dialog -> MyHelper.setFullWidth(dialog)}
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?): View
    {
        _binding = DialogLicenseBinding.inflate(inflater, container, false)
        val layoutRoot: LinearLayout = binding.root

        // The stored key is loaded before the watcher is attached, so filling the field does not
        // trigger a save.
        layoutRoot.findViewById<EditText>(R.id.etLicenseKey).setText( AppSettings.getAppLicense(requireContext()) )
        layoutRoot.findViewById<EditText>(R.id.etLicenseKey).addTextChangedListener( object : TextWatcher
        {
            override fun afterTextChanged(txt : Editable?)
            {
                // Runs after every change, keystroke by keystroke, and saves the full current text
                // each time.
                AppSettings.saveAppLicense(requireContext(), txt.toString())
            }
            override fun beforeTextChanged(text : CharSequence?, start: Int, count : Int, after: Int) {}
            override fun onTextChanged(text : CharSequence?, start: Int, before: Int, count : Int) {}
            })

        layoutRoot.findViewById<TextView>(R.id.tvDeviceId).text = MyHelper.getDeviceId(requireContext())        
        
        layoutRoot.findViewById<Button>(R.id.btnIsLicensed).setOnClickListener {
            // Checks the license as currently saved, which already includes any edits made in this
            // dialog.
            val msg = if ( MyHelper.isLicensed( this.requireContext() ) ) getString(R.string.msg_app_is_licensed) else getString(R.string.msg_app_is_not_licensed)
            val result = AlertDialog.Builder(this.context).setTitle(R.string.alert_title_license_check)
                               .setMessage(msg)
                               .setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
                               .create()
            result.show()
        }
        layoutRoot.findViewById<Button>(R.id.btnClose).setOnClickListener { this.dismiss() }
        return layoutRoot
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // Releases the view hierarchy; binding must not be read after this.
        _binding = null
    }

}
