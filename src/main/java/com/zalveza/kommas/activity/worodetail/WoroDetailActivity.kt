/*
 * Shows one event, whose id comes from the "idworo" intent extra, and lets the signed-in user vote
 * on it, join it, open its location in a map app or edit it. Each load first reads the stored user
 * row for its id, token and IMEI, then fetches the event over HTTP and fills the views. The load
 * also keeps the creator, coordinates, address and current vote and participation flags in fields.
 * The vote and participate buttons post the opposite of the kept flag and reload the whole event
 * when the server reports success, so the icons and counts always come from the server.
 */
package com.zalveza.kommas.activity.worodetail

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.createworo.EditWoroActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.getWoroIcon
import com.zalveza.kommas.extension.getMonth
import com.zalveza.kommas.extension.integerFor
import com.zalveza.kommas.extension.jsonObjectFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.splitDate
import com.zalveza.kommas.extension.stringFor
import kotlinx.android.synthetic.main.activity_woro_detail.*
import org.jetbrains.anko.toast
import org.json.JSONObject

class WoroDetailActivity : AppCompatActivity() {

    private val TAG: String = WoroDetailActivity::class.java.simpleName
    private var progressDialog: ProgressDialog? = null
    private var idUser: String? = null
    /**
     * Creator's name as sent by the server; actionEdit compares it with currentUser to decide
     * whether the edit button appears.
     */
    private var creator: String? = null
    private var currentUser: String? = null
    private var xtoken: String? = null
    private var ximei: String? = null
    private var latitude: String = ""
    private var longitude: String = ""
    /**
     * Mirrors the server's "voted" flag after each load; the vote button sends the opposite value.
     */
    internal var vote: Boolean = false
    /**
     * Mirrors the server's "participated" flag after each load; the participate button sends the
     * opposite value.
     */
    internal var participate: Boolean = false
    /**
     * Label for the map pin; replaced by the event's address once a load succeeds.
     */
    private var currentLocation: String? = "Current Location"

    internal var idWoro: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_woro_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        progressDialog = progressDialog(this, true, "Please wait ...")

        idWoro = intent.getStringExtra("idworo")
        Log.d(TAG, "idworo : " + idWoro)
        // Loaded here and again after every successful vote or participation change.
        initWoroDetail(idWoro)

        // Toggles the vote: when vote is true, the request sends vote=false, and the other way
        // round.
        woro_detail_up.setOnClickListener {
            runOnUiThread {
                if (vote) {
                    changeStatus(true, false, idWoro) { status ->
                        Log.d("vote.setOnClickListener true", "status : " + status)
                        if (status) {
                            initWoroDetail(idWoro)
                        }
                    }
                } else {
                    changeStatus(true, true, idWoro) { status ->
                        Log.d("vote.setOnClickListener false", "status : " + status)
                        if (status) {
                            initWoroDetail(idWoro)
                        }
                    }
                }
            }
        }

        // Toggles participation the same way, with the participant endpoint and the participate
        // flag.
        woro_detail_go.setOnClickListener {
            runOnUiThread {
                if (participate) {
                    changeStatus(false, false, idWoro) { status ->
                        Log.d("participate.setOnClickListener true", "status : " + status)
                        if (status) {
                            initWoroDetail(idWoro)
                        }
                    }
                } else {
                    changeStatus(false, true, idWoro) { status ->
                        Log.d("participate.setOnClickListener false", "status : " + status)
                        if (status) {
                            initWoroDetail(idWoro)
                        }
                    }
                }
            }
        }

