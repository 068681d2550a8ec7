/*
 * Lets the signed-in user set a new password. onCreate loads the stored user snapshot and wires
 * the send button to checkForm, which validates the two fields and calls sendNewPassword only when
 * every check passes. sendNewPassword shows the shared progress dialog and sends a PUT with a JSON
 * body holding the password to the change-password URL plus the user's id, with token and IMEI
 * headers. On the reply it hides the dialog, then finishes the screen if the status flag is true
 * and shows a failure toast otherwise. The snapshot must be loaded before a send, because the
 * request reads its id, token and IMEI.
 */
package com.zalveza.kommas.activity.profile

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpPut
import com.zalveza.kommas.R
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.getUserData
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.http.NetworkUtilities
import com.zalveza.kommas.snapshot.UserDataSnapshot
import kotlinx.android.synthetic.main.activity_change_password.*
import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * Sets a new password for the user of local row "1", with that user's token and IMEI.
 */
class ChangePasswordActivity : AppCompatActivity() {

    /**
     * Built once in onCreate and reused for every send.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Replaced in onCreate by getUserData; its id, token and IMEI feed the request URL and
     * headers.
     */
    private var userDataSnapshot = UserDataSnapshot()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        progressDialog = progressDialog(this, true, "Please wait ...")
        userDataSnapshot = getUserData(this)

        change_password_button_send.setOnClickListener {
            checkForm()
        }
    }

    /**
     * Same checks and messages as the registration form; the last failing check wins.
     */
    fun checkForm() {
        // Example: new "abc" with an empty confirm fails the mismatch, empty-confirm and length
        // checks. The length check runs last of those, so its message is shown and focus goes to
        // the new field.
        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        if (change_password_confirm.text.toString() != change_password_new.text.toString()) {
            errorMessage = "Konfirmasi kata kunci tidak sama"
            focusView = change_password_confirm
            cancel = true
        }

        if (TextUtils.isEmpty(change_password_confirm.text)) {
            errorMessage = "Konfirmasi kata kunci wajib diisi"
            focusView = change_password_confirm
            cancel = true
        }

        // An empty field also fails this check, but the emptiness check below overrides its
        // message.
        if (change_password_new.text.length < 6) {
            errorMessage = "Kata kunci terlalu pendek"
            focusView = change_password_new
            cancel = true
        }

        if (TextUtils.isEmpty(change_password_new.text)) {
            errorMessage = "Kata kunci wajib diisi"
            focusView = change_password_new
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
            toast(errorMessage)
        } else {
            sendNewPassword(change_password_new.text.toString())
        }
    }

    fun sendNewPassword(password: String) {
        // Shown only if it is not already on screen, so a repeated send doesn't show it again.
        if (!(progressDialog?.isShowing as Boolean)) progressDialog?.show()

        val dataJson = JSONObject()
        dataJson.put("password", password)

        (NetworkUtilities.changePassword + userDataSnapshot.idUser).httpPut()
                .header(mutableMapOf(
                        "Content-Type" to "application/json",
                        "X-TOKEN" to userDataSnapshot.token.toString(),
                        "X-IMEI" to userDataSnapshot.imei.toString()))
                .body(dataJson.toString()).responseJson { _, response, result ->
            val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)
            // Dismissed before the outcome is read, so it closes on success and on failure alike.
            if (progressDialog?.isShowing as Boolean) progressDialog?.dismiss()

            // A null parsed result and a false status both end in the failure toast.
            if (dataResponse != null && dataResponse.booleanFor("status")) {
                toast("Perubahan kata kunci berhasil!")
                finish()
            } else {
                toast("Perubahan kata kunci gagal, coba ulangi lagi!")
            }
        }
    }

    /**
     * The up arrow enabled in onCreate closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
