/*
 * Lets the user edit the profile row stored locally under id "1" and send the changes to the
 * server. onCreate calls initData to fill the form from that row, then loads location and
 * profession names from local tables for lookups. Province, city, profession and option fields are
 * filled through a dropdown activity, and onActivityResult writes each answer back into the form
 * and may swap the option dropdown for a free-text field. The send button calls
 * checkFormUpdateProfile, which validates the form, copies it into a snapshot and passes it to
 * actionUpdateProfile. That method turns names into ids through the local tables, sends a JSON PUT
 * with the stored token and IMEI headers, and on a successful status writes the same values into
 * the local row and closes the screen.
 */
package com.zalveza.kommas.activity.profile

import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.RadioButton

import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpPut
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.dropdownvalue.DropdownActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.LocationTable
import com.zalveza.kommas.database.table.ProfessionTable
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.jsonObjectFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.helper.FontsOverrideHelper
import com.zalveza.kommas.snapshot.UpdateProfileSnapshot

import kotlinx.android.synthetic.main.activity_update_profile.*
import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * One instance holds a whole edit session: the stored profile, the two header values and the
 * lookup lists all live in fields for as long as the activity lives.
 */
class UpdateProfileActivity : AppCompatActivity() {

    private val TAG = UpdateProfileActivity::class.java.simpleName
    /**
     * Created once in onCreate, shown by actionUpdateProfile and dismissed by the response
     * callback, so it must exist before any send.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Read from the same user row as the profile and sent as the X-TOKEN and X-IMEI headers; they
     * stay null when no row is found.
     */
    private var xtoken: String? = null
    private var ximei: String? = null
    /**
     * Both start false and change only when a profession is picked in onActivityResult. While
     * either is true, checkFormUpdateProfile requires and sends the free-text option field instead
     * of the dropdown option.
     */
    private var isOther = false
    private var isPrivate = false

    /**
     * Each field keeps "-" when initData finds no user row, and the form then shows "-" in the
     * matching views; idUser is also appended to the request path.
     */
    private var idUser: String = "-"
    private var gender: String = "-"
    private var fullname: String = "-"
    private var phone: String = "-"
    private var avatar: String = "-"
    private var profession: String = "-"
    private var option: String = "-"
    private var position: String = "-"
    private var email: String = "-"
    private var domicileStreet1: String = "-"
    private var domicileStreet2: String = "-"
    private var domicileCity: String = "-"
    private var domicileProvince: String = "-"
    private var domicilePhone: String = "-"
    private var domicileZip: String = "-"
    private var professionStreet1: String = "-"
    private var professionStreet2: String = "-"
    private var professionCity: String = "-"
    private var professionProvince: String = "-"
    private var professionPhone: String = "-"
    private var professionZip: String = "-"
    /**
     * Stored as integers; initData ticks a checkbox only when the value is 1.
     */
    private var domicileShared: Int = 0
    private var professionShared: Int = 0

