/*
 * Collects the user's domicile address, province, city, zip code, phone and a sharing flag, posts
 * them to the registration domicile endpoint and, once the server reports success, stores them in
 * the local user table and moves on to ProfessionActivity. Province and city are chosen in
 * DropdownActivity and come back through onActivityResult. The continue button runs
 * checkFormDomicile, which calls sendDomicileForm, which looks up the location id in the local
 * location table before posting. Skip goes to ProfessionActivity without saving, and two back
 * presses return to LoginActivity.
 */
package com.zalveza.kommas.activity.domicile

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpPost
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.dropdownvalue.DropdownActivity
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.activity.profession.ProfessionActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.LocationTable
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.getUserData
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.updateToDB
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.helper.CustomToastHelper
import com.zalveza.kommas.helper.FontsOverrideHelper
import com.zalveza.kommas.snapshot.UserDataSnapshot
import kotlinx.android.synthetic.main.activity_domicile.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class DomicileActivity : AppCompatActivity() {

    private val TAG = DomicileActivity::class.java.simpleName
    /**
     * Set by the first back press and cleared again five seconds later by onBackPressed; a second
     * press while it is true leaves for the login screen.
     */
    private var doubleBackToExitPressedOnce: Boolean = false
    /**
     * Created once in onCreate and reused for every submit; sendDomicileForm shows it before
     * posting and the response callback dismisses it.
     */
    private var progressDialog: ProgressDialog? = null
    private var userDataSnapshot: UserDataSnapshot = UserDataSnapshot()
    /**
     * Taken from the stored user data in onCreate and sent as userId in the domicile request.
     */
    private var idUser: String? = null

    private var provinceName: ArrayList<String> = ArrayList()
    private var cityName: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_domicile)

        domicile_change_avatar.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        domicile_button_skip.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        domicile_button_continue.typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        progressDialog = progressDialog(this, true, "Please wait ...")

        userDataSnapshot = getUserData(this)

        idUser = userDataSnapshot.idUser

        // The avatar is loaded only when the stored value is not null, not empty and not "-";
        // otherwise the image view keeps whatever the layout gives it.
        if (!userDataSnapshot.avatar.isNullOrEmpty() && userDataSnapshot.avatar != "-") {
            Glide.with(applicationContext)
                    .load(userDataSnapshot.avatar)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(this))
                    .override(50,50)
                    .into(domicile_image_icon)
        }

        domicile_province.setOnClickListener {
            val intent = Intent(this, DropdownActivity::class.java)
            intent.putExtra("id", "province")
            // Both pickers use the same request code, so onActivityResult tells their replies
            // apart by the "result" extra.
            startActivityForResult(intent, 69)
        }

        domicile_city.setOnClickListener {
            val intent = Intent(this, DropdownActivity::class.java)
            intent.putExtra("id", "city")
            // The current province text is passed so the picker can work from the chosen province.
            intent.putExtra("data", domicile_province.text.toString())
            startActivityForResult(intent, 69)
        }

        domicile_button_continue.setOnClickListener {
            checkFormDomicile()
        }

        domicile_button_skip.setOnClickListener {
            // Skipping leaves without posting or saving any domicile data.
            startActivity<ProfessionActivity>()
            finish()
        }

    }

    /**
     * Each empty required field overwrites the message and the focus target, so the check that
     * runs last wins. Fields are checked from phone up to address 1, so with phone and province
     * both empty, the province message is shown and province gets focus. Address 2 is not checked
     * and may be empty.
     */
    fun checkFormDomicile() {
        var cancel = false
        var focusView: View? = null

        var errorMessage = "Error"

        // Check for a valid phone
        if (TextUtils.isEmpty(domicile_phone.text)) {
            errorMessage = "Nomor HP wajib diisi"
            focusView = domicile_phone
            cancel = true
        }

        // Check for a valid zip
        if (TextUtils.isEmpty(domicile_zip_code.text)) {
            errorMessage = "ZIP wajib diisi"
            focusView = domicile_zip_code
            cancel = true
        }

        // Check for a valid city
        if (TextUtils.isEmpty(domicile_city.text)) {
            errorMessage = "Kota wajib diisi"
            focusView = domicile_city
            cancel = true
        }

        // Check for a valid province
        if (TextUtils.isEmpty(domicile_province.text)) {
            errorMessage = "Provinsi wajib diisi"
            focusView = domicile_province
            cancel = true
        }

        // Check for a valid address 1
        if (TextUtils.isEmpty(domicile_address1.text)) {
            errorMessage = "Alamat 1 wajib diisi"
            focusView = domicile_address1
            cancel = true
        }

        if (cancel) {
            // There was an error; don't send the form and focus the first
            // form field with an error.
            focusView?.requestFocus()
            toast(errorMessage)
        } else {
            val street1 = domicile_address1.text.toString()
            val street2 = domicile_address2.text.toString()
            val province = domicile_province.text.toString()
            val city = domicile_city.text.toString()
            val zip = domicile_zip_code.text.toString()
            val phone = domicile_phone.text.toString()
            // Sent as phoneStatus in the request and stored locally as 1 or 0.
            val domicileVisible = domicile_checkbox_shared.isChecked

            Log.d(TAG, "domicileVisible : $domicileVisible")

            sendDomicileForm(street1, street2, province, city, zip, phone, domicileVisible)
        }
    }


    /**
     * Looks up the location id for the exact province and city names in the local location table
     * and takes the first matching row. Returns null when the database is unavailable or no row
     * matches, and sendDomicileForm then puts that null into the request.
     */
    fun searchLocatonId(province: String, city: String): String? {
        var cursor: Cursor? = null
        var locationId: String? = null

        val db = KommasDatabaseModule.readableDatabase
        if (db != null) {
            cursor = db.query(LocationTable.TABLE_NAME,
                    arrayOf(LocationTable.ID_PROV),
                    "${LocationTable.PROVINCE}=? and ${LocationTable.CITY}=?",
                    arrayOf(province, city),
                    null,
                    null,
                    null,
                    null)

        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                locationId = cursor.getString(cursor.getColumnIndexOrThrow(LocationTable.ID_PROV))
            }
            // Closed whether or not a row was found.
            cursor.close()
        }

        return locationId
    }

    fun sendDomicileForm(street1: String, street2: String, province: String, city: String, zip: String, phone: String, domicileVisible: Boolean) {
        // Filled here but written to the local database only after the server confirms success.
        val userData = UserDataSnapshot()
        userData.domicileStreet1 = street1
        userData.domicileStreet2 = street2
        userData.domicileCity = city
        userData.domicileProvince = province
        userData.domicileZip = zip
        userData.domicilePhone = phone
        userData.domicileShared = domicileVisible

        if (!(progressDialog?.isShowing as Boolean))
            progressDialog?.show()

        // Runs a synchronous database query on the calling thread before the request is started.
        val locationId = searchLocatonId(province, city)

        val dataJson = JSONObject()
        dataJson.put("userId", idUser)
        // The province is sent only through this location id, while the city is also sent by name
        // below.
        dataJson.put("location", locationId)
        dataJson.put("locationStreet", street1)
        dataJson.put("locationNote", street2)
        dataJson.put("city", city)
        dataJson.put("zip", zip)
        dataJson.put("phone", phone)
        dataJson.put("phoneStatus", domicileVisible)

        val jsonDomicile = dataJson.toString()

        Log.d(TAG, "jsonDomicile : $jsonDomicile")

        "https://api.example/api/auth/registration/domicile"
                .httpPost().header(mutableMapOf("Content-Type" to "application/json"))
                .body(jsonDomicile)
                .responseJson { _, response, result ->

                    val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)

                    // The dialog is dismissed before the response is judged, so it closes on
                    // success and on failure alike.
                    if (progressDialog?.isShowing as Boolean) {
                        progressDialog?.dismiss()
                    }

                    // A null result from checkResultForJsonObject and a status of false both show
                    // the same retry message and keep the user on this screen with the form still
                    // filled in.
                    if (dataResponse != null) {

                        val status = dataResponse.booleanFor("status")

                        if (status) {
                            toast("Data berhasil disimpan!")

                            // The local user row is updated only on this success path, before
                            // moving on.
                            updateDataUser(userData)

                            startActivity<ProfessionActivity>()
                            finish()
                        } else {
                            toast("Terjadi kesalahan, coba ulangi lagi!")
                        }

                    } else {
                        toast("Terjadi kesalahan, coba ulangi lagi!")
                    }
                }

    }

    /**
     * Copies the domicile fields into a column-to-value JSON object and hands it to updateToDB for
     * the user table row whose ID is "1". The Boolean share flag is stored as 1 for true and 0 for
     * false.
     */
    fun updateDataUser(userData: UserDataSnapshot) {
        val updateJson = JSONObject()
        val where = "${UserTable.ID} = ?"
        val whereArgs = arrayOf("1")
        val domicileAggrement = if (userData.domicileShared) 1 else 0

        updateJson.put(UserTable.DOMICILE_STREET1, userData.domicileStreet1)
        updateJson.put(UserTable.DOMICILE_STREET2, userData.domicileStreet2)
        updateJson.put(UserTable.DOMICILE_CITY, userData.domicileCity)
        updateJson.put(UserTable.DOMICILE_PROVINCE, userData.domicileProvince)
        updateJson.put(UserTable.DOMICILE_ZIP, userData.domicileZip)
        updateJson.put(UserTable.DOMICILE_PHONE, userData.domicilePhone)
        updateJson.put(UserTable.DOMICILE_SHARED, domicileAggrement)

        updateToDB(updateJson, UserTable.TABLE_NAME, where, whereArgs)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results with another request code are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 69) {
            val result = data?.getStringExtra("result")

            if (result == "FROMPROVINCE") {
                // Another province drops the city chosen for the old one.
                if (domicile_province.text.toString() != data?.getStringExtra("name")) domicile_city.text = ""
                domicile_province.text = data?.getStringExtra("name")
                domicile_city.isEnabled = true
            } else if (result == "FROMCITY") {
                // A city reply only sets the city text and leaves the province as it was.
                domicile_city.text = data?.getStringExtra("name")
            }
        }
    }

    override fun onBackPressed() {
        // A second press within the window runs the default back handling, opens LoginActivity and
        // finishes this screen.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            startActivity<LoginActivity>()
            finish()
            return
        }

        this.doubleBackToExitPressedOnce = true

        CustomToastHelper(this, "Kembali ke halaman masuk. Data Anda bisa digunakan untuk masuk. Jika Anda yakin tekan kembali dua kali.", true).show()

        // The flag is reset on a background thread after 5000 ms, so a press after that shows the
        // warning again and restarts the window.
        doAsync {
            Thread.sleep(5000)
            doubleBackToExitPressedOnce = false
        }
    }

}
