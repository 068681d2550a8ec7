/*
 * Collects a verification code typed one character per box into six fields, posts it with the user
 * id taken from the launching intent, and on success stores the returned token before opening the
 * avatar screen. onCreate has to run first: it builds the shared progress dialog, reads idUser and
 * wires the boxes and buttons. The boxes move focus forward as characters arrive and backward when
 * delete is pressed on an empty box. resendCode and sendVerificationCode both show the same dialog
 * before their POST and dismiss it in the response callback. Leaving needs two back presses within
 * five seconds and then goes to the login screen.
 */
package com.zalveza.kommas.activity.verification

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View

import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpPost
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.activity.updateprofileimage.UpdateAvatarActivity
import com.zalveza.kommas.activity.verification.changePhoneNumber.ChangePhoneNumberActivity
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.textChangedListener
import com.zalveza.kommas.extension.updateToDB
import com.zalveza.kommas.helper.FontsOverrideHelper
import kotlinx.android.synthetic.main.activity_verification.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class VerificationActivity : AppCompatActivity() {
    private val TAG = VerificationActivity::class.java.simpleName
    /**
     * Created once in onCreate and shared by both network calls; the isShowing checks cast it to
     * Boolean, so the dialog must exist before either call runs.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Set by the first back press and cleared five seconds later by a background task; while it is
     * true, the next back press leaves the screen.
     */
    var doubleBackToExitPressedOnce:Boolean = false

    /**
     * Comes from the "idUser" intent extra; it is the "id" sent by both requests and is passed on
     * to the phone-number screen. When the extra is absent it stays null, and org.json's put with
     * a null value adds no "id" key.
     */
    private var idUser:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        verification_button_continue.typeface = FontsOverrideHelper.typeFaceFont(this,1)
        progressDialog = progressDialog(this,true,"Please wait ...")

        idUser = intent.getStringExtra("idUser")
        Log.d(TAG,"idUser : "+idUser)

        initPinEntry()
        verification_button_resend_code.setOnClickListener {
            resendCode()
        }
        verification_button_continue.setOnClickListener {
            checkVerificationCode()
        }

        verification_textview_change_mobile_number.setOnClickListener {
            changePhoneNumber()
        }

    }

    /**
     * Makes the six boxes behave as one code field by giving each box a text listener for moving
     * forward and each of boxes 2 to 6 a key listener for moving back.
     */
    fun initPinEntry(){
        verification_code_1?.requestFocus()
        // The lambda follows TextWatcher.onTextChanged order, so i3 is the count of characters
        // just inserted. A count of 1 marks the box active and moves focus to the next box, while
        // any other count, such as the 0 of a deletion, marks it inactive. Boxes 2 to 5 repeat
        // this pattern.
        verification_code_1?.textChangedListener(
                onTextChanged = {charSequence:CharSequence?,i:Int,i2:Int,i3:Int ->
                    if(i3 == 1){
                        verification_code_1.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                        verification_code_2?.requestFocus()
                    }else{
                        verification_code_1.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
                    }
                },
                beforeTextChanged = {charSequence, i, i2, i3 ->

                },
                afterTextChanged = {

                }
        )

        verification_code_2?.textChangedListener(
                onTextChanged = {charSequence:CharSequence?,i:Int,i2:Int,i3:Int ->
                    if(i3 == 1){
                        verification_code_2.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                        verification_code_3?.requestFocus()
                    }else{
                        verification_code_2.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
                    }
                },
                beforeTextChanged = {charSequence, i, i2, i3 ->

                },
                afterTextChanged = {

                }
        )
        verification_code_3?.textChangedListener(
                onTextChanged = {charSequence:CharSequence?,i:Int,i2:Int,i3:Int ->
                    if(i3 == 1){
                        verification_code_3.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                        verification_code_4?.requestFocus()
                    }else{
                        verification_code_3.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
                    }
                },
                beforeTextChanged = {charSequence, i, i2, i3 ->

                },
                afterTextChanged = {

                }
        )
        verification_code_4?.textChangedListener(
                onTextChanged = {charSequence:CharSequence?,i:Int,i2:Int,i3:Int ->
                    if(i3 == 1){
                        verification_code_4.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                        verification_code_5?.requestFocus()
                    }else{
                        verification_code_4.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
                    }
                },
                beforeTextChanged = {charSequence, i, i2, i3 ->

                },
                afterTextChanged = {

                }
        )
        verification_code_5?.textChangedListener(
                onTextChanged = {charSequence:CharSequence?,i:Int,i2:Int,i3:Int ->
                    if(i3 == 1){
                        verification_code_5.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                        verification_code_6?.requestFocus()
                    }else{
                        verification_code_5.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
                    }
                },
                beforeTextChanged = {charSequence, i, i2, i3 ->

                },
                afterTextChanged = {

                }
        )
        // The last box has no next box, so it only switches its background and leaves focus where
        // it is.
        verification_code_6?.textChangedListener(
                onTextChanged = {charSequence:CharSequence?,i:Int,i2:Int,i3:Int ->
                    if(i3 == 1){
                        verification_code_6.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                    }else{
                        verification_code_6.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
                    }
                },
                beforeTextChanged = {charSequence, i, i2, i3 ->

                },
                afterTextChanged = {

                }
        )

        // Delete on an empty box moves back to the previous box and clears it
        verification_code_6?.setOnKeyListener { v, keyCode, event ->
            var panjang6 = verification_code_6.text.length
            // Acting only on ACTION_DOWN keeps a single delete key from being handled twice, once
            // on press and again on release.
            if((keyCode == KeyEvent.KEYCODE_DEL) and (event.action == KeyEvent.ACTION_DOWN)){
                Log.d("click","panjang 6 : "+panjang6)
                if(panjang6 == 0){
                    verification_code_5?.requestFocus()
                    verification_code_5?.setText("")
                }
            }
            // Returning false leaves the event unconsumed, so the box still applies the delete
            // itself.
            false
        }

        verification_code_5?.setOnKeyListener { v, keyCode, event ->
            var panjang5 = verification_code_5.text.length
            if((keyCode == KeyEvent.KEYCODE_DEL) and (event.action == KeyEvent.ACTION_DOWN)){
                Log.d("click","panjang 5 : "+panjang5)
                if(panjang5 == 0){
                    verification_code_4?.requestFocus()
                    verification_code_4?.setText("")
                }
            }
            false
        }

        verification_code_4?.setOnKeyListener { v, keyCode, event ->
            var panjang4 = verification_code_4.text.length
            if((keyCode == KeyEvent.KEYCODE_DEL) and (event.action == KeyEvent.ACTION_DOWN)){
                Log.d("click","panjang 4 : "+panjang4)
                if(panjang4 == 0){
                    verification_code_3?.requestFocus()
                    verification_code_3?.setText("")
                }
            }
            false
        }

        // Boxes 3 and 2 read the length only once the key is known to be delete; the result is the
        // same as in boxes 4 to 6.
        verification_code_3?.setOnKeyListener { v, keyCode, event ->
            if((keyCode == KeyEvent.KEYCODE_DEL) and (event.action == KeyEvent.ACTION_DOWN)){
                var panjang3 = verification_code_3.text.length
                Log.d("click","panjang 3 : "+panjang3)
                if(panjang3 == 0){
                    verification_code_2?.requestFocus()
                    verification_code_2?.setText("")
                }
            }
            false
        }

        verification_code_2?.setOnKeyListener { v, keyCode, event ->
            if((keyCode == KeyEvent.KEYCODE_DEL) and (event.action == KeyEvent.ACTION_DOWN)){
                var panjang2 = verification_code_2.text.length
                Log.d("click","panjang 2 : "+panjang2)
                if(panjang2 == 0){
                    verification_code_1?.requestFocus()
                    verification_code_1?.setText("")
                }
            }
            false
        }
    }

    /**
     * Asks the server to send the code again for idUser. A non-null parsed response shows a
     * success toast, and anything else shows a failure toast.
     */
    fun resendCode(){
        if(!(progressDialog?.isShowing as Boolean)){
            progressDialog?.show()
        }

        val dataJson = JSONObject()
        dataJson.put("id",idUser)

        val jsonResendCode = dataJson.toString()
        Log.d(TAG,"jsonResendCode : "+jsonResendCode)

        val url = "https://api.example/api/auth/registration/resend-code"
        url.httpPost().header(mutableMapOf("Content-Type" to "application/json")).body(jsonResendCode)
                .responseJson {
                    request, response, result ->
                    run {
                        // checkResultForJsonObject turns the response and result into a JSON
                        // object, and a null return is treated as failure. The dialog is dismissed
                        // before the toast either way.
                        val dataResponse = applicationContext?.let { checkResultForJsonObject(it,null,response,result) }
                        if(progressDialog?.isShowing as Boolean){
                            progressDialog?.dismiss()
                        }

                        if(dataResponse != null){
                            toast("Pengiriman ulang kode verifikasi berhasil!")
                        }else{
                            toast("Terjadi kesalahan, coba ulangi lagi")
                        }
                    }
                }
    }

    fun changePhoneNumber(){
        var intent = Intent(this, ChangePhoneNumberActivity::class.java)
        intent.putExtra("idUser",idUser)
        // Request code 89 must match the branch in onActivityResult that clears the boxes.
        startActivityForResult(intent,89)
    }

    /**
     * Joins the six boxes in order and checks the result before sending. For example, boxes
     * "1","2","3" followed by three empty boxes give "123", which is shorter than 6, so focus goes
     * to box 6 with the too-short message.
     */
    fun checkVerificationCode(){
        var cancel = false
        var focusView:View? = null
        var errorMessage:String = "Error"

        var code:String = verification_code_1.text.toString() + verification_code_2.text.toString() +
                verification_code_3.text.toString() + verification_code_4.text.toString() +
                verification_code_5.text.toString() + verification_code_6.text.toString()
        Log.d(TAG,"code : "+code)

        if(isShort(code)){
            errorMessage = "Kode verifikasi terlalu pendek"
            focusView = verification_code_6
            cancel = true
        }
        // This runs after the length check on purpose: an empty code is also short, so this
        // message and focus on box 1 replace the too-short ones. Reversing the two checks would
        // show the too-short message for an empty code.
        if(code.isEmpty()){
            errorMessage = "Kode verifikasi wajib diisi"
            focusView = verification_code_1
            cancel = true
        }

        if(cancel){
            focusView?.requestFocus()
            toast(errorMessage)
        }else{
            val verificationcode = code
            Log.d(TAG,"verificationcode : "+verificationcode)
            sendVerificationCode(verificationcode)
        }
    }

    /**
     * Only the length is checked here: any string under 6 characters counts as short, and exactly
     * 6 or more passes.
     */
    fun isShort(password:String):Boolean{
        return password.length < 6
    }

    /**
     * Posts idUser with the code. The request counts as successful only when the parsed response
     * is non-null and its "status" is true; every other case shows the same failure toast and
     * leaves the user on this screen.
     */
    fun sendVerificationCode(verificationcode:String){
        if(!(progressDialog?.isShowing as Boolean)){
            progressDialog?.show()
        }

        val dataJson = JSONObject()
        dataJson.put("id",idUser)
        dataJson.put("verificationCode",verificationcode)

        val jsonVerificationCode = dataJson.toString()
        Log.d(TAG,"jsonVerificationCode : "+jsonVerificationCode)

        val url = "https://api.example/api/auth/registration/validate-code"
        url.httpPost().header(mutableMapOf("Content-Type" to "application/json")).body(jsonVerificationCode)
                .responseJson {
                    request, response, result ->
                    run {
                        // The token comes from the X-TOKEN response header and is read before the
                        // body is checked. If the header is missing, xtoken is null and the later
                        // put adds no token field.
                        val xtoken = response.headers.get("X-TOKEN").firstOrNull()
                        Log.d(TAG,"xtoken received : "+(xtoken != null))
                        val dataResponse = applicationContext?.let { checkResultForJsonObject(it,null,response,result) }
                        if(progressDialog?.isShowing as Boolean){
                            progressDialog?.dismiss()
                        }

                        if(dataResponse != null){
                            if(dataResponse.booleanFor("status")){
                                toast("Verifikasi berhasil!")

                                val updateJson = JSONObject()
                                // The update targets the row whose ID column equals "1" and writes
                                // only the token column.
                                val where = UserTable.ID +" = ?"
                                val whereArgs = arrayOf("1")
                                updateJson.put(UserTable.TOKEN, xtoken)
                                updateJson.updateToDB(UserTable.TABLE_NAME,where,whereArgs)

                                // Finishing after the start removes this screen from the back
                                // stack, so back from the avatar screen does not return here.
                                startActivity<UpdateAvatarActivity>()
                                finish()
                            }else{
                                toast("Verifikasi gagal, coba ulangi lagi!")
                            }
                        }else{
                            toast("Verifikasi gagal, coba ulangi lagi!")
                        }
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                // When the phone-number screen reports RESULT_OK, the six boxes are cleared and
                // focus returns to box 1. Other request codes and other results are ignored.
                89 -> {
                    verification_code_1?.requestFocus()
                    verification_code_1.setText("")
                    verification_code_2.setText("")
                    verification_code_3.setText("")
                    verification_code_4.setText("")
                    verification_code_5.setText("")
                    verification_code_6.setText("")
                }
            }
        }

    }

    /**
     * This back press asks for confirmation first: the first press only shows a warning, and a
     * second press within five seconds leaves to the login screen.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            startActivity<LoginActivity>()
            finish()
            return
        }

        doubleBackToExitPressedOnce = true
        toast("Data yang sudah tersimpan tidak bisa digunakan lagi jika keluar sekarang. Jika Anda yakin tekan kembali dua kali.")

        // The five-second sleep runs on Anko's background executor so the UI thread is not
        // blocked. When it ends the flag is reset, and a later back press starts the confirmation
        // again.
        doAsync {
            // Do background task
            Thread.sleep(5000)
            // Reset double click
            doubleBackToExitPressedOnce = false
        }
    }
}
