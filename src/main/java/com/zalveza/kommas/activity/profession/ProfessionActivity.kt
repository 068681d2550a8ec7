/*
 * Collects a registering user's profession and work address, validates it, posts it as JSON to the
 * backend and, only after the server reports success, copies the same details into the local user
 * row before opening the community invitation screen. Each picker field opens DropdownActivity
 * with request code 69. onActivityResult fills the matching field from the returned "result" tag
 * and sets isPrivate or isOther, which decide whether the free-text option field or the picked
 * option counts. Continue runs checkProfessionForm, which calls sendProfessionForm only when every
 * required field is filled. sendProfessionForm looks up profession and location IDs in local
 * SQLite tables before it builds the request.
 */
package com.zalveza.kommas.activity.profession

import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.android.extension.responseJson
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.communityinvitation.CommunityInvitationActivity
import com.zalveza.kommas.activity.dropdownvalue.DropdownActivity
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.LocationTable
import com.zalveza.kommas.database.table.ProfessionTable
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.getUserData
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.updateToDB
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.helper.FontsOverrideHelper
import com.zalveza.kommas.snapshot.UserDataSnapshot

import kotlinx.android.synthetic.main.activity_profession.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * Registration step that can be skipped. Skip goes straight on, and a second back press within
 * five seconds returns to login.
 */
