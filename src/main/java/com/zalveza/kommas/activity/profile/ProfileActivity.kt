/*
 * Shows the user profile stored as the row with ID "1" in the local user table, and links to the
 * screens that edit it. onCreate sets up the action bar, fonts and click listeners. initData reads
 * the row into the string fields and binds them to the layout views. onResume calls initData
 * again, so edits made in UpdateProfileActivity, ChangeAvatarActivity or ChangePasswordActivity
 * appear on return. Each text field starts as "-", and both "-" and an empty string count as
 * missing: most address and profession views are then hidden, while email and phone are shown as
 * stored.
 */
package com.zalveza.kommas.activity.profile

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.bumptech.glide.Glide
import com.zalveza.kommas.R
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.helper.FontsOverrideHelper

import kotlinx.android.synthetic.main.activity_profile.*
import org.jetbrains.anko.startActivity

class ProfileActivity : AppCompatActivity() {

    /**
     * Log tag built from the class's simple name, "ProfileActivity".
     */
    private val TAG: String = ProfileActivity::class.java.simpleName
    /**
     * Each string field starts as "-", the same marker initData treats as missing. If no row is
     * found, the fields keep their previous values, so a first load with no row falls back to
     * these defaults.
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
    private var domicileZip: String = "-"
    private var domicilePhone: String = "-"
    private var professionStreet1: String = "-"
    private var professionStreet2: String = "-"
    private var professionCity: String = "-"
    private var professionProvince: String = "-"
    private var professionZip: String = "-"
    private var professionPhone: String = "-"
    private var mDomicileAddressShared: Int = 0
    private var mDomicilePhoneShared: Int = 0
    private var mProfessionPhoneShared: Int = 0
    private var mXToken: String = "-"
    private var mXImei: String = "-"

    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must run before any synthetic view property below is touched, because
        // those properties look the views up in the inflated layout.
        setContentView(R.layout.activity_profile)
        // --- Setting Title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // toUpperCase with no argument uses the default locale, so a title of "Profile" would show
        // as "PROFILE".
        supportActionBar?.setTitle(getString(R.string.profile_tittle_activity).toUpperCase())

        // The email, phone number and both section titles get the same typeface from
        // FontsOverrideHelper, fetched once per view.
        profile_email.typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        profile_phone_number.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        profile_domicile_name_title.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        profile_profession_name_title.typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        //------- Progress dialog
        progressDialog = progressDialog(this, true, "Please wait ...")

        // Loads and binds the stored row now. onResume calls initData again right after, so on
        // first launch the query runs twice.
        initData()

        // The three edit buttons open the same UpdateProfileActivity and differ only in the value
        // of the "ket" extra: "user", "domicile" or "profession".
        profile_edit_user.setOnClickListener {
            val intent = Intent(this, UpdateProfileActivity::class.java)
            intent.putExtra("ket", "user")
            startActivity(intent)
        }

        profile_edit_domicile.setOnClickListener {
            val intent = Intent(this, UpdateProfileActivity::class.java)
            intent.putExtra("ket", "domicile")
            startActivity(intent)
        }

        profile_edit_profession.setOnClickListener {
            val intent = Intent(this, UpdateProfileActivity::class.java)
            intent.putExtra("ket", "profession")
            startActivity(intent)
        }

        // Anko's startActivity builds the explicit Intent for ChangePasswordActivity without any
        // extras.
        profile_change_password.setOnClickListener {
            startActivity<ChangePasswordActivity>()
        }
    }

    /**
     * Reads the user row, then sets the text and visibility of every profile view. Each call
     * reassigns each view state, so repeated calls from onResume replace what is shown rather than
     * add to it.
     */
    fun initData() {
        // readableDatabase may be null. In that case c is null, nothing is read, and the fields
        // keep their current values.
        val database = KommasDatabaseModule.readableDatabase

        // Selects all columns (null projection) of the row whose ID equals "1", passed as a bound
        // selection argument. Only the first matching row is read.
        val c = database?.query(
                UserTable.TABLE_NAME, null,
                UserTable.ID + "=?", arrayOf("1"),
                null, null, null, null)

        if (c != null && c.moveToFirst()) {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent. Each
            // getString result goes into a non-null String, so the row must hold a value in every
            // text column read here.
            idUser = c.getString(c.getColumnIndexOrThrow(UserTable.ID_USER))
            gender = c.getString(c.getColumnIndexOrThrow(UserTable.GENDER))
            fullname = c.getString(c.getColumnIndexOrThrow(UserTable.FULL_NAME))
            phone = c.getString(c.getColumnIndexOrThrow(UserTable.PHONE))
            avatar = c.getString(c.getColumnIndexOrThrow(UserTable.AVATAR))
            profession = c.getString(c.getColumnIndexOrThrow(UserTable.PROFESSION))
            option = c.getString(c.getColumnIndexOrThrow(UserTable.OPTION))
            position = c.getString(c.getColumnIndexOrThrow(UserTable.POSITION))
            email = c.getString(c.getColumnIndexOrThrow(UserTable.EMAIL))
            domicileStreet1 = c.getString(c.getColumnIndexOrThrow(UserTable.DOMICILE_STREET1))
            domicileStreet2 = c.getString(c.getColumnIndexOrThrow(UserTable.DOMICILE_STREET2))
            domicileCity = c.getString(c.getColumnIndexOrThrow(UserTable.DOMICILE_CITY))
            domicileProvince = c.getString(c.getColumnIndexOrThrow(UserTable.DOMICILE_PROVINCE))
            domicileZip = c.getString(c.getColumnIndexOrThrow(UserTable.DOMICILE_ZIP))
            domicilePhone = c.getString(c.getColumnIndexOrThrow(UserTable.DOMICILE_PHONE))
            professionStreet1 = c.getString(c.getColumnIndexOrThrow(UserTable.PROFESSION_STREET1))
            professionStreet2 = c.getString(c.getColumnIndexOrThrow(UserTable.PROFESSION_STREET2))
            professionCity = c.getString(c.getColumnIndexOrThrow(UserTable.PROFESSION_CITY))
            professionProvince = c.getString(c.getColumnIndexOrThrow(UserTable.PROFESSION_PROVINCE))
            professionZip = c.getString(c.getColumnIndexOrThrow(UserTable.PROFESSION_ZIP))
            professionPhone = c.getString(c.getColumnIndexOrThrow(UserTable.PROFESSION_PHONE))
            // The shared flags are read as integers. mDomicileAddressShared is not assigned here,
            // so it keeps its initial 0.
            mDomicilePhoneShared = c.getInt(c.getColumnIndexOrThrow(UserTable.DOMICILE_SHARED))
            mProfessionPhoneShared = c.getInt(c.getColumnIndexOrThrow(UserTable.PROFESSION_SHARED))
            mXToken = c.getString(c.getColumnIndexOrThrow(UserTable.TOKEN))
            mXImei = c.getString(c.getColumnIndexOrThrow(UserTable.IMEI))

            // This debug output runs only when a row was found. It prints the values just loaded.
            Log.d(TAG, "idUser  :" + idUser)
            Log.d(TAG, "gender : " + gender)
            Log.d(TAG, "fullname : " + fullname)
            Log.d(TAG, "phone : " + phone)
            Log.d(TAG, "avatar : " + avatar)
            Log.d(TAG, "profession : " + profession)
            Log.d(TAG, "option : " + option)
            Log.d(TAG, "position : " + position)
            Log.d(TAG, "email : " + email)
            Log.d(TAG, "domicileStreet1 : " + domicileStreet1)
            Log.d(TAG, "domicileStreet2 : " + domicileStreet2)
            Log.d(TAG, "domicileCity : " + domicileCity)
            Log.d(TAG, "domdomicileProvince: " + domicileProvince)
            Log.d(TAG, "domdomicileZip: " + domicileZip)
            Log.d(TAG, "domicilePhone : " + domicilePhone)
            Log.d(TAG, "professionStreet1 : " + professionStreet1)
            Log.d(TAG, "professionStreet2 : " + professionStreet2)
            Log.d(TAG, "professionCity : " + professionCity)
            Log.d(TAG, "professionProvince : " + professionProvince)
            Log.d(TAG, "professionZip : " + professionZip)
            Log.d(TAG, "professionPhone : " + professionPhone)
            Log.d(TAG, "domicileAddressShared : " + mDomicileAddressShared)
            Log.d(TAG, "domicilePhoneShared : " + mDomicilePhoneShared)
            Log.d(TAG, "professionShared : " + mProfessionPhoneShared)
        }
        // Closing the cursor after the if releases it whether or not moveToFirst found a row.
        c?.close()

        // The avatar string goes straight to Glide as the load source. The view's background is
        // cleared to transparent, then the image is center-cropped, passed through
        // CircleClassTransformHelper and requested at 150 by 150 pixels. With no avatar, the
        // layout's default background stays.
        if (avatar != "" && avatar != "-") {
            profile_avatar.setBackgroundResource(android.R.color.transparent)
            Glide.with(this)
                    .load(avatar)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(this))
                    .override(150, 150)
                    .into(profile_avatar)
        }

