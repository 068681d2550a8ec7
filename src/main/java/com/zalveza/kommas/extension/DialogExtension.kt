/*
 * Builds an unshown ProgressDialog with the given message; one flag controls both back-button
 * cancelling and cancelling on an outside touch.
 */
package com.zalveza.kommas.extension

import android.app.ProgressDialog
import android.content.Context

fun progressDialog(context: Context, isCancle: Boolean, text: String) : ProgressDialog {
    val progressDialog = ProgressDialog(context, 0)
    progressDialog.setMessage(text)
    progressDialog.setCanceledOnTouchOutside(isCancle)
    progressDialog.setCancelable(isCancle)
    return progressDialog
}

/**
 * The JvmName avoids a clash with the top-level progressDialog(Context, Boolean, String).
 */
@JvmName("progressDialogOf")
fun Context.progressDialog(isCancle: Boolean, text: String) = progressDialog(this, isCancle, text)
