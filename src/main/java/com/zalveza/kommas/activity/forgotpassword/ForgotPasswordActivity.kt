/*
 * Runs a two-step password reset screen. First the user submits an email, and once the server
 * replies with a true "status" the email panel is hidden and a panel with six code boxes and two
 * password fields is shown. Each form is checked locally by its check method, which on success
 * calls the matching action method to POST a JSON body and handle the reply in a callback. Both
 * requests share one progress dialog created in onCreate, shown before sending and dismissed when
 * the reply arrives. Every exit path opens LoginActivity and finishes this screen.
 */
package com.zalveza.kommas.activity.forgotpassword

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View

import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpPost
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.textChangedListener
import com.zalveza.kommas.helper.FontsOverrideHelper

import kotlinx.android.synthetic.main.activity_forgot_password.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {

    private val TAG = ForgotPasswordActivity::class.java.simpleName
    /**
     * Shared by both requests. It is set once in onCreate and afterwards only shown or dismissed,
     * never replaced.
     */
    private var progressDialog : ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        forgot_password_title.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        send_email_button_submit.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        send_new_password_button_submit.typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        // Must exist before any button can be clicked, because both action methods read its
        // isShowing state.
        progressDialog = progressDialog(this@ForgotPasswordActivity, true, "Please wait ...")

        initPinEntry()

        send_email_button_submit.setOnClickListener {
            checkFormSendEmail()
        }
        send_new_password_button_submit.setOnClickListener {
            checkFormNewPassword()
        }

        // Both back links and the system back button lead to the same place: LoginActivity is
        // started and this activity finished, so it does not stay on the back stack.
        send_email_back_to.setOnClickListener {
            startActivity<LoginActivity>()
            finish()
        }

        send_new_password_back_to.setOnClickListener {
            startActivity<LoginActivity>()
            finish()
        }

    }

    /**
     * Box 1 gets focus and a forward-moving text listener. Boxes 2 to 6 get both a text listener
     * and a key listener that moves focus backward, so the six boxes behave as one code field.
     */
    fun initPinEntry() {
        change_password_code_1?.requestFocus()

        // count is the number of characters just inserted by this change. Typing one character
        // gives 1, so the box turns active and focus jumps to the next box. A deletion gives 0 and
        // a two-character paste gives 2, and both take the else branch and reset the border to
        // inactive.
        change_password_code_1?.textChangedListener({ text: CharSequence?, start: Int, before: Int, count: Int ->
            if (count == 1) {
                change_password_code_1.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                change_password_code_2?.requestFocus()
            } else
                change_password_code_1.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive) },
                { _: CharSequence?, _: Int, _: Int, _: Int -> }, {})

        change_password_code_2?.textChangedListener({ text: CharSequence?, start: Int, before: Int, count: Int ->
            if (count == 1) {
                change_password_code_2.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                change_password_code_3?.requestFocus()
            } else
                change_password_code_2.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive) },
                { _: CharSequence?, _: Int, _: Int, _: Int -> }, {})

        change_password_code_3?.textChangedListener({ text: CharSequence?, start: Int, before: Int, count: Int ->
            if (count == 1) {
                change_password_code_3.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                change_password_code_4?.requestFocus()
            } else
                change_password_code_3.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive) },
                { _: CharSequence?, _: Int, _: Int, _: Int -> }, {})

        change_password_code_4?.textChangedListener({ text: CharSequence?, start: Int, before: Int, count: Int ->
            if (count == 1) {
                change_password_code_4.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                change_password_code_5?.requestFocus()
            } else
                change_password_code_4.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive) },
                { _: CharSequence?, _: Int, _: Int, _: Int -> }, {})

        change_password_code_5?.textChangedListener({ text: CharSequence?, start: Int, before: Int, count: Int ->
            if (count == 1) {
                change_password_code_5.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                change_password_code_6?.requestFocus()
            } else
                change_password_code_5.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive) },
                { _: CharSequence?, _: Int, _: Int, _: Int -> }, {})

        // The last box has no successor, so it only changes its border and keeps focus.
        change_password_code_6?.textChangedListener({ text: CharSequence?, start: Int, before: Int, count: Int ->
            if (count == 1) {
                change_password_code_6.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
            } else
                change_password_code_6.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive) },
                { _: CharSequence?, _: Int, _: Int, _: Int -> }, {})

        // Backspace on an empty box moves focus back and clears the previous box

        change_password_code_6?.setOnKeyListener { _, keyCode, event ->
            val panjang6 = change_password_code_6.text.length
            // The key listener runs before the EditText applies the delete, so a length of 0 means
            // the box was already empty. Only then does focus step back one box and that box is
            // cleared, letting repeated backspace presses erase across boxes.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                Log.d("click", "panjang 6 : " + panjang6)
                if (panjang6 == 0) {
                    change_password_code_5?.requestFocus()
                    change_password_code_5?.setText("")
                }
            }
            // Returning false leaves the event unconsumed, so the EditText still handles the
            // delete itself.
            false
        }

        change_password_code_5?.setOnKeyListener { _, keyCode, event ->
            val panjang5 = change_password_code_5.text.length
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                Log.d("click", "panjang 5 : " + panjang5)
                if (panjang5 == 0) {
                    change_password_code_4?.requestFocus()
                    change_password_code_4?.setText("")
                }
            }
            false
        }

        change_password_code_4?.setOnKeyListener { _, keyCode, event ->
            val panjang4 = change_password_code_4.text.length
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                Log.d("click", "panjang 4 : " + panjang4)
                if (panjang4 == 0) {
                    change_password_code_3?.requestFocus()
                    change_password_code_3?.setText("")
                }
            }
            false
        }

        change_password_code_3?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                val panjang3 = change_password_code_3.text.length
                Log.d("click", "panjang 3 : " + panjang3)
                if (panjang3 == 0) {
                    change_password_code_2?.requestFocus()
                    change_password_code_2?.setText("")
                }
            }
            false
        }

        // This is the last key listener wired. Box 1 has none, since there is no box before it.
        change_password_code_2?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                val panjang2 = change_password_code_2.text.length
                Log.d("click", "panjang 2 : " + panjang2)
                if (panjang2 == 0) {
                    change_password_code_1?.requestFocus()
                    change_password_code_1?.setText("")
                }
            }
            false
        }
    }

    /**
     * Both checks run and each failure overwrites the message and focus, so the last failing check
     * decides what the user sees. An empty field also fails the email pattern, so for it the
     * format message is shown rather than the required-field one.
     */
    fun checkFormSendEmail() {
        var cancel = false
        var focusView : View? = null
        var errorMessage = "Error"

        if (TextUtils.isEmpty(send_email_form_email.text)) {
            focusView = send_email_form_email
            cancel = true
            errorMessage = "Email wajib diisi"
        }

        if (isValidEmail(send_email_form_email.text.toString()) == false) {
            focusView = send_email_form_email
            cancel = true
            errorMessage = "Format email tidak benar"
        }

        if (cancel) {
            focusView?.requestFocus()
            toast(errorMessage)
        } else {
            val email = send_email_form_email.text.toString()
            actionSendEmail(email)
        }
    }

    fun actionSendEmail(email : String) {
        // The dialog is only shown if it is not already showing, so it is never shown twice over
        // itself.
        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }
        val dataJson = JSONObject()
        dataJson.put("email", email)
        val jsonSendEmail = dataJson.toString()

        Log.d(TAG, "jsonSendEmail : " + jsonSendEmail)

        "https://app.example/api/auth/forgot-password".httpPost()
                .header(mutableMapOf("Content-Type" to "application/json"))
                .body(jsonSendEmail)
                .responseJson { _, response, result ->

                    val dataResponse = this@ForgotPasswordActivity.applicationContext?.let { checkResultForJsonObject(it, null, response, result) }

                    // The dialog is dismissed before the result is examined, so it closes whether
                    // the reply succeeds, fails or is null. dataResponse is null when the
                    // application context is unavailable or when the helper returns null.
                    if (progressDialog?.isShowing as Boolean) {
                        progressDialog?.dismiss()
                    }

                    if (dataResponse != null) {

                        // Only a true "status" advances the flow. A false status and a null reply
                        // both show the same retry toast.
                        if (dataResponse.booleanFor("status")) {
                            toast("Cek email untuk melihat kode!")

                            // Swapping the panels here makes the code boxes reachable. Focus then
                            // goes to box 1 so typing starts at the first box.
                            layout_send_email.visibility = View.GONE
                            layout_send_new_password.visibility = View.VISIBLE

                            change_password_code_1.requestFocus()

                        } else {
                            toast("Pengiriman kode gagal, coba ulangi lagi!")
                        }

                    } else {
                        toast("Pengiriman kode gagal, coba ulangi lagi!")
                    }
                }

    }

    /**
     * The checks run from least to most basic, and each failure overwrites the message and focus,
     * so the most basic failure wins. For example, code "123" with an empty password first sets
     * the empty-password message. Then isShort("123") overwrites it, so the toast reads "Kode
     * verifikasi salah" and focus lands on box 6.
     */
    fun checkFormNewPassword() {
        var cancel = false
        var focusView : View? = null
        var errorMessage = "Error"
        // The code is the six boxes joined in order. With one character per box, a full entry is
        // exactly six characters, which is the shortest length isShort accepts.
        val code = change_password_code_1.text.toString()+
                change_password_code_2.text.toString()+
                change_password_code_3.text.toString()+
                change_password_code_4.text.toString()+
                change_password_code_5.text.toString()+
                change_password_code_6.text.toString()

        // This is a plain string comparison, so it also passes when both fields are empty. The
        // emptiness checks below catch that case and overwrite its result.
        if (send_new_password_password.text.toString() != send_new_password_password_confirm.text.toString()) {
            focusView = send_new_password_password
            cancel = true
            errorMessage = "Kata kunci tidak cocok"
        }

        if (TextUtils.isEmpty(send_new_password_password_confirm.text)) {
            focusView = send_new_password_password_confirm
            cancel = true
            errorMessage = "Konfirmasi kata kunci wajib diisi"
        }

        if (isShort(send_new_password_password.text.toString())) {
            focusView = send_new_password_password
            cancel = true
            errorMessage = "Kata kunci terlalu pendek"
        }

        if (TextUtils.isEmpty(send_new_password_password.text)) {
            focusView = send_new_password_password
            cancel = true
            errorMessage = "Kata kunci wajib diisi"
        }

        if (isShort(code)) {
            focusView = change_password_code_6
            cancel = true
            errorMessage = "Kode verifikasi salah"
        }

        if (code.isEmpty()) {
            focusView = change_password_code_1
            cancel = true
            errorMessage = "Kode verifikasi wajib diisi"
        }

        if (cancel) {
            focusView?.requestFocus()
            toast(errorMessage)
        } else {
            val verificationCode = code
            // Taken from the confirm field, which by this point equals the password field because
            // the mismatch check passed.
            val newPassword = send_new_password_password_confirm.text.toString()
            actionSendNewPassword(verificationCode, newPassword)
        }
    }

    /**
     * The email is not sent again. The body carries only the code and the new password, for
     * example {"forgotCode":"123456","newPassword":"secret1"}.
     */
    fun actionSendNewPassword(verificationCode : String, newPassword : String) {
        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }
        val dataJson = JSONObject()
        dataJson.put("forgotCode", verificationCode)
        dataJson.put("newPassword", newPassword)
        val jsonSendNewPassword = dataJson.toString()

        "https://app.example/api/auth/forgot-password/change".httpPost()
                .header(mutableMapOf("Content-Type" to "application/json"))
                .body(jsonSendNewPassword)
                .responseJson { _, response, result ->

                    val dataResponse = this@ForgotPasswordActivity.applicationContext?.let { checkResultForJsonObject(it, null, response, result) }

                    if (progressDialog?.isShowing as Boolean) {
                        progressDialog?.dismiss()
                    }

                    if (dataResponse != null) {

                        // On success the user goes to LoginActivity and this screen finishes. On
                        // any failure the panel stays with its entries, so the user can retry
                        // directly.
                        if (dataResponse.booleanFor("status")) {
                            toast("Perubahan kata kunci berhasil!")
                            startActivity<LoginActivity>()
                            finish()
                        } else {
                            toast("Perubahan kata kunci gagal, coba ulangi lagi!")
                        }

                    } else {
                        toast("Perubahan kata kunci gagal, coba ulangi lagi!")
                    }
                }

    }

    /**
     * Used both for the password and for the joined code. Any string under six characters counts
     * as short, so "12345" fails and "123456" passes. An empty string is short too, but the
     * emptiness checks run later and replace that message.
     */
    fun isShort(password : String): Boolean {
        return password.length < 6
    }

    /**
     * Uses the platform email pattern, which must match the whole text, so leading or trailing
     * spaces make it fail.
     */
    fun isValidEmail(email: CharSequence?): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * The default back handling runs first. Then LoginActivity is started and this screen
     * finished, the same as the two back links.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity<LoginActivity>()
        finish()
    }

}
