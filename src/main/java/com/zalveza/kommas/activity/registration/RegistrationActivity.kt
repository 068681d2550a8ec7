/*
 * Drives the sign-up screen: six single-character boxes collect an invitation code, and other
 * fields collect name, phone, email, password and gender. The continue button validates every
 * field before any network call is made. When validation passes, actionRegister posts a nested
 * JSON body and, if the response status is true, writes the returned user fields into the local
 * user row and opens verification. One progress dialog, created in onCreate, is shared by the
 * request and its callback, so it must exist before actionRegister runs.
 */
package com.zalveza.kommas.activity.registration

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton

import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpPost
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.activity.verification.VerificationActivity
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.jsonObjectFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.textChangedListener
import com.zalveza.kommas.extension.updateToDB
import com.zalveza.kommas.helper.FontsOverrideHelper

import kotlinx.android.synthetic.main.activity_registration.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class RegistrationActivity : AppCompatActivity(), AnkoLogger {

    private var doubleBackToExitPressedOnce: Boolean = false
    private var progressDialog: ProgressDialog? = null
    /**
     * Log tag used by the debug output of the code boxes, the IMEI lookup and the registration
     * response.
     */
    private val TAG = RegistrationActivity::class.java.simpleName
    /**
     * Prefix written into the phone field on focus; validation also treats a phone field holding
     * only this prefix as empty.
     */
    private val codeCountry = "62"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        register_button_continue.typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        // Built once here; actionRegister dereferences it with !!, so registration cannot start
        // before onCreate has run.
        progressDialog = progressDialog(this, true, "Please wait ...")
        
        // Wires focus hopping between the six code boxes and puts the cursor in the first box.
        initPinEntry()

        // Every time the phone field gains focus, its content is replaced by the prefix and the
        // cursor goes after it, so anything typed earlier is overwritten.
        register_mobile_number.setOnFocusChangeListener { view, _focus -> 
            if(_focus){
                register_mobile_number?.setText(codeCountry)
                register_mobile_number?.setSelection(codeCountry.length)
            }
        }

        // Lets links inside this text view respond to taps instead of showing as plain text.
        register_link.movementMethod = LinkMovementMethod.getInstance()

        register_button_continue.setOnClickListener {
            cekFormRegister()
        }

        // Finishing here keeps the registration screen out of the back stack once the user
        // switches to login.
        register_textview_have_account.setOnClickListener {
            startActivity<LoginActivity>()
            finish()
        }
    }

    /**
     * Each box advances focus to the next when one character is typed, and the delete key on an
     * empty box steps back to the previous box and clears it. Together they behave like one
     * six-character field.
     */
    fun initPinEntry() {
        register_code_1?.requestFocus()

        // Only the first lambda, the onTextChanged callback, does work: count is the number of
        // characters just inserted, so typing one character gives 1 and a deletion gives 0.
        register_code_1?.textChangedListener({ s, start, before, count ->
            if (count == 1) {
                register_code_1.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                register_code_2?.requestFocus()
            } else {
                register_code_1.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
            }
        }, { s, start, count, after -> }, { })

        register_code_2?.textChangedListener({ s, start, before, count ->
            if (count == 1) {
                register_code_2.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                register_code_3?.requestFocus()
            } else {
                register_code_2.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
            }
        }, { s, start, count, after -> }, { })

        register_code_3?.textChangedListener({ s, start, before, count ->
            if (count == 1) {
                register_code_3.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                register_code_4?.requestFocus()
            } else {
                register_code_3.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
            }
        }, { s, start, count, after -> }, { })

        register_code_4?.textChangedListener({ s, start, before, count ->
            if (count == 1) {
                register_code_4.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                register_code_5?.requestFocus()
            } else {
                register_code_4.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
            }
        }, { s, start, count, after -> }, { })

        register_code_5?.textChangedListener({ s, start, before, count ->
            if (count == 1) {
                register_code_5.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                register_code_6?.requestFocus()
            } else {
                register_code_5.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
            }
        }, { s, start, count, after -> }, { })

        // Last box: it changes its background but has no next box to focus.
        register_code_6?.textChangedListener({ s, start, before, count ->
            if (count == 1) {
                register_code_6.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
            } else {
                register_code_6.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
            }
        }, { s, start, count, after -> }, { })

        // Delete on an empty box is handled here rather than in the text watcher, because deleting
        // from an empty field fires no text change.
        register_code_6?.setOnKeyListener { v, keyCode, event ->
            val panjang6 = register_code_6.text.length

            // Only the key-down half of the delete press counts, so a single press moves back one
            // box, not two.
            if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.action == KeyEvent.ACTION_DOWN)) {
                Log.d("click", "panjang 6 : " + panjang6)

                // With text still present, the default delete removes that character first; only a
                // second delete on the now empty box moves focus back.
                if (panjang6 == 0) {
                    register_code_5?.requestFocus()
                    register_code_5?.setText("")
                }
            }
            // Returning false leaves the key event unconsumed, so the box's normal delete handling
            // still runs.
            false
        }

        register_code_5?.setOnKeyListener { v, keyCode, event ->
            val panjang5 = register_code_5.text.length

            if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.action == KeyEvent.ACTION_DOWN)) {
                Log.d("click", "panjang 5 : " + panjang5)

                if (panjang5 == 0) {
                    register_code_4?.requestFocus()
                    register_code_4?.setText("")
                }
            }
            false
        }

        register_code_4?.setOnKeyListener { v, keyCode, event ->
            val panjang4 = register_code_4.text.length

            if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.action == KeyEvent.ACTION_DOWN)) {
                Log.d("click", "panjang 4 : " + panjang4)

                if (panjang4 == 0) {
                    register_code_3?.requestFocus()
                    register_code_3?.setText("")
                }
            }
            false
        }

        // Same backward step as the boxes above, here moving from box 3 to box 2.
        register_code_3?.setOnKeyListener { v, keyCode, event ->

            if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.action == KeyEvent.ACTION_DOWN)) {
                val panjang3 = register_code_3.text.length
                Log.d("click", "panjang 3 : " + panjang3)

                if (panjang3 == 0) {
                    register_code_2?.requestFocus()
                    register_code_2?.setText("")
                }
            }
            false
        }

        // Box 1 has no key listener, since there is no earlier box to step back to.
        register_code_2?.setOnKeyListener { v, keyCode, event ->

            if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.action == KeyEvent.ACTION_DOWN)) {
                val panjang2 = register_code_2.text.length
                Log.d("click", "panjang 2 : " + panjang2)

                if (panjang2 == 0) {
                    register_code_1?.requestFocus()
                    register_code_1?.setText("")
                }
            }
            false
        }

    }

    /**
     * Checks run from the last field to the first, and each failing check overwrites the message
     * and focus target, so the failure highest in the form wins. Example: an invalid email plus an
     * empty password shows only the email message and focuses the email field.
     */
    fun cekFormRegister() {
        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        // Each box normally holds one character, so a complete code is six characters long.
        val code: String = register_code_1.text.toString() +
                register_code_2.text.toString() +
                register_code_3.text.toString() +
                register_code_4.text.toString() +
                register_code_5.text.toString() +
                register_code_6.text.toString()

        Log.d(TAG, "code : " + code)

        // For an empty confirmation field the check below fires as well and replaces this message.
        if (register_password_confirm.text.toString() != register_password.text.toString()) {
            errorMessage = "Konfirmasi kata kunci tidak sama"
            focusView = register_password_confirm
            cancel = true
        }

        if (TextUtils.isEmpty(register_password_confirm.text)) {
            errorMessage = "Konfirmasi kata kunci wajib diisi"
            focusView = register_password_confirm
            cancel = true
        }

        if (isShort(register_password.text.toString())) {
            errorMessage = "Kata kunci terlalu pendek"
            focusView = register_password
            cancel = true
        }

        // An empty password also counts as short; coming later, this message is the one shown.
        if (TextUtils.isEmpty(register_password.text)) {
            errorMessage = "Kata kunci wajib diisi"
            focusView = register_password
            cancel = true
        }

        if (TextUtils.isEmpty(register_email.text)) {
            errorMessage = "Email wajib diisi"
            focusView = register_email
            cancel = true
        }

        // Runs after the emptiness check, so an empty email ends with the format message, since an
        // empty string does not match the pattern.
        if (!isValidEmail(register_email.text.toString())) {
            errorMessage = "Format email tidak benar"
            focusView = register_email
            cancel = true
        }

        // A field holding only the prefix counts as empty, so the automatic prefix alone cannot
        // pass.
        if (TextUtils.isEmpty(register_mobile_number.text) || register_mobile_number.text.toString() == codeCountry) {
            errorMessage = "Nomor HP wajib diisi"
            focusView = register_mobile_number
            cancel = true
        }

        if (TextUtils.isEmpty(register_fullname.text)) {
            errorMessage = "Nama lengkap wajib diisi"
            focusView = register_fullname
            cancel = true
        }

        // Example: five filled boxes give a five-character code, fail the length check and focus
        // the last box.
        if (isShort(code)) {
            errorMessage = "Kode undangan tidak valid"
            focusView = register_code_6
            cancel = true
        }

        // An empty code also fails isShort; this later check replaces that message and sends focus
        // back to the first box.
        if (code.length == 0) {
            errorMessage = "Kode undangan wajib diisi"
            focusView = register_code_1
            cancel = true
        }

        // Only the message of the failure that won is shown; the request is built only when no
        // check failed.
        if (cancel) {
            focusView?.requestFocus()
            toast(errorMessage)
        } else {

            val invitationcode: String = code
            val fullname: String = register_fullname.text.toString()
            val mobilephone: String = register_mobile_number.text.toString()
            val email: String = register_email.text.toString()
            val password: String = register_password.text.toString()

            // The gender comes from the label of the checked radio button, upper-cased before it
            // is sent.
            val selectedId = register_radioGroup.checkedRadioButtonId
            val radioButton = findViewById(selectedId) as RadioButton
            val gender: String = radioButton.text.toString().toUpperCase()

            actionRegister(invitationcode, fullname, mobilephone, email, password, gender)
        }
    }

    /**
     * Shared by the password and code checks: under six characters counts as short.
     */
    fun isShort(password: String): Boolean {
        return password.length < 6
    }

    /**
     * Uses the platform email pattern; matches() requires the whole string to fit, not just a part
     * of it.
     */
    fun isValidEmail(email: CharSequence?): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun getImei(): String {

        // getting the device IMEI, with a fixed fallback when unavailable
        val telephonyManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // getDeviceId needs the phone-state permission at runtime and may return null, for example
        // on devices without telephony.
        var deviceImei: String? = telephonyManager.getDeviceId()

        Log.d(TAG, "deviceImei : " + deviceImei)

        if (deviceImei == null) {
            deviceImei = "8888888888888"
        }

        return deviceImei
    }

    /**
     * Shows the dialog, builds the request body, and handles the response asynchronously inside
     * the callback.
     */
    fun actionRegister(invitationcode: String, fullname: String, mobilephone: String, email: String, password: String, gender: String) {
       
        // Shows the dialog only when it is hidden, so a repeated call does not show it twice.
        if (!progressDialog!!.isShowing) {
            progressDialog?.show()
        }

        // Body shape: invitationCode plus user, where user holds profile fields, the device id and
        // a nested login object carrying the credentials, with status ACTIVE and type MEMBER.
        val dataJson: JSONObject = JSONObject()
        val userJson: JSONObject = JSONObject()
        val loginJson: JSONObject = JSONObject()

        loginJson.put("email", email)
        loginJson.put("password", password)
        loginJson.put("status", "ACTIVE")
        loginJson.put("type", "MEMBER")

        userJson.put("gender", gender)
        userJson.put("status", "ACTIVE")
        userJson.put("fullName", fullname)
        userJson.put("mobilePhone", mobilephone)
        userJson.put("deviceImei", getImei())
        userJson.put("login", loginJson)

        dataJson.put("invitationCode", invitationcode)
        dataJson.put("user", userJson)

        val urlRequest: String = "https://api.example/api/auth/registration"
        val jsonRegister = dataJson.toString()

        // The body is sent as a JSON string with an explicit JSON content type; the callback runs
        // once the response arrives.
        urlRequest.httpPost().header(mutableMapOf("Content-Type" to "application/json")).body(jsonRegister).responseJson { _, response, result ->

            var dataResponse: JSONObject? = null

            var ctx: Context? = applicationContext

            if (ctx != null) {
                // A null result from this helper, or a skipped call, ends in the error toast
                // below.
                dataResponse = checkResultForJsonObject(ctx, null, response, result)
            }

            // The dialog is dismissed before the response is inspected, so it closes on both
            // success and failure.
            if (progressDialog!!.isShowing) {
                progressDialog?.dismiss()
            }

            if (dataResponse != null) {

                // The server reports success through this boolean; a parsed response with status
                // false still counts as a failure.
                val status: Boolean = dataResponse.booleanFor("status")
                if (status) { // kalau status nya true
                    toast("Registrasi berhasil!")

                    // Profile fields are read from the data object, while communityInvitation is
                    // read from the top level of the response.
                    val data = dataResponse.jsonObjectFor("data")

                    // get data dari response server
                    val id_invitation: String? = dataResponse.stringFor("communityInvitation")
                    val id_user: String? = data.stringFor("id")
                    val genderNew: String? = data.stringFor("gender")
                    val fullName: String? = data.stringFor("fullName")
                    val mobilePhone: String? = data.stringFor("mobilePhone")
                    val profileImage: String? = data.stringFor("profileImage")
                    val deviceImei: String? = data.stringFor("deviceImei")

                    // Login status and type come from a nested login object inside data.
                    val login = data.jsonObjectFor("login")

                    val loginStatus: String? = login.stringFor("status")
                    val type: String? = login.stringFor("type")

                    Log.d(TAG, "id invitation : " + id_invitation)
                    Log.d(TAG, "id user : " + id_user)
                    Log.d(TAG, "gender : " + genderNew)
                    Log.d(TAG, "fullName : " + fullName)
                    Log.d(TAG, "mobilePhone : " + mobilePhone)
                    Log.d(TAG, "profileImage : " + profileImage)
                    Log.d(TAG, "deviceImei : " + deviceImei)
                    Log.d(TAG, "loginStatus : " + loginStatus)
                    Log.d(TAG, "type : " + type)

                    val updateJson: JSONObject = JSONObject()

                    // Updates the existing local user row whose id is 1 rather than inserting a
                    // new row.
                    val where = "${UserTable.ID} = ?"
                    val whereArgs = arrayOf("1")

                    updateJson.put(UserTable.ID_INVITATION, id_invitation)
                    updateJson.put(UserTable.ID_USER, id_user)
                    // The stored gender is the value sent in the request, not the gender returned
                    // in data.
                    updateJson.put(UserTable.GENDER, gender)
                    updateJson.put(UserTable.FULL_NAME, fullName)
                    updateJson.put(UserTable.PHONE, mobilePhone)
                    updateJson.put(UserTable.AVATAR, profileImage)
                    updateJson.put(UserTable.IMEI, deviceImei)
                    // The email is taken from the form, since the response fields read here do not
                    // include it.
                    updateJson.put(UserTable.EMAIL, email)
                    updateJson.put(UserTable.LOGIN_STATUS, loginStatus)
                    updateJson.put(UserTable.TYPE, type)

                    updateToDB(updateJson, UserTable.TABLE_NAME, where, whereArgs)

                    // The server-assigned user id is passed on as idUser; finishing keeps the
                    // registration screen out of the back stack.
                    val intent = Intent(this, VerificationActivity::class.java)
                    intent.putExtra("idUser", id_user)

                    startActivity(intent)
                    finish()

                } else {// kalau status nya false
                    // Shown when the server answers with status false.
                    toast("Terjadi kesalan, coba ulangi lagi!")
                }
            }else{
                // Shown when the response could not be turned into a JSON object.
                toast("Terjadi kesalan, coba ulangi lagi!")
            }
        }
    }

    /**
     * After the default back handling, the login screen opens, so back leads to login rather than
     * to whatever screen came before.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity<LoginActivity>()
        finish()
    }
}