        // The listener is set again on each initData call. Each set replaces the previous one, so
        // a tap still starts a single ChangeAvatarActivity.
        profile_avatar.setOnClickListener {
            startActivity<ChangeAvatarActivity>()
        }

        // With no name, the layout's existing text stays instead of showing "-".
        if (fullname != "" && fullname != "-")
            profile_name_1.text = fullname

        // capitalize upper-cases only the first character: "female" becomes "Female", while the
        // "-" default stays "-".
        profile_gender.text = gender.capitalize()
        // Email and phone skip the missing check, so an absent value shows as a literal "-" or as
        // blank.
        profile_email.text = email
        profile_phone_number.text = phone

        // Each address and profession line is hidden with GONE when empty or "-", so it takes no
        // space and the lines below move up. The else branch sets VISIBLE again, because an
        // earlier call may have hidden the view.
        if (domicileStreet1 == "" || domicileStreet1 == "-") {
            profile_domicile_street_1.visibility = View.GONE
        } else {
            profile_domicile_street_1.text = domicileStreet1
            profile_domicile_street_1.visibility = View.VISIBLE
        }

        if (domicileStreet2 == "" || domicileStreet2 == "-") {
            profile_domicile_street_2.visibility = View.GONE
        } else {
            profile_domicile_street_2.text = domicileStreet2
            profile_domicile_street_2.visibility = View.VISIBLE
        }

