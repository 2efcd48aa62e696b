/*
 * Runs a one-screen, non-cancelable update flow in a full-width dialog. It fetches remote
 * metadata, compares the installed version code with the first remote entry's, and downloads and
 * installs that build on confirmation. onCreateView drives the sequence: it shows progress and
 * requests metadata. On success it fills the versions, wires the update button and shows the info
 * panel. The button resolves a target file in the app's downloads directory, rejects names that
 * resolve outside it, downloads the file, then installs it and dismisses. setViewState switches
 * between the panels, and the binding lives only from onCreateView to onDestroyView.
 */
package com.melmeno.android.http.driver.updater

import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.melmeno.android.http.driver.BuildConfig
import com.melmeno.android.http.driver.MyHelper
import com.melmeno.android.http.driver.R
import com.melmeno.android.http.driver.databinding.DialogAppUpdateBinding
import java.io.File

class AppUpdateDialog : DialogFragment() {

    /**
     * Each value selects one of the three panels that setViewState toggles.
     */
    enum class State {
        ProgressBar,
        AppInfo,
        Error
    }

    private var _binding: DialogAppUpdateBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    /**
     * One instance per dialog serves the metadata lookup, the download and the install.
     */
    val appUpdater = AppUpdater()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = super.onCreateDialog(savedInstanceState)
        .apply {
            // The fragment's flag is the one applied to the dialog.
            this@AppUpdateDialog.isCancelable = false
            setTitle("Обновление на Приложението")
        }

    override fun onStart() {
        super.onStart()
        // Runs on every start, after onCreateDialog has built the dialog, so the width setting can
        // reach it.
        dialog?.let { MyHelper.setFullWidth(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogAppUpdateBinding.inflate(inflater, container, false)
        val root = binding.root

        root.findViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }
        // Stays hidden until metadata with a usable first entry arrives; only the success path
        // makes it visible.
        root.findViewById<Button>(R.id.btnUpdate).visibility = View.GONE

        setViewState(root, State.ProgressBar, "Проверка за нова версия ...")
        appUpdater.asyncGetRemoteAppInfo(requireContext(), object : AppUpdater.OnRemoteAppInfo {
            override fun OnReceived(appMetadata: AppMetadata) {
                // A null list and an empty list both give null here and end in the error panel.
                val appInfo = appMetadata.elements?.getOrNull(0)
                if (appInfo == null) {
                    setViewState(root, State.Error, "Липсва име на файла за сваляне.")
                    return
                }

                root.findViewById<TextView>(R.id.tvAppVerInstalled).text = BuildConfig.VERSION_CODE.toString()
                root.findViewById<TextView>(R.id.tvAppVerNew).text = appInfo.versionCode.toString()


                root.findViewById<Button>(R.id.btnUpdate).setOnClickListener {
                    setViewState(root, State.ProgressBar, "Приложението се изтегля...")

                    // Uses the app-specific downloads directory, creating it if absent.
                    val downloadDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
                        .apply { if (!exists()) mkdirs() }
                    val outputFile = File(downloadDir, appInfo.outputFile)
                    // For example, "app.apk" stays inside and proceeds, while "../x.apk"
                    // canonicalizes to the parent directory and is rejected before any download
                    // starts.
                    if (!isInsideDir(downloadDir, outputFile)) {
                        setViewState(root, State.Error, "Невалидно име на файла за сваляне.")
                        return@setOnClickListener
                    }
                    // Both the remote file name and the checked local target are passed;
                    // AppUpdater decides how each is used.
                    appUpdater.asyncDownloadRemoteApp(requireContext(), appInfo.outputFile, outputFile, object : AppUpdater.OnRemoteAppDownload {

                        override fun OnDownloaded(file: File) {
                            appUpdater.installApp(requireContext(), file)
                            dismiss()
                        }

                        override fun OnError(e: Exception) {
                            setViewState(root, State.Error, e.message ?: "Грешка: 571")
                        }
                    })
                }
                root.findViewById<Button>(R.id.btnUpdate).visibility = View.VISIBLE

                // Shown only after the versions and button handler are set, so the panel never
                // appears half-filled.
                setViewState(root, State.AppInfo)
            }

            override fun OnError(e: Exception) {
                setViewState(root, State.Error, e.message ?: "Грешка: 557")
            }
        })

        return root
    }

    /**
     * Hides all three panels first, so at most one is visible afterwards. A null msg leaves the
     * progress text blank but gives the error panel a default message.
     */
    fun setViewState(root: View, state: State, msg: String? = null) {
        root.findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.llError).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.llInfo).visibility = View.GONE

        when (state) {
            State.ProgressBar -> {
                root.findViewById<TextView>(R.id.tvProgressMessage).text = msg ?: ""
                root.findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
            }
            State.AppInfo -> {
                root.findViewById<LinearLayout>(R.id.llInfo).visibility = View.VISIBLE
            }
            State.Error -> {
                root.findViewById<TextView>(R.id.tvErrorMessage).text = msg ?: "Няма връзка със сървъра."
                root.findViewById<LinearLayout>(R.id.llError).visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the fragment does not keep the destroyed view.
        _binding = null
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        val target = file.canonicalFile
        // The appended separator stops a sibling such as "Downloads2" from matching "Downloads",
        // and rejects the directory itself as a target.
        return target.path.startsWith(base.path + File.separator)
    }

    companion object {

        /** Tag of this dialog fragment. */
        const val TAG = "AppUpdateDialog"
    }
}
