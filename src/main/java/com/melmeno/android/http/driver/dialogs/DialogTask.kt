/*
 * A modal dialog runs a caller's task in phases. executeUI runs on the calling thread while the
 * view is built. executeIO then runs in a coroutine bounded by the timeout. completedUI or errorUI
 * follows on Main, and the dialog is dismissed once the coroutine ends. The Cancel button cancels
 * the job and reports canceledUI. The job field is shared by startTask, cancelTask and onDestroy.
 */
package com.melmeno.android.http.driver.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.melmeno.android.http.driver.MyHelper
import com.melmeno.android.http.driver.R
import com.melmeno.android.http.driver.databinding.DialogTaskBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The system recreates a shown dialog without its task (rotation, restore); that one times out at
 * once and closes, and the torn-down one's task is cancelled at destroy.
 */
class DialogTask(
    val title: String? = null,
    val message: String? = null,
    val timeout: Long = 0,
    val listener: TaskListener? = null,
) : DialogFragment() {

    private var _binding: DialogTaskBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws on
     * the null backing field.
     */
    private val binding: DialogTaskBinding get() = _binding!!
    var job: Job? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Back and outside touches cannot close the dialog, so the Cancel button is the only
            // way to stop the task. The fragment's flag is the one applied to the dialog.
            this@DialogTask.isCancelable = false
            setCanceledOnTouchOutside(false)
            setTitle(title)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { MyHelper.setFullWidth(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogTaskBinding.inflate(inflater, container, false)

        binding.root.apply {
            // A null or empty message hides tvMsg; a null is still written as an empty string.
            message.let {
                if (it.isNullOrEmpty()) findViewById<TextView>(R.id.tvMsg).visibility = View.GONE
                findViewById<TextView>(R.id.tvMsg).text = it ?: ""
            }

            findViewById<Button>(R.id.btnCancel).setOnClickListener {
                cancelTask()
            }
        }

        // The task starts as the view is built. Anything escaping startTask is reported through
        // errorUI and closes the dialog.
        try {
            startTask()
        } catch (e: Exception) {
            e.printStackTrace()

            MyHelper.silent { listener?.errorUI(e) }
            dismiss()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps executeIO from running on after the fragment is gone.
        job?.cancel()
    }

    fun startTask() {

        try {
            listener?.executeUI()
        } catch (e: Exception) {
            e.printStackTrace()

            MyHelper.silent { listener?.errorUI(e) }
            dismiss()

            return
        }

        job = MyHelper.myCoroutineScope(requireContext()).launch {
            try {
                // A timeout of zero or less, such as the default 0, throws
                // TimeoutCancellationException at once. That lands in the catch below, so errorUI
                // runs before the dismiss.
                withTimeout(timeout) {
                    listener?.executeIO()
                }

                withContext(Dispatchers.Main) {
                    listener?.completedUI()
                }

            } catch (e: Exception) {
                e.printStackTrace()

                withContext(Dispatchers.Main) {
                    listener?.errorUI(e)
                }

            } finally {
                // Dismissal runs after both success and failure, so the dialog closes whichever
                // way the coroutine ends.
                withContext(Dispatchers.Main) {
                    dismiss()
                }
            }
        }
    }

    fun cancelTask() {

        try {
            // The job may be null or finished; canceledUI and dismiss still run either way.
            job?.apply {
                if (isActive) cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        MyHelper.silent { listener?.canceledUI() }
        dismiss()
    }

    interface TaskListener {

        fun executeUI()

        suspend fun executeIO()

        fun completedUI()

        fun errorUI(e: Exception)

        fun canceledUI()
    }

    companion object {
        const val TAG = "TaskDialog"
    }
}