    /**
     * Filled in onCreate with one entry per table row. provinceName and cityName are parallel, so
     * a province appears once for each of its cities, and professionName and optionName pair up in
     * the same way. They are used only for membership tests, so repeats change nothing.
     */
    private val provinceName: ArrayList<String> = ArrayList()
    private val cityName: ArrayList<String> = ArrayList()
    private val professionName: ArrayList<String> = ArrayList()
    private val optionName: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_profile)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        update_title_user.typeface = FontsOverrideHelper.typeFaceFont(this, Typeface.BOLD)
        update_title_domicile.typeface = FontsOverrideHelper.typeFaceFont(this, Typeface.BOLD)
        update_title_profession.typeface = FontsOverrideHelper.typeFaceFont(this, Typeface.BOLD)
        update_profile_button_send.typeface = FontsOverrideHelper.typeFaceFont(this, Typeface.BOLD)

        // The dialog is cancelable, so the user can close it while a request is still running.
        progressDialog = this.progressDialog(true, "Please wait ...")

        // initData writes into the layout's views, so it must run after setContentView.
        initData()

        // The "tidak ditemukan" checks search the names that the splash stored.
        KommasDatabaseModule.readableDatabase?.query(LocationTable.TABLE_NAME, null, null, null, null, null, null)?.use {
            // use closes the cursor even if a read throws. When readableDatabase is null the lists
            // stay empty, and every not-found check then fails on any non-empty text.
            while (it.moveToNext()) {
                provinceName.add(it.getString(it.getColumnIndexOrThrow(LocationTable.PROVINCE)))
                cityName.add(it.getString(it.getColumnIndexOrThrow(LocationTable.CITY)))
            }
        }
        KommasDatabaseModule.readableDatabase?.query(ProfessionTable.TABLE_NAME, null, null, null, null, null, null)?.use {
            while (it.moveToNext()) {
                professionName.add(it.getString(it.getColumnIndexOrThrow(ProfessionTable.PROFESSION)))
                optionName.add(it.getString(it.getColumnIndexOrThrow(ProfessionTable.OPTION)))
            }
        }

        // Request code 79: domicile pickers, 69: profession pickers
        update_profile_domicile_province.setOnClickListener {
            // The province picker sends no data extra; its answer comes back with the FROMPROVINCE
            // result.
            val intent = Intent(this, DropdownActivity::class.java)
            intent.putExtra("id", "province")
            startActivityForResult(intent, 79)
        }

        update_profile_domicile_city.setOnClickListener {
            val intent = Intent(this, DropdownActivity::class.java)
            intent.putExtra("id", "city")
            // Passes the province text shown right now as data; before any province is chosen this
            // is whatever initData wrote there.
            intent.putExtra("data", update_profile_domicile_province.text.toString())
            startActivityForResult(intent, 79)
        }

        update_profile_name_profession.setOnClickListener {
            val intent = Intent(this, DropdownActivity::class.java)
            intent.putExtra("id", "profession")
            startActivityForResult(intent, 69)
        }

        update_profile_option.setOnClickListener {
            val intent = Intent(this, DropdownActivity::class.java)
            intent.putExtra("id", "option")
            // Passes the profession currently shown, mirroring the city picker's use of the
            // province.
            intent.putExtra("data", update_profile_name_profession.text.toString())
            startActivityForResult(intent, 69)
        }

        update_profile_profession_province.setOnClickListener {
            val intent = Intent(this, DropdownActivity::class.java)
            // This picker shares request code 69 with the profession pickers, so onActivityResult
            // tells them apart by the result extra, not by the code.
            intent.putExtra("id", "province")
            startActivityForResult(intent, 69)
        }

        update_profile_profession_city.setOnClickListener {
            val intent = Intent(this, DropdownActivity::class.java)
            intent.putExtra("id", "city")
            intent.putExtra("data", update_profile_profession_province.text.toString())
            startActivityForResult(intent, 69)
        }


        update_profile_button_send.setOnClickListener {
            // All validation, snapshot building and sending start here.
            checkFormUpdateProfile()
        }
    }


    /**
     * Reads only the first row whose ID is "1", copies every column into the fields and closes the
     * cursor. It then fills the form. If the row is missing, the fields keep "-" and xtoken and
     * ximei stay null.
     */
    fun initData() {
        val db: SQLiteDatabase? = KommasDatabaseModule.readableDatabase
        val cursor: Cursor? = db?.query(
                UserTable.TABLE_NAME,
                null,
                UserTable.ID + "=?",
                arrayOf("1"),
                null,
                null,
                null,
                null)

        // moveToFirst is false for an empty result, so the defaults are kept rather than read from
        // a row that does not exist.
        if (cursor != null && cursor.moveToFirst()) {
            idUser = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.ID_USER))
            gender = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.GENDER))
            fullname = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.FULL_NAME))
            phone = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PHONE))
            avatar = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.AVATAR))
            profession = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION))
            option = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.OPTION))
            position = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.POSITION))
            email = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.EMAIL))
            domicileStreet1 = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_STREET1))
            domicileStreet2 = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_STREET2))
            domicileCity = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_CITY))
            domicileProvince = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_PROVINCE))
            domicileZip = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_ZIP))
            domicilePhone = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_PHONE))
            professionStreet1 = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_STREET1))
            professionStreet2 = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_STREET2))
            professionCity = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_CITY))
            professionProvince = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_PROVINCE))
            professionZip = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_ZIP))
            professionPhone = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_PHONE))
            domicileShared = cursor.getInt(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_SHARED))
            professionShared = cursor.getInt(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_SHARED))
            xtoken = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TOKEN))
            ximei = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.IMEI))
        }
        cursor?.close()

        Log.d(TAG, "idUser  :" + idUser)
        Log.d(TAG, "gender : " + gender)
        Log.d(TAG, "fullname : " + fullname)
        Log.d(TAG, "phone : "+ phone)
        Log.d(TAG, "avatar : "+avatar)
        Log.d(TAG, "profession : "+profession)
        Log.d(TAG, "option : "+option)
        Log.d(TAG, "position : "+position)
        Log.d(TAG, "email : "+email)
        Log.d(TAG, "domicileStreet1 : "+domicileStreet1)
        Log.d(TAG, "domicileStreet2: "+domicileStreet2)
        Log.d(TAG, "ddomicileCity : "+domicileCity)
        Log.d(TAG, "domicileProvince : "+domicileProvince)
        Log.d(TAG, "domicilePhone : "+domicilePhone)
        Log.d(TAG, "professionStreet1 : "+professionStreet1)
        Log.d(TAG, "professionStreet2: "+professionStreet2)
        Log.d(TAG, "dprofessionCity : "+professionCity)
        Log.d(TAG, "professionProvince : "+professionProvince)
        Log.d(TAG, "professionPhone : "+professionPhone)
        Log.d(TAG, "domicileShared : "+domicileShared)
        Log.d(TAG, "professionShared : "+professionShared)


        update_profile_fullname.setText(fullname)
        update_profile_mobile_number.setText(phone)
        update_profile_email.setText(email)
        Log.d(TAG, "gender : "+gender)

        // Any value other than "MALE", "-" included, checks female. One radio button is therefore
        // always checked after this method runs, which checkFormUpdateProfile depends on when it
        // looks up the checked button.
        if (gender == "MALE") {
            update_profile_radio_male.isChecked = true
        } else {
            update_profile_radio_female.isChecked = true
        }
        update_profile_domicile_address1.setText(domicileStreet1)
        update_profile_domicile_address2.setText(domicileStreet2)
        update_profile_domicile_city.text = domicileCity
        update_profile_domicile_province.text = domicileProvince
        update_profile_domicile_zip_code.setText(domicileZip)
        update_profile_domicile_phone.setText(domicilePhone)
        // Only 1 ticks the box; any other value leaves it as the layout set it.
        if (domicileShared == 1) {
            update_profile_domicile_checkbox_phone.isChecked = true
        }

        // These TextViews are normally set by the pickers. isOther and isPrivate are not derived
        // here, so a stored profession shows the option dropdown until a profession is picked
        // again.
        update_profile_name_profession.text = profession
        update_profile_option.text = option
        update_profile_position.setText(position)
        update_profile_profession_address1.setText(professionStreet1)
        update_profile_profession_address2.setText(professionStreet2)
        update_profile_profession_city.text = professionCity
        update_profile_profession_province.text = professionProvince
        update_profile_profession_zip_code.setText(professionZip)
        update_profile_profession_phone.setText(professionPhone)
        if (professionShared == 1) {
            update_profile_profession_checkbox_shared.isChecked = true
        }


    }


    /**
     * Checks run from the last field of the form to the first. Each failing check overwrites
     * errorMessage and focusView, while cancel stays true once set. The message and focus shown
     * therefore belong to the topmost failing field. Example: an empty full name and an empty
     * profession zip give the full-name message, with focus on the full-name field.
     */
    fun checkFormUpdateProfile() {
        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        if (TextUtils.isEmpty(update_profile_profession_phone.text)) {
            errorMessage = "Nomor HP profesi wajib diisi"
            focusView = update_profile_profession_phone
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_profession_zip_code.text)) {
            errorMessage = "ZIP profesi wajib diisi"
            focusView = update_profile_profession_zip_code
            cancel = true
        }
        // For each lookup field, the membership test runs only on non-empty text and the emptiness
        // test follows it. Only one of the two can fire for a given field.
        if (!TextUtils.isEmpty(update_profile_profession_city.text) && !isCity(update_profile_profession_city.text.toString())) {
            errorMessage = "Kota profesi tidak ditemukan"
            focusView = update_profile_profession_city
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_profession_city.text)) {
            errorMessage = "Kota profesi wajib diisi"
            focusView = update_profile_profession_city
            cancel = true
        }
        if (!TextUtils.isEmpty(update_profile_profession_province.text) && !isProvince(update_profile_profession_province.text.toString())) {
            errorMessage = "Provinsi profesi tidak ditemukan"
            focusView = update_profile_profession_province
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_profession_province.text)) {
            errorMessage = "Provinsi profesi wajib diisi"
            focusView = update_profile_profession_province
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_profession_address1.text)) {
            errorMessage = "Alamat 1 profesi wajib diisi"
            focusView = update_profile_profession_address1
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_position.text)) {
            errorMessage = "Jabatan wajib diisi"
            focusView = update_profile_position
            cancel = true
        }
        // This test reads the dropdown's text even while the free-text option field is the one in
        // use.
        if (!TextUtils.isEmpty(update_profile_option.text) && !isOption(update_profile_option.text.toString())) {
            errorMessage = "Cabang tidak ditemukan"
            focusView = update_profile_option
            cancel = true
        }
        // The flags decide which option field is required, matching the field that the snapshot
        // later reads.
        if (isOther || isPrivate) {
            if (TextUtils.isEmpty(update_profile_option_organic.text)) {
                errorMessage = "Cabang wajib diisi"
                focusView = update_profile_option_organic
                cancel = true
            }
        } else {
            if (TextUtils.isEmpty(update_profile_option.text)) {
                errorMessage = "Cabang wajib diisi"
                focusView = update_profile_option
                cancel = true
            }
        }
        if (!TextUtils.isEmpty(update_profile_name_profession.text) && !isProfession(update_profile_name_profession.text.toString())) {
            errorMessage = "Profesi tidak ditemukan"
            focusView = update_profile_name_profession
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_name_profession.text)) {
            errorMessage = "Profesi wajib diisi"
            focusView = update_profile_name_profession
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_domicile_phone.text)) {
            errorMessage = "Nomor HP domisili wajib diisi"
            focusView = update_profile_domicile_phone
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_domicile_zip_code.text)) {
            errorMessage = "ZIP domisili wajib diisi"
            focusView = update_profile_domicile_zip_code
            cancel = true
        }
        if (!TextUtils.isEmpty(update_profile_domicile_city.text) && !isCity(update_profile_domicile_city.text.toString())) {
            errorMessage = "Kota domisili tidak ditemukan"
            focusView = update_profile_domicile_city
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_domicile_city.text)) {
            errorMessage = "Kota domisili wajib diisi"
            focusView = update_profile_domicile_city
            cancel = true
        }
        if (!TextUtils.isEmpty(update_profile_domicile_province.text) && !isProvince(update_profile_domicile_province.text.toString())) {
            errorMessage = "Provinsi domisili tidak ditemukan"
            focusView = update_profile_domicile_province
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_domicile_province.text)) {
            errorMessage = "Provinsi domisili wajib diisi"
            focusView = update_profile_domicile_province
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_domicile_address1.text)) {
            errorMessage = "Alamat 1 domisili wajib diisi"
            focusView = update_profile_domicile_address1
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_email.text)) {
            errorMessage = "Email wajib diisi"
            focusView = update_profile_email
            cancel = true
        }
        // An empty string does not match the email pattern either. For an empty email this later
        // check replaces the required message with the format message.
        if (!isValidEmail(update_profile_email.text.toString())) {
            errorMessage = "Format email tidak benar"
            focusView = update_profile_email
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_mobile_number.text)) {
            errorMessage = "Nomor HP wajib diisi"
            focusView = update_profile_mobile_number
            cancel = true
        }
        if (TextUtils.isEmpty(update_profile_fullname.text)) {
            errorMessage = "Nama lengkap wajib diisi"
            focusView = update_profile_fullname
            cancel = true
        }



        // On failure nothing is built or sent, and the user stays on the form with focus on the
        // reported field.
        if (cancel) {
            focusView?.requestFocus()
            toast(errorMessage)
        } else {
            val updateProfileSnapshot = UpdateProfileSnapshot()
            updateProfileSnapshot.fullName = update_profile_fullname.text.toString()
            updateProfileSnapshot.phoneNumber = update_profile_mobile_number.text.toString()
            updateProfileSnapshot.email = update_profile_email.text.toString()

            val selectedId = update_profile_radioGroup.checkedRadioButtonId
            // The cast relies on a checked button, which initData guarantees. The label is
            // upper-cased, so a label "Male" gives "MALE", the value initData compares against.
            val radioButton = findViewById(selectedId) as RadioButton
            updateProfileSnapshot.gender = radioButton.text.toString().toUpperCase()

            updateProfileSnapshot.domicileStreet1 = update_profile_domicile_address1.text.toString()
            updateProfileSnapshot.domicileStreet2 = update_profile_domicile_address2.text.toString()
            updateProfileSnapshot.domicileProvince = update_profile_domicile_province.text.toString()
            updateProfileSnapshot.domicileCity = update_profile_domicile_city.text.toString()
            updateProfileSnapshot.domicileZip = update_profile_domicile_zip_code.text.toString()
            updateProfileSnapshot.domicilePhone = update_profile_domicile_phone.text.toString()
            updateProfileSnapshot.domicileShared = update_profile_domicile_checkbox_phone.isChecked

            updateProfileSnapshot.profession = update_profile_name_profession.text.toString()
            // Uses the same flag test as the validation, so the option that was checked is the one
            // sent.
            if (isOther || isPrivate) {
                updateProfileSnapshot.option = update_profile_option_organic.text.toString()
            } else {
                updateProfileSnapshot.option = update_profile_option.text.toString()
            }
            updateProfileSnapshot.position = update_profile_position.text.toString()
            updateProfileSnapshot.professionStreet1 = update_profile_profession_address1.text.toString()
            updateProfileSnapshot.professionStreet2 = update_profile_profession_address2.text.toString()
            updateProfileSnapshot.professionProvince = update_profile_profession_province.text.toString()
            updateProfileSnapshot.professionCity = update_profile_profession_city.text.toString()
            updateProfileSnapshot.professionZip = update_profile_profession_zip_code.text.toString()
            updateProfileSnapshot.professionPhone = update_profile_profession_phone.text.toString()
            updateProfileSnapshot.professionShared = update_profile_profession_checkbox_shared.isChecked

            actionUpdateProfile(updateProfileSnapshot)
        }
    }

    /**
     * Builds the request body from the snapshot and looks up location and profession ids locally.
     * It sends a PUT and handles the reply asynchronously in the callback. The local row changes
     * only inside that callback, after a success status.
     */
    fun actionUpdateProfile(updateProfileSnapshot: UpdateProfileSnapshot) {
        if (!progressDialog!!.isShowing) progressDialog?.show()

        // The two nested objects are added to dataJson while still empty. org.json keeps the
        // object references, so the puts that follow still show up in dataJson.toString().
        val dataJson = JSONObject()
        val domicileJsonObject = JSONObject()
        val memberJsonObject = JSONObject()

        dataJson.put("fullname", updateProfileSnapshot.fullName)
        dataJson.put("mobilePhone", updateProfileSnapshot.phoneNumber)
        dataJson.put("email", updateProfileSnapshot.email)
        dataJson.put("gender", updateProfileSnapshot.gender)
        dataJson.put("memberDomicile", domicileJsonObject)
        dataJson.put("memberProfession", memberJsonObject)

        // The id needs an exact province and city pair, but validation checked each name on its
        // own. A city from another province gives null, and org.json's put with a null value
        // removes the key, so "location" is then left out.
        val domicileLocationId = searchLocatonId(updateProfileSnapshot.domicileProvince, updateProfileSnapshot.domicileCity)

        domicileJsonObject.put("location", domicileLocationId)
        domicileJsonObject.put("locationStreet", updateProfileSnapshot.domicileStreet1)
        domicileJsonObject.put("locationNote", updateProfileSnapshot.domicileStreet2)
        domicileJsonObject.put("city", updateProfileSnapshot.domicileCity)
        domicileJsonObject.put("zip", updateProfileSnapshot.domicileZip)
        domicileJsonObject.put("phone", updateProfileSnapshot.domicilePhone)
        domicileJsonObject.put("phoneStatus", updateProfileSnapshot.domicileShared)

        // With a free-text option, an id is found only if that text equals a stored option for the
        // chosen profession; otherwise "profession" is left out in the same way.
        val professionId = searchProfessionId(updateProfileSnapshot.profession, updateProfileSnapshot.option)
        val professionLocationId = searchLocatonId(updateProfileSnapshot.professionProvince, updateProfileSnapshot.professionCity)

        memberJsonObject.put("city", updateProfileSnapshot.professionCity)
        memberJsonObject.put("profession", professionId)
        memberJsonObject.put("location", professionLocationId)
        // professionNote carries the option text and locationNote the profession city, next to the
        // looked-up ids.
        memberJsonObject.put("professionNote", updateProfileSnapshot.option)
        memberJsonObject.put("position", updateProfileSnapshot.position)
        memberJsonObject.put("locationNote", updateProfileSnapshot.professionCity)
        memberJsonObject.put("locationStreetOne", updateProfileSnapshot.professionStreet1)
        memberJsonObject.put("locationStreetTwo", updateProfileSnapshot.professionStreet2)
        memberJsonObject.put("phone", updateProfileSnapshot.professionPhone)
        memberJsonObject.put("zip", updateProfileSnapshot.professionZip)
        // phoneStatus and visible are sent as JSON booleans, while the local table stores the same
        // flags as 1 or 0.
        memberJsonObject.put("visible", updateProfileSnapshot.professionShared)

        val jsonUpdateProfile: String = dataJson.toString()
        Log.d(TAG, "jsonUpdateProfile : " + jsonUpdateProfile)
        // idUser is "-" when initData found no row.
        val path = "https://api.example/api/user/" + idUser
        path
                .httpPut()
                .header(mutableMapOf(
                        "Content-Type" to "application/json",
                        "X-TOKEN" to xtoken.toString(),
                        "X-IMEI" to ximei.toString()))
                .body(jsonUpdateProfile)
                .responseJson { _, response, result ->
                    val dataResponse: JSONObject? = applicationContext?.checkResultForJsonObject(null, response, result)
                    // Dismissed before any branch, so the dialog closes on every outcome.
                    if (progressDialog!!.isShowing) progressDialog?.dismiss()
                    if (dataResponse != null) {
                        // The response's data object is only logged; the local row is rebuilt from
                        // the snapshot, not from the server reply.
                        if (dataResponse.booleanFor("status")) {
                            toast("Permbaruan profil berhasil!")
                            val data = dataResponse.jsonObjectFor("data")

                            Log.d(TAG, "dataResponse : " + dataResponse)
                            Log.d(TAG, "data : " + data)


                            // Updates the same row initData read, id "1". Avatar, user id, token
                            // and IMEI are not in the values, so they keep their stored contents.
                            // A failed request never reaches this code, so the stored profile
                            // stays as it was.
                            val update = KommasDatabaseModule.writableDatabase
                            val value = ContentValues()
                            val where = UserTable.ID + " = ?"
                            val whereArgs = arrayOf("1")
                            value.put(UserTable.GENDER, updateProfileSnapshot.gender)
                            value.put(UserTable.FULL_NAME, updateProfileSnapshot.fullName)
                            value.put(UserTable.PHONE, updateProfileSnapshot.phoneNumber)
                            value.put(UserTable.PROFESSION, updateProfileSnapshot.profession)
                            value.put(UserTable.OPTION, updateProfileSnapshot.option)
                            value.put(UserTable.POSITION, updateProfileSnapshot.position)
                            value.put(UserTable.EMAIL, updateProfileSnapshot.email)
                            value.put(UserTable.DOMICILE_STREET1, updateProfileSnapshot.domicileStreet1)
                            value.put(UserTable.DOMICILE_STREET2, updateProfileSnapshot.domicileStreet2)
                            value.put(UserTable.DOMICILE_CITY, updateProfileSnapshot.domicileCity)
                            value.put(UserTable.DOMICILE_PROVINCE, updateProfileSnapshot.domicileProvince)
                            value.put(UserTable.DOMICILE_ZIP, updateProfileSnapshot.domicileZip)
                            value.put(UserTable.DOMICILE_PHONE, updateProfileSnapshot.domicilePhone)
                            value.put(UserTable.PROFESSION_STREET1, updateProfileSnapshot.professionStreet1)
                            value.put(UserTable.PROFESSION_STREET2, updateProfileSnapshot.professionStreet2)
                            value.put(UserTable.PROFESSION_CITY, updateProfileSnapshot.professionCity)
                            value.put(UserTable.PROFESSION_PROVINCE, updateProfileSnapshot.professionProvince)
                            value.put(UserTable.PROFESSION_ZIP, updateProfileSnapshot.professionZip)
                            value.put(UserTable.PROFESSION_PHONE, updateProfileSnapshot.professionPhone)
                            // Converted to 1 or 0 so that initData's test for 1 ticks the
                            // checkboxes on the next visit.
                            value.put(UserTable.DOMICILE_SHARED, if (updateProfileSnapshot.domicileShared) 1 else 0)
                            value.put(UserTable.PROFESSION_SHARED, if (updateProfileSnapshot.professionShared) 1 else 0)
                            update?.update(UserTable.TABLE_NAME, value, where, whereArgs)

                            // The screen closes only on success; on failure the form stays filled
                            // so the user can send again.
                            finish()



                        } else {
                            toast("Terjadi kesalahan, coba ulangi lagi!")
                        }
                    } else {
                        toast("Terjadi kesalahan, coba ulangi lagi!")
                    }
                }
    }

    fun isValidEmail(email: CharSequence?): Boolean {
        // matches() needs the whole string to fit the pattern, so a trailing space makes the
        // address fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Linear scan with exact, case-sensitive equality against the names loaded in onCreate; "abc"
     * does not match a stored "Abc". An empty list makes every call return false.
     */
    fun isCity(city: String): Boolean {
        var cityNameCheck: Boolean = false
        Log.d(TAG, "isCity : " + city)
        for (i in 0 until cityName.size) {
            if (city == cityName[i]) {
                cityNameCheck = true
                break
            }
        }
        Log.d(TAG, "isCity : " + cityNameCheck)
        return cityNameCheck
    }

    /**
     * Same scan over provinceName. Because that list repeats a province once per city, a match may
     * be found early or late, but the result is the same.
     */
    fun isProvince(province: String): Boolean {
        var provinceNameCheck: Boolean = false
        Log.d(TAG, "isProvince : " + province)
        for (i in 0 until provinceName.size) {
            if (province == provinceName[i]) {
                provinceNameCheck = true
                break
            }
        }
        Log.d(TAG, "isProvince : " + provinceNameCheck)
        return provinceNameCheck
    }

    /**
     * Same scan over optionName. It tests only whether the option exists, not whether it belongs
     * to the chosen profession.
     */
    fun isOption(option: String): Boolean {
        var optionNameCheck: Boolean = false
        Log.d(TAG, "isOption : " + option)
        for (i in 0 until optionName.size) {
            if (option == optionName[i]) {
                optionNameCheck = true
                break
            }
        }
        Log.d(TAG, "isOption : " + optionNameCheck)
        return optionNameCheck
    }

    /**
     * Same scan over professionName, with exact, case-sensitive equality.
     */
    fun isProfession(profession: String): Boolean {
        var professionCheck: Boolean = false
        Log.d(TAG, "isProfession : " + profession)
        for (i in 0 until professionName.size) {
            if (profession == professionName[i]) {
                professionCheck = true
                break
            }
        }
        Log.d(TAG, "isProfession : " + professionCheck)
        return professionCheck
    }

    /**
     * Returns the ID_PROV of the first row whose province and city both equal the arguments. It
     * returns null when no row matches or the database is null, and the cursor is closed in every
     * case.
     */
    fun searchLocatonId(province: String?, city: String?): String? {
        var locationId: String? = null
        val db: SQLiteDatabase? = KommasDatabaseModule.readableDatabase
        val cursor: Cursor? = db?.query(LocationTable.TABLE_NAME, arrayOf(LocationTable.ID_PROV),
                LocationTable.PROVINCE + "=? and " + LocationTable.CITY + "=?",
                arrayOf(province, city),
                null,
                null,
                null,
                null)
        if (cursor != null && cursor.moveToFirst()) {
            locationId = cursor.getString(cursor.getColumnIndexOrThrow(LocationTable.ID_PROV))
        }
        cursor?.close()
        return locationId
    }

    /**
     * Returns the ID_PROF of the first row matching both profession and option, or null. The
     * option must match exactly, as with the location lookup.
     */
    fun searchProfessionId(profession: String?, option: String?): String? {
        var professionId: String? = null
        val db: SQLiteDatabase? = KommasDatabaseModule.readableDatabase
        val cursor: Cursor? = db?.query(ProfessionTable.TABLE_NAME, arrayOf(ProfessionTable.ID_PROF),
                ProfessionTable.PROFESSION + "=? and " + ProfessionTable.OPTION + "=?",
                arrayOf(profession, option),
                null,
                null,
                null,
                null)
        if (cursor != null && cursor.moveToFirst()) {
            professionId = cursor.getString(cursor.getColumnIndexOrThrow(ProfessionTable.ID_PROF))
        }
        cursor?.close()
        return professionId
    }

    /**
     * Results other than RESULT_OK are ignored, so cancelling a picker leaves the form as it was.
     * The result extra names which kind of picker answered and the request code names the section.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult : " + requestCode + " > " + resultCode + " > " + data)

        if (resultCode == RESULT_OK && requestCode == 69) {
            val result = data?.getStringExtra("result")
            when (result) {
                "FROMPROFESSION" -> {
                    // Inside this branch result is non-null, so data is non-null too. The name is
                    // also lower-cased for the two tests below, so "Private" and "PRIVATE" both
                    // count.
                    update_profile_name_profession.text = data.getStringExtra("name")
                    // "private" and "other" professions take a free-text option instead of the dropdown
                    if ("private" == data.getStringExtra("name").toLowerCase()) {

                        isPrivate = true
                        update_profile_option_organic.visibility = View.VISIBLE
                        update_profile_option.visibility = View.GONE
                    } else if ("other" == data.getStringExtra("name").toLowerCase()) {
                        isOther = true
                        update_profile_option_organic.visibility = View.VISIBLE
                        update_profile_option.visibility = View.GONE
                    } else {
                        // Any other profession clears the free-text option and brings the dropdown
                        // back. The dropdown keeps any option text it already showed.
                        isPrivate = false
                        isOther = false
                        update_profile_option_organic.setText("")
                        update_profile_option_organic.visibility = View.GONE
                        update_profile_option.visibility = View.VISIBLE
                        update_profile_option.isEnabled = true
                    }
                }
                "FROMOPTION" -> update_profile_option.text = data.getStringExtra("name")
                "FROMPROVINCE" -> {
                    // Another province drops the city chosen for the old one.
                    if (update_profile_profession_province.text.toString() != data.getStringExtra("name")) update_profile_profession_city.text = ""
                    // The city field is enabled once a province has come back from the picker.
                    update_profile_profession_province.text = data.getStringExtra("name")
                    update_profile_profession_city.isEnabled = true
                }
                "FROMCITY" -> update_profile_profession_city.text = data.getStringExtra("name")
            }

        }

        // Code 79 handles only province and city answers; any other result under this code is
        // ignored.
        if (resultCode == RESULT_OK && requestCode == 79) {
            val result = data?.getStringExtra("result")
            Log.d(TAG, "result : " + result)
            Log.d(TAG, "name : " + data?.getStringExtra("name"))
            when (result) {
                "FROMPROVINCE" -> {
                    // Another province drops the city chosen for the old one.
                    if (update_profile_domicile_province.text.toString() != data.getStringExtra("name")) update_profile_domicile_city.text = ""
                    // Mirrors the profession branch for the domicile fields.
                    update_profile_domicile_province.text = data.getStringExtra("name")
                    update_profile_domicile_city.isEnabled = true
                }
                "FROMCITY" -> update_profile_domicile_city.text = data.getStringExtra("name")
            }
        }

    }

    /**
     * Leaving by back sends nothing and does not touch the local row; only the send button does.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

}
