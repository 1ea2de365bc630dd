/*
 * A dialog button listener that hides the soft keyboard for the given edit box and then cancels
 * the dialog, rather than just dismissing it.
 */
package net.mibevia.cosmicgenerator.fragments

import android.content.Context
import android.content.DialogInterface
import android.support.v7.widget.AppCompatEditText
import net.mibevia.cosmicgenerator.hideKeyboard

internal class CancelClickListener internal constructor(private val context: Context,
                                                        private val text: AppCompatEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        hideKeyboard(context, text)
        dialog.cancel()
    }
}