        if (domicileCity != "" && domicileCity != "-") {
            profile_domicile_city.text = domicileCity
            profile_domicile_city.visibility = View.VISIBLE
        } else {
            profile_domicile_city.visibility = View.GONE
        }

        if (domicileProvince != "" && domicileProvince != "-") {
            profile_domicile_province.text = domicileProvince
            profile_domicile_province.visibility = View.VISIBLE
        } else {
            profile_domicile_province.visibility = View.GONE
        }

        if (domicilePhone != "" && domicilePhone!= "-") {
            profile_domicile_phone.text = domicilePhone
            profile_domicile_phone.visibility = View.VISIBLE
        } else {
            profile_domicile_phone.visibility = View.GONE
        }

        // The profession value also drives profile_profession_layout, so a missing profession
        // hides that whole layout even when option, position or the profession address hold
        // values.
        if (profession != "" && profession != "-") {
            profile_profession_profession.text = profession
            profile_profession_profession.visibility = View.VISIBLE
            profile_profession_layout.visibility = View.VISIBLE
        } else {
            profile_profession_profession.visibility = View.GONE
            profile_profession_layout.visibility = View.GONE
        }

        // profile_profession_min is shown and hidden together with the option text.
        if (option != "" && option != "-") {
            profile_profession_option.text = option
            profile_profession_option.visibility = View.VISIBLE
            profile_profession_min.visibility = View.VISIBLE
        } else {
            profile_profession_min.visibility = View.GONE
            profile_profession_option.visibility = View.GONE
        }

        if (position != "" && position != "-") {
            profile_profession_position.text = position
            profile_profession_position.visibility = View.VISIBLE
        } else {
            profile_profession_position.visibility = View.GONE
        }

        if (professionStreet1 != "" && professionStreet1 != "-") {
            profile_profession_street_1.text = professionStreet1
            profile_profession_street_1.visibility = View.VISIBLE
        } else {
            profile_profession_street_1.visibility = View.GONE
        }

        if (professionStreet2 != "" && professionStreet2 != "-") {
            profile_profession_street_2.text = professionStreet2
            profile_profession_street_2.visibility = View.VISIBLE
        } else {
            profile_profession_street_2.visibility = View.GONE
        }

        if (professionCity != "" && professionCity != "-") {
            profile_profession_city.text = professionCity
            profile_profession_city.visibility = View.VISIBLE
        } else {
            profile_profession_city.visibility = View.GONE
        }

        if (professionProvince != "" && professionProvince != "-") {
            profile_profession_province.text = professionProvince
            profile_profession_province.visibility = View.VISIBLE
        } else {
            profile_profession_province.visibility = View.GONE
        }

        if (professionPhone != "" && professionPhone != "-") {
            profile_profession_phone.text = professionPhone
            profile_profession_phone.visibility = View.VISIBLE
        } else {
            profile_profession_phone.visibility = View.GONE
        }
    }

    /**
     * The Up arrow enabled in onCreate arrives as android.R.id.home. finish returns to the
     * previous activity, and true marks the item as handled.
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

    /**
     * Rereads the row whenever the activity comes back to the foreground, so the screen reflects
     * what the edit screens saved.
     */
    override fun onResume() {
        super.onResume()
        initData()
    }

    /**
     * Only delegates to the default behaviour, which finishes the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

}