class ProfessionActivity : AppCompatActivity()
{
    private val TAG = ProfessionActivity::class.java.simpleName
    /**
     * Built once in onCreate and reused for every submission. sendProfessionForm and its response
     * handler dereference it with !!, so they rely on onCreate having run.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Replaced in onCreate by the stored user data, which supplies the avatar and the user ID.
     */
    private var userDataSnapshot: UserDataSnapshot = UserDataSnapshot()
    /**
     * Copied from the snapshot in onCreate and sent as "userId" in the request body.
     */
    private var idUser: String? = null
    private val professionName: ArrayList<String> = ArrayList()
    private val optionName: ArrayList<String> = ArrayList()
    private val provinceName: ArrayList<String> = ArrayList()
    private val cityName: ArrayList<String> = ArrayList()
    /**
     * Set by the first back press and cleared by a background task five seconds later. While it is
     * set, the next back press leaves for login.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Set when the profession "other" is picked. While this or isPrivate is true, the free-text
     * option field replaces the option picker in both validation and submission.
     */
    private var isOther = false
    /**
     * Set when the profession "private" is picked, with the same effect on the option field as
     * isOther.
     */
    private var isPrivate = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profession)

        profession_title.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        profession_button_skip.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        profession_button_continue.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        progressDialog = this.progressDialog(true, "Please wait ...")
        userDataSnapshot = getUserData(this)
        idUser = userDataSnapshot.idUser

        val avatar = this.userDataSnapshot.avatar
        // The avatar is loaded only when it is present and not the single dash value. Glide
        // centre-crops it, rounds it with the circle transform and sizes it to 50 by 50.
        if (!avatar.isNullOrEmpty() && avatar != "-")
            Glide.with(applicationContext).load(userDataSnapshot.avatar).centerCrop().transform(CircleClassTransformHelper(this)).override(50, 50).into(profession_image_icon)

        // Every picker shares request code 69. The "id" extra names the list to show, and the
        // reply's "result" tag tells onActivityResult which field to fill.
        profession_name_profession.setOnClickListener({
            val intent = Intent(this, DropdownActivity::class.java)
            intent.putExtra("id", "profession")
            startActivityForResult(intent, 69)
        })

        profession_option.setOnClickListener({
            val intent = Intent(this@ProfessionActivity, DropdownActivity::class.java)
            intent.putExtra("id", "option")
            // The option list depends on the profession, so the current profession text is passed
            // as "data". Before a profession is picked, this is an empty string.
            intent.putExtra("data", profession_name_profession.text.toString())
            startActivityForResult(intent, 69)
        })

        profession_province.setOnClickListener({
            val intent = Intent(this@ProfessionActivity, DropdownActivity::class.java)
            intent.putExtra("id", "province")
            startActivityForResult(intent, 69)
        })

        profession_city.setOnClickListener({
            val intent = Intent(this@ProfessionActivity, DropdownActivity::class.java)
            intent.putExtra("id", "city")
            // The city list is filtered by the province text in the same way.
            intent.putExtra("data", profession_province.text.toString())
            startActivityForResult(intent, 69)
        })

        profession_button_continue.setOnClickListener({
            checkProfessionForm()
        })

        profession_button_skip.setOnClickListener({
            // Skipping finishes this screen without sending or saving any profession data.
            startActivity<CommunityInvitationActivity>()
            this.finish()
        })
    }

    fun checkProfessionForm()
    {
        var focusView: View? = null
        var cancel = false
        var errorMessage = "Error"

        if (TextUtils.isEmpty(profession_phone.text))
        {
            errorMessage = "Nomor HP wajib diisi"
            focusView = profession_phone
            cancel = true
        }
        if (TextUtils.isEmpty(profession_zip_code.text))
        {
            errorMessage = "ZIP wajib diisi"
            focusView = profession_zip_code
            cancel = true
        }
        if (TextUtils.isEmpty(profession_city.text))
        {
            errorMessage = "Kota wajib diisi"
            focusView = profession_city
            cancel = true
        }
        if (TextUtils.isEmpty(profession_province.text))
        {
            errorMessage = "Provinsi wajib diisi"
            focusView = profession_province
            cancel = true
        }
        if (TextUtils.isEmpty(profession_address1.text))
        {
            errorMessage = "Alamat 1 wajib diisi"
            focusView = profession_address1
            cancel = true
        }
        if (TextUtils.isEmpty(profession_position.text))
        {
            errorMessage = "Jabatan wajib diisi"
            focusView = profession_position
            cancel = true
        }
        // Only one of the two option fields is required, chosen by the flags that onActivityResult
        // set.
        if (isOther || isPrivate)
        {
            if (TextUtils.isEmpty(profession_option_organic.text))
            {
                errorMessage = "Cabang wajib diisi"
                focusView = profession_option_organic
                cancel = true
            }
        }
        else
        {
            if (TextUtils.isEmpty(profession_option.text))
            {
                errorMessage = "Cabang wajib diisi"
                focusView = profession_option
                cancel = true
            }
        }
        // Profession is checked last, so its message wins whenever it is empty.
        if (TextUtils.isEmpty(profession_name_profession.text))
        {
            errorMessage = "Profesi wajib diisi"
            focusView = profession_name_profession
            cancel = true
        }

        // Only a single toast is shown, and focus moves to the field whose check failed last.
        if (cancel)
        {
            focusView?.requestFocus()
            this.toast(errorMessage)
        }
        else
        {
            val professtion = profession_name_profession.text.toString()
            var option: String
            // This uses the same flag test as validation, so the submitted option is the field
            // that was validated.
            if (isOther || isPrivate)
                option = profession_option_organic.text.toString()
            else
                option = profession_option.text.toString()
            val position = profession_position.text.toString()
            val street1 = profession_address1.text.toString()
            val street2 = profession_address2.text.toString()
            val province = profession_province.text.toString()
            val city = profession_city.text.toString()
            val zip = profession_zip_code.text.toString()
            val phone = profession_phone.text.toString()
            // The address checkbox state is sent as the "visible" flag and saved locally as the
            // shared flag.
            val professionVisible = profession_checkbox_address.isChecked

            Log.d(TAG, "option : $option")
            Log.d(TAG, "professionVisible : $professionVisible")

            sendProfessionForm(professtion, option, position, street1, street2, province, city, zip, phone, professionVisible)
        }
    }

    /**
     * Builds a nested JSON body and posts it, showing the progress dialog until the response
     * arrives. The fresh snapshot collects the same values so updateProfession can store them
     * after a successful reply.
     */
    fun sendProfessionForm(profession: String, option: String, position: String, street1: String, street2: String, province: String, city: String, zip: String, phone: String, professionVisible: Boolean)
    {
        val userData = UserDataSnapshot()
        userData.profession = profession
        userData.option = option
        userData.position = position
        userData.professionStreet1 = street1
        userData.professionStreet2 = street2
        userData.professionCity = city
        userData.professionProvince = province
        userData.professionZip = zip
        userData.professionPhone = phone
        userData.professionShared = professionVisible

        if (!this.progressDialog!!.isShowing)
            this.progressDialog!!.show()

        // Both IDs come from synchronous local queries and are null when no row matches. org.json
        // drops a key that is put with a null value, so an unmatched lookup leaves "profession" or
        // "location" out of the body.
        val profId = searchProfessionId(profession, option)
        val locId = searchLocatonId(province, city)

        var dataJson = JSONObject()
        var memberJson = JSONObject()

        // The free-text details go into a nested "memberProfession" object, while the top level
        // carries the user, the city and the two looked-up IDs.
        memberJson.put("professionNote", option)
        memberJson.put("position", position)
        memberJson.put("locationNote", city)
        memberJson.put("locationStreetOne", street1)
        memberJson.put("locationStreetTwo", street2)
        memberJson.put("phone", phone)
        memberJson.put("zip", zip)
        memberJson.put("visible", professionVisible)

        dataJson.put("userId", idUser)
        dataJson.put("city", city)
        dataJson.put("profession", profId)
        dataJson.put("location", locId)
        dataJson.put("memberProfession",memberJson)

        val jsonProfession = dataJson.toString()
        Log.d(TAG, "jsonProfession : $jsonProfession")

        val header: MutableMap<String, String> = mutableMapOf("Content-Type" to "application/json")
        "https://backend.example/api/auth/registration/profession"
                .httpPost()
                .header(header)
                .body(jsonProfession)
                .responseJson{ _, response, result ->
                    val dataResponse = this@ProfessionActivity.applicationContext?.let { it.checkResultForJsonObject(null, response, result) }
                    // The dialog is dismissed before the outcome is checked, so it closes on
                    // success and on failure alike.
                    if (this.progressDialog!!.isShowing)
                        this.progressDialog!!.dismiss()

                    // A null result, for a missing context or a failed result check, and a
                    // "status" that is not true both show the same failure toast and leave the
                    // form open for another try.
                    if (dataResponse != null)
                        if (dataResponse.booleanFor("status"))
                        {
                            this.toast("Data berhasil disimpan!")
                            // The local row is written only after the server reports success, so a
                            // failed request leaves the stored profession unchanged.
                            updateProfession(userData)
                            startActivity<CommunityInvitationActivity>()
                            finish()
                        }
                        else
                            this.toast("Simpan data gagal, coba ulangi lagi!")
                    else
                        this.toast("Simpan data gagal, coba ulangi lagi!")
                }
    }

    /**
     * Maps the snapshot fields onto UserTable columns and passes them to updateToDB, restricted to
     * the row whose ID is "1" as a bound argument.
     */
    fun updateProfession(userData: UserDataSnapshot)
    {
        val updateJson = JSONObject()
        val where = UserTable.ID + " = ?"
        val whereArgs = arrayOf("1")
        var isProfessionShared = 0
        // SQLite has no boolean type, so the shared flag is stored as 1 or 0.
        if (userData.professionShared)
            isProfessionShared = 1

        updateJson.put(UserTable.PROFESSION, userData.profession)
        updateJson.put(UserTable.OPTION, userData.option)
        updateJson.put(UserTable.POSITION, userData.position)
        updateJson.put(UserTable.PROFESSION_STREET1, userData.professionStreet1)
        updateJson.put(UserTable.PROFESSION_STREET2, userData.professionStreet2)
        updateJson.put(UserTable.PROFESSION_CITY, userData.professionCity)
        updateJson.put(UserTable.PROFESSION_PROVINCE, userData.professionProvince)
        updateJson.put(UserTable.PROFESSION_ZIP, userData.professionZip)
        updateJson.put(UserTable.PROFESSION_PHONE, userData.professionPhone)
        updateJson.put(UserTable.PROFESSION_SHARED, isProfessionShared)

        updateToDB(updateJson, UserTable.TABLE_NAME, where, whereArgs)
    }


    /**
     * Returns ID_PROF from the first row whose profession and option both match exactly. It
     * returns null when the database is unavailable or nothing matches. A free-text option for
     * "private" or "other" finds an ID only if that exact text exists in the table. The cursor is
     * closed on every path.
     */
    fun searchProfessionId(profession: String, option: String) : String?
    {
        var profId: String? = null
        val db: SQLiteDatabase? = KommasDatabaseModule.getReadableDatabase()
        val cursor: Cursor? = db?.query(ProfessionTable.TABLE_NAME, arrayOf(ProfessionTable.ID_PROF), ProfessionTable.PROFESSION + "=? and " + ProfessionTable.OPTION + "=?", arrayOf(profession, option), null, null, null, null)

        if (cursor != null && cursor.moveToFirst())
        {
            profId = cursor.getString(cursor.getColumnIndexOrThrow(ProfessionTable.ID_PROF))
        }
        cursor?.close()

        return profId
    }

    /**
     * Works the same way against LocationTable, returning the ID_PROV column of the first row that
     * matches both province and city.
     */
    fun searchLocatonId(province: String, city: String) : String?
    {
        var locId: String? = null
        val db: SQLiteDatabase? = KommasDatabaseModule.getReadableDatabase()
        val cursor: Cursor? = db?.query(LocationTable.TABLE_NAME, arrayOf(LocationTable.ID_PROV), LocationTable.PROVINCE + "=? and " + LocationTable.CITY + "=?", arrayOf(province, city), null, null, null, null)

        if (cursor != null && cursor.moveToFirst())
        {
            locId = cursor.getString(cursor.getColumnIndexOrThrow(LocationTable.ID_PROV))
        }
        cursor?.close()

        return locId
    }

    /**
     * Ignores cancelled pickers and any other request code. Each branch fills only the field named
     * by the "result" tag.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == RESULT_OK)
        {
            if(requestCode == 69)
            {
                if (data?.getStringExtra("result") == "FROMPROFESSION")
                {
                    profession_name_profession.text = data?.getStringExtra("name")
                    // Lower-casing the name makes "Private" and "PRIVATE" match as well.
                    if(("private" == data?.getStringExtra("name")!!.toLowerCase()))
                    {
                        isPrivate = true
                        profession_option_organic.visibility = View.VISIBLE
                        profession_option.visibility = View.GONE
                        profession_option.text = ""
                    }
                    else if(("other" == data?.getStringExtra("name")!!.toLowerCase()))
                    {
                        isOther = true
                        profession_option_organic.visibility = View.VISIBLE
                        profession_option.visibility = View.GONE
                        profession_option.text = ""
                    }
                    else
                    {
                        // A regular profession clears both flags and the free-text option. It
                        // re-enables the picker and blanks the old option, because the option list
                        // depends on the profession.
                        isPrivate = false
                        isOther = false
                        profession_option_organic.text = ""
                        profession_option_organic.visibility = View.GONE
                        profession_option.visibility = View.VISIBLE
                        profession_option.isEnabled = true
                        profession_option.text = ""
                    }
                }
                else if (data?.getStringExtra("result") == "FROMOPTION")
                {
                    profession_option.text = data?.getStringExtra("name")
                }
                else if (data?.getStringExtra("result") == "FROMPROVINCE")
                {
                    // Another province drops the city chosen for the old one.
                    if (profession_province.text.toString() != data?.getStringExtra("name")) profession_city.text = ""
                    profession_province.text = data?.getStringExtra("name")
                    // The city picker becomes usable once a province has been chosen.
                    profession_city.isEnabled = true
                }
                else if (data?.getStringExtra("result") == "FROMCITY")
                {
                    profession_city.text = data?.getStringExtra("name")
                }
            }
        }
    }

    /**
     * The first press only warns and arms the flag. A second press within five seconds runs the
     * normal back handling, opens LoginActivity and finishes this screen.
     */
    override fun onBackPressed()
    {
        if (doubleBackToExitPressedOnce)
        {
            super.onBackPressed()
            startActivity<LoginActivity>()
            finish()
            return
        }

        doubleBackToExitPressedOnce = true
        this.toast("Kembali ke halaman masuk. Data Anda bisa digunakan untuk masuk. Jika Anda yakin tekan kembali dua kali.")

        // Reset the double-back flag after five seconds
        doAsync {
            // The background thread waits five seconds before it clears the flag, which sets the
            // window for the second press.
            Thread.sleep(5000)
            doubleBackToExitPressedOnce = false
        }
    }
}
