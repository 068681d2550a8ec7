/*
 * A Toast whose view is inflated from toast_layout. Its text view gets the given text in the font
 * from FontsOverrideHelper.typeFaceFont. The toast sits at the bottom of the screen, and the long
 * flag chooses the duration. Callers construct it and then call show().
 */
package com.zalveza.kommas.helper

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import com.zalveza.kommas.R

/**
 *
 * Custom a Toast.
 *
 * <pre>
 *      CustomToastHelper(
 *          this,
 *          text,
 *          long // true -> LENGTH_LONG, false -> LENGTH_SHORT
 *      ).show()
 * </pre>
 *
 */
class CustomToastHelper(context: Context, text: String, long: Boolean) : Toast(context) {
    init {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.toast_layout, null)

        val textToast = layout.findViewById<TextView>(R.id.toast_text)

        // Index 0 selects the HelveticaNeueLight asset, because any value other than 1 does.
        textToast.typeface = FontsOverrideHelper.typeFaceFont(context, 0)
        textToast.text = text

        // Anchors the toast to the bottom edge, 10 pixels up.
        this.setGravity(Gravity.BOTTOM, 0, 10)
        if (long) {
            this.duration = LENGTH_LONG
        } else {
            this.duration = LENGTH_SHORT
        }
        this.view = layout
    }
}
