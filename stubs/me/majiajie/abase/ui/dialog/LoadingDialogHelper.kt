/*
 * Replacement in stubs/ for the maker's other library, me.majiajie.abase, which no registry serves:
 * written from this library's callers, not from the maker's code.
 */
package me.majiajie.abase.ui.dialog

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * A loading dialog that the user cannot dismiss: a progress indicator and a message.
 */
class LoadingDialogHelper(private val activity: Activity) {

    private val message by lazy { TextView(activity) }

    private val dialog by lazy {
        val padding = (24 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(activity))
            addView(message.apply { setPadding(padding, 0, 0, 0) })
        }
        AlertDialog.Builder(activity).setView(content).setCancelable(false).create()
    }

    /**
     * Shows the dialog with [msg]; while it is shown, a new call only changes the message.
     */
    fun showLoading(msg: String) {
        message.text = msg
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun hideLoading() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
