/*
 * Takes a new phone number, posts it with the user id as JSON to a registration endpoint, and on
 * success saves the number in the local user table and closes with RESULT_OK. onCreate reads
 * idUser from the intent, builds the progress dialog and wires both buttons. The send button runs
 * changePhoneNumber, which checks the field and hands the full number to sendNewPhoneNumber. The
 * network callback reads progressDialog, which is set in onCreate, so the send path relies on
 * onCreate having run first.
 */
package com.zalveza.kommas.activity.verification.changePhoneNumber

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpPost
import com.zalveza.kommas.R
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.updateToDB
import com.zalveza.kommas.helper.FontsOverrideHelper
import kotlinx.android.synthetic.main.activity_change_phone_number.*
import org.jetbrains.anko.toast
import org.json.JSONObject

class ChangePhoneNumberActivity : AppCompatActivity() {
    private val TAG = ChangePhoneNumberActivity::class.java.simpleName
    private var progressDialog : ProgressDialog?=null
    /**
     * Comes from the "idUser" intent extra and is null when the launching intent does not supply
     * it.
     */
    private var idUser : String?=null
    var doubleBackToExitPressedOnce = false

    //region : lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone_number)

        // set font
        dialog_change_phone_number_cancel.typeface =
                FontsOverrideHelper.typeFaceFont(this@ChangePhoneNumberActivity,1)
        dialog_change_phone_number_send.typeface =
                FontsOverrideHelper.typeFaceFont(this@ChangePhoneNumberActivity,1)

        progressDialog = progressDialog(this,true,"Please wait ...")

        idUser = intent.getStringExtra("idUser")
        Log.d(TAG,"idUser : $idUser")

        // listener tombol
        // cancel
        dialog_change_phone_number_cancel.setOnClickListener { onBackPressed() }

        // send
        dialog_change_phone_number_send.setOnClickListener { changePhoneNumber() }

    } // end of onCreate
    //endregion

    //region : Data

    // change phone number
    fun changePhoneNumber(){
        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        // No Phone
        if (TextUtils.isEmpty(dialog_change_phone_number_input_number.text)) {
            errorMessage = "Nomor HP wajib diisi"
            focusView = dialog_change_phone_number_input_number
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt send and focus the first
            // form field with an error.
            focusView?.requestFocus()
            toast(errorMessage)
        } else {
            // The country prefix is added in front of whatever was typed, e.g. input "81234567"
            // becomes "6281234567", and that full string is both sent and stored.
            val newNumber = "62"+dialog_change_phone_number_input_number.text.toString()
            Log.d(TAG,"newNumber : $newNumber")
            sendNewPhoneNumber(newNumber)
        }
    }

    // send new phone number
    fun sendNewPhoneNumber(newNumber:String){

        // The dialog is shown only if it is not already visible, so a second tap during a request
        // does not show it again.
        if ((progressDialog?.isShowing as Boolean).not()) progressDialog?.show()

        val dataJson = JSONObject()
        // On Android's JSONObject, putting a null value removes the key, so a missing idUser sends
        // a body without "id".
        dataJson.put("id",idUser)
        dataJson.put("newPhoneNumber",newNumber)
        val jsonSendNewPhoneNumber = dataJson.toString()
        Log.d(TAG,"jsonSendNewPhoneNumber : $jsonSendNewPhoneNumber")

        val url = "https://api.example/api/auth/registration/change-phone-number"
        url.httpPost()
                .header(mutableMapOf(
                        "Content-Type" to "application/json"
                ))
                .body(jsonSendNewPhoneNumber)
                .responseJson{ _, response, result ->
                    val mContext : Context? = applicationContext
                    // A null dataResponse, whether from the check or from a null context, falls
                    // through to the generic error toast below.
                    val dataResponse = mContext?.checkResultForJsonObject(null,response,result)
                    // The dialog is dismissed before any branch, so it is hidden on success and on
                    // both error paths.
                    if (progressDialog?.isShowing as Boolean) progressDialog?.dismiss()
                    if (dataResponse!=null){
                        val status = dataResponse.booleanFor("status")
                        if (status){
                            toast("Perubahan nomor HP berhasil!")
                            val updateJson = JSONObject()
                            // The local update targets the row whose ID is "1", not the row for
                            // idUser.
                            val where = UserTable.ID + " = ?"
                            val whereArgs = arrayOf("1")

                            updateJson.put(UserTable.PHONE,newNumber)
                            updateToDB(updateJson,UserTable.TABLE_NAME,where,whereArgs)

                            // RESULT_OK tells the caller the number changed; the back path below
                            // finishes without setting a result, so the caller gets
                            // RESULT_CANCELED.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }else{
                            toast("Terjadi kesalahan, coba ulangi lagi!")
                        }
                    }else{
                        toast("Terjadi kesalahan, coba ulangi lagi!")
                    }
                }
    }
    //endregion

    //region : Back Pressed
    override fun onBackPressed() {
        finish()
    }
    //endregion

}
