/*
 * Wraps Android's TextWatcher so callers can attach text-change callbacks as lambdas. Only
 * afterTextChanged must be given; the other two default to no-ops. Each watcher method passes its
 * arguments unchanged to the matching lambda. Every call adds another watcher rather than
 * replacing an earlier one.
 */
package com.zalveza.kommas.extension

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

fun EditText.textChangedListener(
    onTextChanged: (CharSequence?, Int, Int, Int) -> Unit = { _, _, _, _ -> Unit },
    beforeTextChanged: (CharSequence?, Int, Int, Int) -> Unit = { _, _, _, _ -> Unit },
    afterTextChanged: (Editable?) -> Unit
) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            afterTextChanged.invoke(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            beforeTextChanged.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChanged.invoke(s, start, before, count)
        }
    })
}