        woro_detail_location.setOnClickListener {
            // For example, latitude -6.2, longitude 106.8 and address "Pasar" build
            // "geo:-6.2,106.8?q=-6.2,106.8(Pasar)". The parenthesised text labels the pin and is
            // URI-encoded, so "Jl. Merdeka 1" goes as "Jl.%20Merdeka%201". Before the first
            // successful load, both coordinates are empty and the label is "Current Location".
            val intent = Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + Uri.encode(currentLocation) + ")"))
            // Targets one specific map activity by package and class instead of letting the system
            // offer a chooser.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            startActivity(intent)
        }
    }

    /**
     * Runs asynchronously; views and fields change only inside the response callback, on success.
     */
    fun initWoroDetail(idworo: String?) {

        // Shows the dialog only if it is not already up, so an overlapping call does not show it
        // twice.
        if (!(progressDialog?.isShowing as Boolean)) progressDialog?.show()

        // Re-reads credentials before every request, so the headers use whatever token is
        // currently stored.
        initUserData()

        val url = "https://api.events.example/api/event/" + idworo

        url.httpGet().header(mutableMapOf(
                "Content-Type" to "application/json",
                "X-TOKEN" to "$xtoken",
                "X-IMEI" to "$ximei"
        )).responseJson { _, response, result ->

            if (progressDialog?.isShowing as Boolean) progressDialog?.dismiss()

            // A null result or a false "status" leads to the same toast, and all fields keep their
            // earlier values.
            val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)
            Log.d(TAG, "dataResponse : " + dataResponse)
            if (dataResponse != null) {
                if (dataResponse.booleanFor("status")) {

                    val data = dataResponse.jsonObjectFor("data")

                    val dateTime = data.stringFor("dateStart")
                    woro_detail_month.text = getMonth(dateTime)
                    // The day shown is the third element of the split date string.
                    woro_detail_date.text = splitDate(dateTime)[2]

                    woro_detail_icon.setBackgroundResource(android.R.color.transparent)
                    woro_detail_icon.setImageResource(getWoroIcon(data.stringFor("icons")))
                    woro_detail_title.text = data.stringFor("title")
                    woro_detail_body.text = data.stringFor("descriptions")

                    creator = data.stringFor("creator")
                    woro_detail_creator.text = "oleh " + creator

                    woro_detail_creator_address.text = data.stringFor("address")
                    currentLocation = data.stringFor("address")

                    // The counts and the voted/participated flags are read from the top level of
                    // the response, not from "data".
                    woro_detail_vote.text = dataResponse.integerFor("countVote").toString()
                    woro_detail_participate.text = dataResponse.integerFor("countParticipant").toString()

                    // The coordinates are stored as strings and used as they are in the geo URI
                    // when the location row is tapped.
                    latitude = data.stringFor("latitude")
                    longitude = data.stringFor("longitude")

                    val communityTarget = data.jsonObjectFor("communityTarget")
                    // The community title comes from a nested object inside "data".
                    woro_detail_community.text = "dikomunitas " + communityTarget.stringFor("title")

                    vote = dataResponse.booleanFor("voted")
                    val imgVote = findViewById<ImageView>(R.id.woro_detail_up)
                    if (vote) {
                        imgVote.setImageResource(R.drawable.ic_vote_on)
                    } else {
                        imgVote.setImageResource(R.drawable.ic_vote_off)
                    }

                    participate = dataResponse.booleanFor("participated")
                    val imgParticipate = findViewById<ImageView>(R.id.woro_detail_go)
                    if (participate) {
                        imgParticipate.setImageResource(R.drawable.ic_participate_on)
                    } else {
                        imgParticipate.setImageResource(R.drawable.ic_participate_off)
                    }

                    //CEK JIKA USER YANG LAGI LOGIN ADALAH PEMBUAT WORO //
                    actionEdit()

                } else {
                    toast("Data tidak ditemukan!")
                }
            } else {
                toast("Data tidak ditemukan!")
            }
        }
    }

    /**
     * Reads the user row whose ID column is "1". If there is no such row, the fields keep their
     * previous values, which are null before the first read.
     */
    fun initUserData() {

        val db = KommasDatabaseModule.readableDatabase
        val cursor = db?.query(
                UserTable.TABLE_NAME,
                arrayOf(UserTable.ID_USER, UserTable.FULL_NAME, UserTable.TOKEN, UserTable.IMEI),
                UserTable.ID + "=?",
                arrayOf("1"), null, null, null, null)

        if (cursor != null && cursor.moveToFirst()){

            idUser = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.ID_USER))
            currentUser = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.FULL_NAME))
            xtoken = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TOKEN))
            ximei = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.IMEI))

            Log.d(TAG, "idUser  :" + idUser)
        }
        // Closes the cursor whether or not a row was found.
        cursor?.close()
    }

    /**
     * The test compares names, not ids, so any user whose full name equals the creator string sees
     * the edit button. The button only becomes visible here and is never hidden again. Each load
     * sets a new click listener in place of the old one.
     */
    fun actionEdit() {
        if (creator != null && currentUser != null) {
            if (creator == currentUser) {
                woro_detail_edit.visibility = View.VISIBLE
                woro_detail_edit.setOnClickListener {
                    // The extras are read when the button is clicked, so they carry the values
                    // from the latest load and user read.
                    val intent = Intent(this, EditWoroActivity::class.java)
                    intent.putExtra("idworo", idWoro)
                    intent.putExtra("xtoken", xtoken)
                    intent.putExtra("ximei", ximei)
                    intent.putExtra("fullname", creator)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * vote chooses both the JSON key and the endpoint, and status is the new value to set. For
     * example, vote=true, status=false, event "12" and user "7" post
     * {"event":"12","user":"7","vote":false} to the vote endpoint.
     */
    fun changeStatus(vote: Boolean, status: Boolean, idEvent: String?, operation: (Boolean) -> Unit) {
        if (!(progressDialog?.isShowing as Boolean)) progressDialog?.show()
        val dataJson = JSONObject()
        dataJson.put("event", idEvent)
        // JSONObject.put with a null value removes the key, so the "user" field is left out while
        // idUser is null.
        dataJson.put("user", idUser)

        if (vote) {
            dataJson.put("vote", status)
        } else {
            dataJson.put("participant", status)
        }

        val jsonChangeStatus = dataJson.toString()
        Log.d(TAG, "jsonChangeStatus : " + jsonChangeStatus)

        val url: String = if (vote) {
            "https://api.events.example/api/event/response/vote"
        } else {
            "https://api.events.example/api/event/response/participant"
        }

        url.httpPost().header(mutableMapOf(
                "Content-Type" to "application/json",
                "X-TOKEN" to "$xtoken",
                "X-IMEI" to "$ximei"
        )).body(jsonChangeStatus).responseJson { _, response, result ->

            // Closed whatever the outcome; a successful change reloads the event with its own dialog.
            if (progressDialog?.isShowing as Boolean) progressDialog?.dismiss()

            val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)
            if (dataResponse != null) {
                val statusResponse = dataResponse.booleanFor("status")
                Log.d("changeStatus", "statusResponse : " + statusResponse)
                // The callback gets the server's "status" flag, and gets false when the response
                // cannot be read, so the caller reloads only after a confirmed change.
                operation(statusResponse)
            } else {
                operation(false)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes this screen instead of navigating to a parent activity.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
