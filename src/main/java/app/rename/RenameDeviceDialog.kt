package app.rename

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.ralsalix.app.R
import com.ralsalix.app.views.StylizedTextView
import java.lang.ref.WeakReference

/**
 * Shows a dialog that cannot be cancelled, prefilled with the old name, and passes the entered
 * name to the callback on confirm, but only if validation passes. Each text change posts a
 * ButtonUpdater to run 300 ms later, which validates again and enables or disables the confirm
 * button. Validation is in the companion. It writes its message into the TextInputLayout's error
 * and returns whether there was none.
 */
class RenameDeviceDialog(private val oldName: String) {
    /**
     * The no-argument Handler binds to the current thread's looper, so show must run on a thread
     * that has one, such as the main thread.
     */
    private val handler = Handler()
    private var pendingUpdate: Runnable? = null

    fun show(context: Context, callback: (String) -> Unit) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rename_device, null)
        val etNameField = dialogView.findViewById<EditText>(R.id.renameDeviceEditText)
        val btnOk = dialogView.findViewById<StylizedTextView>(R.id.renameDeviceConfirm)
        val btnCancel = dialogView.findViewById<StylizedTextView>(R.id.renameDeviceCancel)
        val inputLayout = dialogView.findViewById<TextInputLayout>(R.id.renameDeviceInput)

        val appFont = context.getString(R.string.OpenSansLight)
        val typeface = Typeface.createFromAsset(context.assets, appFont)
        etNameField.typeface = typeface

        val dialogBuilder = AlertDialog.Builder(context)
        val dialog = dialogBuilder.create()
        // A new updater is made on each show and replaces the previous one.
        pendingUpdate = ButtonUpdater(dialogView)

        // The text is set before the listener is added, so the prefilled name posts no check.
        etNameField.setText(oldName)
        etNameField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                handler.removeCallbacksAndMessages(pendingUpdate)
                if (pendingUpdate != null) {
                    handler.postDelayed(pendingUpdate!!, 300)
                }
            }
        })

        btnOk.setOnClickListener {
            handler.removeCallbacksAndMessages(pendingUpdate)
            // On failure the error shows in the layout and the dialog stays open.
            if (validate(inputLayout)) {
                callback.invoke(etNameField.text.toString())
                dialog.dismiss()
            }
        }

        btnCancel.setOnClickListener {
            handler.removeCallbacksAndMessages(pendingUpdate)
            dialog.dismiss()
        }

        dialog.setView(dialogView)
        // Only the two buttons can close the dialog.
        dialog.setCancelable(false)
        dialog.show()
    }

    // Enables the confirm button only while the entered name is valid.
    private class ButtonUpdater(dialogView: View) : java.lang.Runnable {
        /**
         * A queued run holds the view only weakly; once the view is collected, run does nothing.
         */
        private val viewRef : WeakReference<View> = WeakReference(dialogView)

        override fun run() {
            val view = viewRef.get()
            if (view != null) {
                val inputLayout = view.findViewById<TextInputLayout>(R.id.renameDeviceInput)
                val btnOk = view.findViewById<View>(R.id.renameDeviceConfirm)
                // validate also sets the error text, so messages appear while typing.
                btnOk.isEnabled = validate(inputLayout)
            }
        }

    }

    companion object InputValidator {

        private fun isValidInput(name: CharSequence?): Boolean {
            // True only for text that is neither null nor empty.
            return !name.isNullOrEmpty()
        }

        private fun isNameTooLong(input: CharSequence): Boolean {
            return input.length > 24
        }

        private fun isNameTooShort(input: CharSequence): Boolean {
            return input.length < 3
        }

        /**
         * Checks run in order, and later ones overwrite the error, so too long beats too short
         * beats empty. Empty text has length 0 < 3, so it shows the too-short message. "ab" is too
         * short, 25 characters is too long, and lengths 3 to 24 pass.
         */
        private fun validate(inputLayout: TextInputLayout): Boolean {
            val editText = inputLayout.editText

            var error: String? = null
            // With no EditText the error stays null and the result is true.
            if (editText != null) {
                val context = editText.context

                if (!isValidInput(editText.text)) {
                    error = context.getString(R.string.rename_device_error_empty)
                }

                if (isNameTooShort(editText.text)) {
                    error = context.getString(R.string.rename_device_error_too_short)
                }

                if (isNameTooLong(editText.text)) {
                    error = context.getString(R.string.rename_device_error_too_long)
                }
            }

            // A null error clears any message shown before.
            inputLayout.error = error
            return error == null
        }

    }

}
