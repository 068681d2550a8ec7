/*
 * Shows a splash screen whose progress bar fills over a few seconds. It then re-downloads location
 * and profession lists from the server into local tables, and decides whether to open the
 * dashboard or the login screen. Control runs as a strict chain: the background progress loop
 * calls initLocationData, whose network callback leads to initProfessionData, whose callback leads
 * to initUserData, which calls checkAuth. The xtoken and ximei fields carry the stored credentials
 * from initUserData into checkAuth. In either download, a null or false-status response shows a
 * toast and finishes the activity, so the chain stops there.
 */
package com.zalveza.kommas

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpGet
import com.zalveza.kommas.activity.dashboard.DashboardActivity
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.LocationTable
import com.zalveza.kommas.database.table.ProfessionTable
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.clearDB
import com.zalveza.kommas.extension.getColumns
import com.zalveza.kommas.extension.insertToDB
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.jsonArrayFor
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.toList
import com.zalveza.kommas.extension.toListString
import com.zalveza.kommas.helper.FontsOverrideHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Rises by 2 from 0 and so only takes even values. The exact check for 100 is met once, after
     * the 50th increment, and the next pass pushes it to 102 and ends the loop.
     */
    private var progressStatus = 0
    private val TAG = MainActivity::class.java.simpleName
    /**
     * "-" is the placeholder for no stored value, and checkAuth compares both credential fields
     * against it.
     */
    private var xtoken = "-"
    private var ximei = "-"
    private val handler = Handler()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.welcome_textview_komunitas_masyarakat).typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        findViewById<TextView>(R.id.welcome_textview_footer).typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        // Runs on a background thread. With 50 steps of 100 ms, the bar fills in about five
        // seconds, and the whole data chain then starts from this same thread.
        doAsync {
            while (progressStatus <= 100) {
                findViewById<ProgressBar>(R.id.welcome_progress_bar).progress = progressStatus
                progressStatus += 2
                // Just to display the progress slowly
                Thread.sleep(100)
                Log.d(TAG, "progressStatus : " + progressStatus)
                // Trace: 98 + 2 = 100 triggers the call once. The following pass sets the bar to
                // 100, makes the counter 102, and the loop exits without a second call.
                if (progressStatus == 100) {
                    Log.d(TAG, "progressStatus dalam : " + progressStatus)
                    initLocationData()
                }
            }
        }

    }

    /**
     * Both branches end up downloading from the server; a non-empty table only adds a clear step
     * first. The cursor is closed as soon as the request has been started, not after its callback
     * runs.
     */
    fun initLocationData() {
        val dbw = KommasDatabaseModule.writableDatabase
        val cursor = dbw?.query(LocationTable.TABLE_NAME, LocationTable.TABLE_NAME.getColumns(), null, null, null, null, null, null)
        // moveToFirst is false for an empty table, which sends it to a plain insert.
        if (cursor != null && cursor.moveToFirst()) {
            Log.d(TAG, "initLocationData cursor not null")
            updateLocationData()
        } else {
            Log.d(TAG, "initLocationData cursor null")
            insertLocationData()
        }
        cursor?.close()
    }

    fun updateLocationData() {
        // Clearing first keeps a refresh from adding a second copy of every row.
        clearDB(LocationTable.TABLE_NAME)
        insertLocationData()
    }

    /**
     * Expects a JSON object with a boolean "status" and a "data" array of provinces, each with
     * "id", "province" and a "city" array. Professions are loaded only after every location row
     * has been inserted.
     */
    fun insertLocationData() {
        "https://app-server.example/api/auth/registration/location".httpGet().responseJson { _, response, result ->
            var dataResponse: JSONObject? = null
            if (applicationContext != null) {
                // If applicationContext is null or the check returns null, dataResponse stays null
                // and the else branch treats it as a lost connection.
                dataResponse = checkResultForJsonObject(applicationContext, null, response, result)
            }
            if (dataResponse != null) {
                if (dataResponse.booleanFor("status")) {
                    val data = dataResponse.jsonArrayFor("data")

                    val insertData = data.toList()
                    insertData.forEach {
                        // Created once per province and reused for each of its cities.
                        val arg = JSONObject()
                        arg.put(LocationTable.ID_PROV, it.stringFor("id"))
                        arg.put(LocationTable.PROVINCE, it.stringFor("province"))

                        // One row per city, sharing the province columns
                        val listCity = it.getJSONArray("city").toListString()
                        listCity.forEach {
                            Log.d(TAG, "city : " + it)
                            // Overwriting the same key means each insert carries the current city
                            // only. A province with three cities gives three rows, and one with an
                            // empty city array gives none.
                            arg.put(LocationTable.CITY, it)
                            insertToDB(arg, LocationTable.TABLE_NAME)
                        }
                    }
                    // Reached only on a true status, so the profession step never runs after a
                    // failed location download.
                    initProfessionData()
                } else {
                    toast("Koneksi internet tidak tersedia!")
                    // Finishing here ends the splash flow without opening any other screen.
                    finish()
                }
            } else {
                toast("Koneksi internet tidak tersedia!")
                finish()
            }
        }
    }

    fun initProfessionData() {
        val dbw = KommasDatabaseModule.writableDatabase
        val cursor = dbw?.query(ProfessionTable.TABLE_NAME, ProfessionTable.TABLE_NAME.getColumns(), null, null, null, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            Log.d(TAG, "initProfessionData cursor not null")
            updateProfessionData()
        } else {
            Log.d(TAG, "initProfessionData cursor null")
            insertProfessionData()
        }
        cursor?.close()
    }

    fun updateProfessionData() {
        clearDB(ProfessionTable.TABLE_NAME)
        insertProfessionData()
    }

    /**
     * Same pattern as insertLocationData, with a "title" field and an "institution" array per
     * profession. On success it moves on to the user row.
     */
    fun insertProfessionData() {
        "https://app-server.example/api/auth/registration/profession".httpGet().responseJson { _, response, result ->
            var dataResponse: JSONObject? = null
            if (applicationContext != null) {
                dataResponse = checkResultForJsonObject(applicationContext, null, response, result)
            }
            if (dataResponse != null) {
                if (dataResponse.booleanFor("status")) {
                    val data = dataResponse.jsonArrayFor("data")

                    val insertData = data.toList()
                    insertData.forEach {
                        val arg = JSONObject()
                        arg.put(ProfessionTable.ID_PROF, it.stringFor("id"))
                        arg.put(ProfessionTable.PROFESSION, it.stringFor("title"))

                        // One row per institution, sharing the profession columns
                        val listOption = it.getJSONArray("institution").toListString()
                        // A profession with an empty institution array inserts no row.
                        listOption.forEach {
                            Log.d(TAG, "option : " + it)
                            arg.put(ProfessionTable.OPTION, it)
                            insertToDB(arg, ProfessionTable.TABLE_NAME)
                        }
                    }
                    initUserData()
                } else {
                    toast("Koneksi internet tidak tersedia!")
                    finish()
                }
            } else {
                toast("Koneksi internet tidak tersedia!")
                finish()
            }
        }
    }

    /**
     * Reads only the user row whose ID is "1". If it exists, its token and IMEI are copied into
     * the fields checkAuth reads.
     */
    fun initUserData() {
        val dbw = KommasDatabaseModule.writableDatabase
        val cursor = dbw?.query(UserTable.TABLE_NAME, UserTable.TABLE_NAME.getColumns(), UserTable.ID + "=?", arrayOf("1"), null, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            xtoken = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TOKEN))
            ximei = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.IMEI))
        } else {
            // When no such row exists, a placeholder row is stored with "-" in every text column
            // and 0 in both shared flags. xtoken and ximei then stay "-", so checkAuth goes
            // straight to login.
            val args = JSONObject()
            args.put(UserTable.ID_INVITATION, "-")
            args.put(UserTable.ID_USER, "-")
            args.put(UserTable.GENDER, "-")
            args.put(UserTable.DATA_STATUS, "-")
            args.put(UserTable.FULL_NAME, "-")
            args.put(UserTable.PHONE, "-")
            args.put(UserTable.AVATAR, "-")
            args.put(UserTable.IMEI, "-")
            args.put(UserTable.PROFESSION, "-")
            args.put(UserTable.OPTION, "-")
            args.put(UserTable.POSITION, "-")
            args.put(UserTable.EMAIL, "-")
            args.put(UserTable.LOGIN_STATUS, "-")
            args.put(UserTable.TYPE, "-")
            args.put(UserTable.DOMICILE_STREET1, "-")
            args.put(UserTable.DOMICILE_STREET2, "-")
            args.put(UserTable.DOMICILE_CITY, "-")
            args.put(UserTable.DOMICILE_PROVINCE, "-")
            args.put(UserTable.DOMICILE_ZIP, "-")
            args.put(UserTable.DOMICILE_PHONE, "-")
            args.put(UserTable.PROFESSION_STREET1, "-")
            args.put(UserTable.PROFESSION_STREET2, "-")
            args.put(UserTable.PROFESSION_CITY, "-")
            args.put(UserTable.PROFESSION_PROVINCE, "-")
            args.put(UserTable.PROFESSION_ZIP, "-")
            args.put(UserTable.PROFESSION_PHONE, "-")
            args.put(UserTable.DOMICILE_SHARED, 0)
            args.put(UserTable.PROFESSION_SHARED, 0)
            args.put(UserTable.TOKEN, "-")
            insertToDB(args, UserTable.TABLE_NAME)
        }
        cursor?.close()
        // Called in both branches and after the cursor is closed.
        checkAuth()
    }

    fun checkAuth() {
        Log.d(TAG, "checkAuth xtoken set : " + (xtoken != "-"))
        Log.d(TAG, "checkAuth ximei : " + ximei)
        // Both values must be real for a server check. If either is still "-", no request is made
        // and the login screen opens.
        if (xtoken != "-" && ximei != "-"){
            "https://app-server.example/api/auth/check".httpGet().header(mutableMapOf(
                "Content-Type" to "application/json",
                "X-TOKEN" to xtoken,
                "X-IMEI" to ximei
            )).responseJson { _, response, result ->
                var dataResponse: JSONObject? = null
                if (applicationContext != null) {
                    dataResponse = checkResultForJsonObject(applicationContext, null, response, result)
                }
                if (dataResponse != null) {
                    Log.d(TAG, "checkAuth dataResponse not null")
                    // Only a true status opens the dashboard; a false status opens login.
                    if (dataResponse.booleanFor("status")) {
                        startActivity<DashboardActivity>()
                        finish()
                    } else {
                        startActivity<LoginActivity>()
                        finish()
                    }
                } else {
                    // Unlike the download steps, a null response here opens login instead of
                    // showing a toast and finishing alone.
                    Log.d(TAG, "checkAuth dataResponse null")
                    startActivity<LoginActivity>()
                    finish()
                }
            }
        } else {
            startActivity<LoginActivity>()
            finish()
        }
    }
}
