/*
 * Keeps a reference to the dialog fragment it shows, so show never stacks a second copy and
 * dismiss can close it from outside.
 */
package app.rename

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ralsalix.app.R

/**
 * Holds at most one "heating cancelled" dialog, shown when the box cancels heating.
 */
class DialogController {

    private var dialog: DialogFragment? = null

    fun show(fragmentManager: FragmentManager) {
        // Showing after the state is saved would make the fragment commit throw
        // IllegalStateException, so that case returns quietly.
        if (dialog?.isAdded == true || fragmentManager.isStateSaved) return
        dialog = CancelledDialog().also { it.show(fragmentManager, CancelledDialog::class.java.name) }
    }

    fun dismiss() {
        dialog?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
        // This is cleared even when the fragment was not added, so the next show creates a fresh
        // one.
        dialog = null
    }

    class CancelledDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.heating_cancelled)
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }
}
