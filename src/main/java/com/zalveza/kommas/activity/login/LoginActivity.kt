/*
 * Signs a member in: checks the email and password fields, posts them as JSON to the login
 * endpoint, and on a true status copies the returned profile and the X-TOKEN header into the local
 * user row before opening the dashboard. onCreate wires three click handlers, builds the shared
 * progress dialog and, on API 23 and above, requests six runtime permissions. checkFormLogin gates
 * actionLogin so that empty fields never reach the network, and actionLogin shows the dialog that
 * its response callback dismisses. Denials come back through onRequestPermissionsResult, which
 * either toasts or shows an Accept/Cancel dialog whose buttons both restart the permission check.
 */
package com.zalveza.kommas.activity.login

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.dashboard.DashboardActivity
import com.zalveza.kommas.activity.forgotpassword.ForgotPasswordActivity
import com.zalveza.kommas.activity.registration.RegistrationActivity
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.jsonObjectFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.updateToDB
import com.zalveza.kommas.helper.FontsOverrideHelper
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Log tag for the raw request result and for each profile field parsed after a successful
     * login.
     */
    private val TAG = LoginActivity::class.java.simpleName

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results arriving
     * with any other request code are ignored.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 555

    /**
     * Created once in onCreate, shown by actionLogin and dismissed in its response callback.
     * actionLogin casts isShowing to Boolean, so it depends on onCreate having set this first.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        /** SET FONT */
        login_title.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        login_button_login.typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        /** REQUEST PERMISSION */
        if (Build.VERSION.SDK_INT >= 23) checkMultiplePermissions()

        /** init progress dialog */
        progressDialog = progressDialog(this, true, "Please wait ...")

        // Textview forgot here
        login_forgot_password.setOnClickListener {
            // finish() follows each navigation, so pressing Back on the next screen does not
            // return to this login screen.
            startActivity<ForgotPasswordActivity>()
            finish()
        }

        // login button
        login_button_login.setOnClickListener {
            checkFormLogin()
        }

        // textview regist here
        login_textview_register.setOnClickListener {
            startActivity<RegistrationActivity>()
            finish()
        }

    }

    /**
     * Validates both fields locally and calls actionLogin only when neither is empty. The password
     * is checked first and the email second, so the later check wins: with both fields empty, the
     * email message is shown and the email field takes focus.
     */
    fun checkFormLogin() {
        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        if (TextUtils.isEmpty(login_password.text)) {
            errorMessage = "Kata kunci wajib diisi!"
            focusView = login_password
            cancel = true
        }

        if (TextUtils.isEmpty(login_email.text)) {
            errorMessage = "Email wajib diisi"
            focusView = login_email
            cancel = true
        }

        // cancel is true when at least one field is empty; focusView is then the last field that
        // failed.
        if (cancel) {
            focusView?.requestFocus()
            toast(errorMessage)
        } else {
            val email = login_email.text.toString()
            val password = login_password.text.toString()
            actionLogin(email, password)
        }
    }

    /**
     * Sends the credentials and handles the reply asynchronously inside the responseJson lambda.
     * Nothing after the request call waits for the result; every outcome is handled inside the
     * callback.
     */
    fun actionLogin(email: String, password: String) {
        // The dialog is shown only when it is not already visible, so a second tap during a
        // request leaves it as it is.
        if (!(progressDialog?.isShowing as Boolean)) progressDialog?.show()

        val dataJson = JSONObject()
        dataJson.put("email", email)
        dataJson.put("password", password)

        val jsonLogin = dataJson.toString()

        "https://login-api.example/api/auth/login".httpPost()
                .header(mutableMapOf("Content-Type" to "application/json"))
                .body(jsonLogin).responseJson {
            request: Request, response: Response, result: Result<Json, FuelError> ->

            Log.d(TAG, "result : " + result)

            // firstOrNull yields null when the header is absent. A null put into updateJson
            // removes that key, so the token column is then left out of the update.
            val xtoken = response.headers["X-TOKEN"].firstOrNull()

            // A null result is treated as failure and ends in the same toast as a false status.
            val dataResponse: JSONObject? = applicationContext?.checkResultForJsonObject(null, response, result)

            // Dismissed before branching, so the dialog hides on success, on a false status and on
            // a null response alike.
            if (progressDialog?.isShowing as Boolean) progressDialog?.dismiss()

            if (dataResponse != null){
                // Only a true "status" proceeds. Profile fields come from the nested "data"
                // object, while the avatar comes from the top-level "imageUrl".
                if (dataResponse.booleanFor("status")) {
                    val avatar = dataResponse.stringFor("imageUrl")
                    val data = dataResponse.jsonObjectFor("data")
                    val id = data.stringFor("id")
                    val gender = data.stringFor("gender")
                    val dataStatus = data.stringFor("status")
                    val fullName = data.stringFor("fullName")
                    val mobilePhone = data.stringFor("mobilePhone")
                    val profileImage = avatar
                    val deviceImei = data.stringFor("deviceImei")

                    // Profession details sit in "memberProfession", with "location" and
                    // "profession" objects nested inside it. The profession city column is filled
                    // from "locationNote".
                    val memberProfessionJson = data.jsonObjectFor("memberProfession")
                    val professionStreet1 = memberProfessionJson.stringFor("locationStreetOne")
                    val professionStreet2 = memberProfessionJson.stringFor("locationStreetTwo")
                    val professionCity = memberProfessionJson.stringFor("locationNote")
                    val professionZip = memberProfessionJson.stringFor("zip")
                    val professionPhone = memberProfessionJson.stringFor("phone")
                    val position = memberProfessionJson.stringFor("position")
                    val option = memberProfessionJson.stringFor("professionNote")
                    val professoinVisible = memberProfessionJson.booleanFor("visible")

                    val professionLocationJson = memberProfessionJson.jsonObjectFor("location")
                    val professionProvince = professionLocationJson.stringFor("province")

                    val professionJson = memberProfessionJson.jsonObjectFor("profession")
                    val profession = professionJson.stringFor("title")

                    // The domicile block mirrors the profession one, but its city comes from
                    // "city" and its second street line from "locationNote".
                    val memberDomicileJson = data.jsonObjectFor("memberDomicile")
                    val domicileStreet1 = memberDomicileJson.stringFor("locationStreet")
                    val domicileStreet2 = memberDomicileJson.stringFor("locationNote")
                    val domicileCity = memberDomicileJson.stringFor("city")
                    val domicileZip = memberDomicileJson.stringFor("zip")
                    val domicilePhone = memberDomicileJson.stringFor("phone")
                    val domicilePhoneVisible = memberDomicileJson.booleanFor("phoneStatus")
                    val domicileAddressVisible = memberDomicileJson.booleanFor("addressVisible")

                    val locationJson = memberDomicileJson.jsonObjectFor("location")
                    val domicileProvince = locationJson.stringFor("province")

                    // Email, status and type are read from the nested "login" object, not from
                    // "data".
                    val login = data.jsonObjectFor("login")
                    val loginEmail = login.stringFor("email")
                    val loginStatus = login.stringFor("status")
                    val type = login.stringFor("type")

                    Log.d(TAG, "id user : " + id)
                    Log.d(TAG, "gender : " + gender)
                    Log.d(TAG, "dataStatus : " + dataStatus)
                    Log.d(TAG, "fullName : " + fullName)
                    Log.d(TAG, "mobilePhone : " + mobilePhone)
                    Log.d(TAG, "profileImage : " + profileImage)
                    Log.d(TAG, "deviceImei : " + deviceImei)
                    Log.d(TAG, "profession : " + profession)
                    Log.d(TAG, "option : " + option)
                    Log.d(TAG, "position : " + position)
                    Log.d(TAG, "email : " + loginEmail)
                    Log.d(TAG, "loginStatus : " + loginStatus)
                    Log.d(TAG, "type : " + type)

                    // The sharing flags are stored as 1 or 0. The domicile flag follows
                    // "phoneStatus" and the profession flag follows "visible". For example,
                    // phoneStatus true and visible false are stored as 1 and 0.
                    var isDomicileShared = 0
                    var isProfessionShared = 0

                    if (domicilePhoneVisible) isDomicileShared = 1
                    if (professoinVisible) isProfessionShared = 1

                    // The update targets the row whose UserTable.ID is 1, so every login writes
                    // into that same fixed row.
                    val where = "${UserTable.ID} = ?"
                    val whereArgs = arrayOf("1")

                    val updateJson = JSONObject()
                    updateJson.put(UserTable.ID_USER, id)
                    updateJson.put(UserTable.GENDER, gender)
                    updateJson.put(UserTable.DATA_STATUS, dataStatus)
                    updateJson.put(UserTable.FULL_NAME, fullName)
                    updateJson.put(UserTable.PHONE, mobilePhone)
                    updateJson.put(UserTable.AVATAR, profileImage)
                    updateJson.put(UserTable.IMEI, deviceImei)
                    updateJson.put(UserTable.PROFESSION, profession)
                    updateJson.put(UserTable.OPTION, option)
                    updateJson.put(UserTable.POSITION, position)
                    updateJson.put(UserTable.EMAIL, loginEmail)
                    updateJson.put(UserTable.LOGIN_STATUS, loginStatus)
                    updateJson.put(UserTable.TYPE, type)

                    updateJson.put(UserTable.DOMICILE_STREET1, domicileStreet1)
                    updateJson.put(UserTable.DOMICILE_STREET2, domicileStreet2)
                    updateJson.put(UserTable.DOMICILE_CITY, domicileCity)
                    updateJson.put(UserTable.DOMICILE_PROVINCE, domicileProvince)
                    updateJson.put(UserTable.DOMICILE_ZIP, domicileZip)
                    updateJson.put(UserTable.DOMICILE_PHONE, domicilePhone)

                    updateJson.put(UserTable.PROFESSION_STREET1, professionStreet1)
                    updateJson.put(UserTable.PROFESSION_STREET2, professionStreet2)
                    updateJson.put(UserTable.PROFESSION_CITY, professionCity)
                    updateJson.put(UserTable.PROFESSION_PROVINCE, professionProvince)
                    updateJson.put(UserTable.PROFESSION_ZIP, professionZip)
                    updateJson.put(UserTable.PROFESSION_PHONE, professionPhone)

                    updateJson.put(UserTable.DOMICILE_SHARED, isDomicileShared)
                    updateJson.put(UserTable.PROFESSION_SHARED, isProfessionShared)

                    updateJson.put(UserTable.TOKEN, xtoken)

                    // The profile and token are written to the user table before the dashboard is
                    // started and this activity is finished.
                    updateToDB(updateJson, UserTable.TABLE_NAME, where, whereArgs)

                    startActivity<DashboardActivity>()
                    finish()
                } else {
                    // Reached when the server answers with status false; the message is the same
                    // as for a null response.
                    toast("Terjadi kesalahan, coba ulangi lagi!")
                }
            } else {
                toast("Terjadi kesalahan, coba ulangi lagi!")
            }

        }
    }

    /**
     * Gathers every one of the six permissions not yet granted and asks for them in one system
     * request. Only permissionsList drives the request.
     */
    private fun checkMultiplePermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val permissionsNeeded = ArrayList<String>()
            val permissionsList = ArrayList<String>()

            if (!addPermission(permissionsList, Manifest.permission.CAMERA)) permissionsNeeded.add("camera")

            if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
                permissionsNeeded.add("read")

            if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                permissionsNeeded.add("write")

            if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
                permissionsNeeded.add("fine")

            if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
                permissionsNeeded.add("coarse")

            if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
                permissionsNeeded.add("phone_state")

            // When all six are already granted, no request is made, so onRequestPermissionsResult
            // is not called.
            if (permissionsList.size > 0) {
                requestPermissions(permissionsList.toTypedArray(), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
            }
        }
    }

    /**
     * Adds permission to the list when it is not granted. It returns false only when the
     * permission is missing and no rationale is due. It returns true when the permission is
     * granted, when a rationale should be shown, or below API 23. For example, a denied CAMERA
     * that warrants a rationale is added to the list and returns true.
     */
    private fun addPermission(permissionsList: MutableList<String>, permission: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission)
                // Check for Rationale Option
                if (!shouldShowRequestPermissionRationale(permission)) return false
            }
        }
        return true
    }

    /**
     * Rebuilds a full grant map for the six permissions and reacts only if at least one is still
     * denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when(requestCode) {
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> {

                // Every entry defaults to granted because the request held only the permissions
                // missing at the time. Those already held are absent from the arrays and would
                // otherwise look denied.
                val perms = HashMap<String, Int>()

                // Initial values, overwritten by the returned results
                perms[Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.ACCESS_FINE_LOCATION] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.ACCESS_COARSE_LOCATION] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.READ_PHONE_STATE] = PackageManager.PERMISSION_GRANTED

                // permissions and grantResults are index-aligned. If the request was interrupted,
                // both arrays are empty, the loop runs zero times, every default stays granted,
                // and nothing is shown.
                for (i in 0..permissions.size -1) {
                    perms[permissions[i]] = grantResults[i]
                }

                // Check whether any permission was denied
                if (perms[Manifest.permission.CAMERA] != PackageManager.PERMISSION_GRANTED
                        || perms[Manifest.permission.READ_EXTERNAL_STORAGE] != PackageManager.PERMISSION_GRANTED
                        || perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] != PackageManager.PERMISSION_GRANTED
                        || perms[Manifest.permission.ACCESS_FINE_LOCATION] != PackageManager.PERMISSION_GRANTED
                        || perms[Manifest.permission.ACCESS_COARSE_LOCATION] != PackageManager.PERMISSION_GRANTED
                        || perms[Manifest.permission.READ_PHONE_STATE] != PackageManager.PERMISSION_GRANTED) {
                    // Check for Rationale Option
                    if (!ActivityCompat
                                    .shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.CAMERA)
                            && !ActivityCompat
                                    .shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            && !ActivityCompat
                                    .shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            && !ActivityCompat
                                    .shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat
                                    .shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            && !ActivityCompat
                                    .shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.READ_PHONE_STATE)
                    ) {


                        // Taken only when none of the six permissions warrants a rationale, so the
                        // user is told to grant them from the app settings instead of being asked
                        // again.
                        this@LoginActivity.toast("Anda harus menerima perizinan aplikasi!" +
                                "\nUntuk menyetujui izin mohon buka pengaturan aplikasi!")
                    } else {
                        // Show dialog of explanation

                        showCustomDialog("This application can't be used " +
                                "if it does't approve the permit!", DialogInterface.OnClickListener { _, which ->

                            when(which) {
                                // Both buttons restart checkMultiplePermissions; Cancel also shows
                                // a toast first. Each restart can lead back here, so the dialog
                                // repeats until the user grants, dismisses it, or no rationale is
                                // due.
                                DialogInterface.BUTTON_NEGATIVE -> {
                                    toast("Anda harus menerima perizinan aplikasi!")
                                    checkMultiplePermissions()
                                }

                                DialogInterface.BUTTON_POSITIVE -> checkMultiplePermissions()
                            }

                        })
                    }
                }
            }
        }
    }

    /**
     * One listener serves both buttons; its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE)
     * tells the caller's when block which button was pressed.
     */
    private fun showCustomDialog(message: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Accept", listener)
                .setNegativeButton("Cancel", listener)
                .create()
                .show()
    }
}
