/*
 * Builds a woro in two steps shown as two layouts and posts it as JSON to a remote event endpoint.
 * The first step gathers a title and content, an icon from a horizontal list, a place from the
 * place picker, and a date and time from dialogs. continueCreateWoro checks these, copies them
 * into fields and swaps to the second layout. The second step lists communities from the local
 * invitation table in a grid, and sendCreateWoro needs one picked before actionSendCreateWoro
 * posts everything with headers taken from the launching intent. Both adapters write the marked
 * row into the activity's icon or idCommunity field whenever that row is bound.
 */
package com.zalveza.kommas.activity.createworo

import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.android.extension.responseJson
import com.google.android.gms.location.places.ui.PlacePicker
import com.zalveza.kommas.R
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.CommunityInvitationTable
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.getAllIcon
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.formateDateToString
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.snapshot.CommunitySnapshot

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_create_woro.*
import org.jetbrains.anko.toast
import org.json.JSONObject

class CreateWoroActivity : AppCompatActivity() {

    private val TAG = CreateWoroActivity::class.java.simpleName

    private var progressDialog: ProgressDialog? = null
    /**
     * ximei and xtoken are sent as the X-IMEI and X-TOKEN headers, and fullname as the creator;
     * onCreate fills all three from the launching intent.
     */
    private var ximei: String = ""
    private var xtoken: String = ""
    private var fullname: String = ""

    /**
     * Holds the chosen icon's position as text. IconAdapter sets it when it binds the selected
     * row, and while it is empty continueCreateWoro refuses to go on.
     */
    private var icon: String = ""
    /**
     * Holds the picked community's id. CommunityAdapter sets it when it binds the marked row, and
     * while it is empty sendCreateWoro refuses to post.
     */
    private var idCommunity: String = ""
    /**
     * title, content and emergency are copied from the first layout only when continueCreateWoro
     * passes, so the values sent are those taken at the last successful continue.
     */
    private var title: String = ""
    private var content: String = ""
    /**
     * address, latitude and longitude are set together, only by a successful place pick. An empty
     * address is how continueCreateWoro detects that no location was chosen.
     */
    private var address: String = ""
    private var latitude: String = ""
    private var longitude: String = ""
    /**
     * Stays null until initDate runs during a successful continue, and is sent as dateStart.
     */
    private var dateStart: String? = null
    private var emergency: Boolean = false
    private var oldPosition: Int = -1

    /**
     * Request code that onActivityResult matches to pick out the place picker's result.
     */
    private val PLACE_PICKER_REQUEST = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_woro)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The dialog is created before initCommunity runs, because that method reads the dialog's
        // showing state.
        progressDialog = progressDialog(this, true, "Please wait ...")

        initIconCreateWoro()

        initCommunity()

        val intent = intent
        // All three extras must be present. getStringExtra gives null for a missing key, and
        // assigning null to these non-null String fields throws.
        fullname = intent.getStringExtra("fullname")
        ximei = intent.getStringExtra("ximei")
        xtoken = intent.getStringExtra("xtoken")

        Log.d(TAG, "fullname : $fullname")

        create_woro_button_cancel.setOnClickListener {
            finish()
        }

        // Goes back to the first step without clearing anything, so a later continue checks and
        // copies the fields again.
        create_woro_button_back.setOnClickListener {
            create_woro_layout_one.visibility = View.VISIBLE
            create_woro_layout_two.visibility = View.GONE
        }

        create_woro_button_continue.setOnClickListener {
            continueCreateWoro()
        }

        create_woro_button_send.setOnClickListener {
            sendCreateWoro()
        }

        // The chosen place comes back through onActivityResult under PLACE_PICKER_REQUEST.
        create_woro_location.setOnClickListener {
            val builder = PlacePicker.IntentBuilder()
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST)
        }

        create_woro_date.setOnClickListener {
            showDatePicker()
        }

        create_woro_time.setOnClickListener {
            showTimePicker()
        }
    }

    /**
     * Builds one map per icon holding its drawable id, its position and a selected flag of 0, then
     * shows the maps in a horizontal list. Nothing starts selected, so icon stays empty until the
     * user taps a row.
     */
    fun initIconCreateWoro() {
        val arrayIcon = getAllIcon()
        val arrayList = ArrayList<HashMap<String, Int>>()

        for (i in arrayIcon.indices) {
            val hm = HashMap<String, Int>()
            hm.put("icon", arrayIcon[i])
            hm.put("index", i)
            hm.put("selected", 0)
            arrayList.add(hm)
        }

        val iconAdapter = IconAdapter(arrayList)
        val horizontalLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        create_woro_icon.layoutManager = horizontalLayoutManager
        create_woro_icon.adapter = iconAdapter
    }

    fun initCommunity() {
        // The dialog is shown and dismissed around a database read that runs on the calling
        // thread.
        if (!(progressDialog?.isShowing as Boolean)) progressDialog?.show()

        val communityData = ArrayList<CommunitySnapshot>()

        val db = KommasDatabaseModule.readableDatabase
        // Reads the id, title, visible and picture columns for every row of the invitation table,
        // with no filter and no ordering.
        val cursor  = db?.query(CommunityInvitationTable.TABLE_NAME, arrayOf(CommunityInvitationTable.ID_COMMUNITY, CommunityInvitationTable.TITLE, CommunityInvitationTable.VISIBLE, CommunityInvitationTable.PICTURE), null, null, null, null, null, null)

        Log.d(TAG, "initCommunityInvitation cursor count : ${cursor?.count}")

        // moveToFirst is false for zero rows, so an empty table takes the else branch. A null
        // cursor takes it too.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val communitySnapshot = CommunitySnapshot()
                communitySnapshot.id = cursor.getString(cursor.getColumnIndexOrThrow(CommunityInvitationTable.ID_COMMUNITY))
                communitySnapshot.title = cursor.getString(cursor.getColumnIndexOrThrow(CommunityInvitationTable.TITLE))
                // visible is left at CommunitySnapshot's default here; CommunityAdapter uses it as
                // its selection mark.
                communitySnapshot.icon = cursor.getString(cursor.getColumnIndexOrThrow(CommunityInvitationTable.PICTURE))

                Log.d(TAG, "id : ${communitySnapshot.id}")
                Log.d(TAG, "title : ${communitySnapshot.title}")
                Log.d(TAG, "visible : ${communitySnapshot.visible}")
                Log.d(TAG, "picture : ${communitySnapshot.icon}")
                Log.d(TAG, "------------------------")

                communityData.add(communitySnapshot)
            } while (cursor.moveToNext())

            cursor.close()

            create_woro_community.visibility = View.VISIBLE
            create_woro_community_empty.visibility = View.GONE

            val communityAdapter = CommunityAdapter(communityData)
            val gridLayoutManager = GridLayoutManager(this, 3)
            create_woro_community.layoutManager = gridLayoutManager
            create_woro_community.adapter = communityAdapter
        } else {
            // With no communities, no row can be picked, idCommunity stays empty and
            // sendCreateWoro always stops with its message.
            cursor?.close()
            toast("Data tidak ditemukan!")
            create_woro_community.visibility = View.GONE
            create_woro_community_empty.visibility = View.VISIBLE
        }

        if (progressDialog?.isShowing as Boolean) progressDialog?.dismiss()
    }

    /**
     * Opens a date dialog set to today and writes the pick to create_woro_date as year-MM-dd with
     * zero padding. For example, month index 2 and day 7 give year-03-07, the form that initDate
     * reads back.
     */
    fun showDatePicker() {
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                // the picker's month is zero-based
                val thisMonth = monthOfYear + 1
                val daySelected = if (dayOfMonth < 10) "0" + dayOfMonth else "" + dayOfMonth
                val monthSelected =
                    if (thisMonth < 10) "0" + thisMonth else "" + thisMonth
                val dateSelected = "$year-$monthSelected-$daySelected"

                create_woro_date.text = dateSelected
            }, mYear, mMonth, mDay)
        datePickerDialog.show()
    }

    /**
     * Opens a 24-hour time dialog set to the current time and writes HH:mm with zero padding. For
     * example, 9 and 5 give 09:05, which matches initDate's parse pattern.
     */
    fun showTimePicker() {
        val c = Calendar.getInstance()
        val mHour = c.get(Calendar.HOUR_OF_DAY)
        val mMinute = c.get(Calendar.MINUTE)

        val timePickerDialog = TimePickerDialog(this,
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                val hourSelected = if (hourOfDay < 10) "0" + hourOfDay else "" + hourOfDay
                val minuteSelected =
                    if (minute < 10) "0" + minute else "" + minute

                create_woro_time.text = "$hourSelected:$minuteSelected"
            }, mHour, mMinute, true)
        timePickerDialog.show()
    }

    /**
     * Every check runs, and each failing one overwrites the message and the focus target, so the
     * last failing check wins and the title is reported first. For example, an empty time and an
     * empty title give "Judul wajib diisi" with focus on the title. An empty time with no icon
     * gives the icon message and no focus, because the icon and location checks reset focusView to
     * null.
     */
    fun continueCreateWoro() {
        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        if (TextUtils.isEmpty(create_woro_time.text)) {
            errorMessage = "Waktu wajib diisi"
            focusView = create_woro_time
            cancel = true
        }

        if (TextUtils.isEmpty(create_woro_date.text)) {
            errorMessage = "Tanggal wajib diisi"
            focusView = create_woro_date
            cancel = true
        }

        if (icon == "") {
            errorMessage = "Ikon wajib dipilih"
            focusView = null
            cancel = true
        }

        if (address == "") {
            errorMessage = "Lokasi wajib dipilih"
            focusView = null
            cancel = true
        }

        if (TextUtils.isEmpty(create_woro_content.text)) {
            errorMessage = "Isi wajib diisi"
            focusView = create_woro_content
            cancel = true
        }

        if (TextUtils.isEmpty(create_woro_title.text)) {
            errorMessage = "Judul wajib diisi"
            focusView = create_woro_title
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
            toast(errorMessage)
        } else {
            // initDate runs only here, so dateStart matches the date and time labels as they were
            // at the last successful continue.
            initDate()
            title = create_woro_title.text.toString()
            content = create_woro_content.text.toString()

            emergency = create_woro_emergency.isChecked

            create_woro_layout_one.visibility = View.GONE
            create_woro_layout_two.visibility = View.VISIBLE
        }
    }

    fun initDate() {
        // Joins the two labels into the form "yyyy-MM-ddTHH:mm:00.000+07:00": the picked local
        // date and time with the device zone's offset at that moment ("Z" in UTC).
        dateStart = formateDateToString("yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "${create_woro_date.text}T${create_woro_time.text}")
        Log.d(TAG, "currentDateStart : $dateStart")
    }

    /**
     * Checks only the community choice; every other value was already checked and captured by
     * continueCreateWoro.
     */
    fun sendCreateWoro() {
        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        if (idCommunity == "") {
            errorMessage = "Komunitas wajib diisi"
            focusView = null
            cancel = true
        }

        if (cancel) {
            toast(errorMessage)
        } else {
            actionSendCreateWoro()
        }
    }

    /**
     * Sends the captured fields as a single JSON object, with the community nested as
     * communityTarget holding only its id. The progress dialog stays up until the response
     * callback runs.
     */
    fun actionSendCreateWoro() {
        if (!(progressDialog?.isShowing as Boolean)) progressDialog?.show()

        val dataJson = JSONObject()
        val communityJson = JSONObject()

        communityJson.put("id", idCommunity)

        dataJson.put("title", title)
        dataJson.put("descriptions", content)
        dataJson.put("emergency", emergency)
        dataJson.put("banner", "")
        dataJson.put("icons", icon)
        dataJson.put("creator", fullname)
        dataJson.put("address", address)
        // If dateStart is null, JSONObject.put removes the key instead of storing a null value.
        dataJson.put("dateStart", dateStart)
        dataJson.put("latitude", latitude)
        dataJson.put("longitude", longitude)
        dataJson.put("communityTarget", communityJson)

        val jsonCreateWoro = dataJson.toString()
        Log.d(TAG, "jsonCreateWoro : $jsonCreateWoro")

        val url = "https://woro.example/api/event/"
        val params = HashMap<String, String>()
        // The headers are the JSON content type plus the device and token values taken from the
        // launching intent.
        params["Content-Type"] = "application/json"
        params["X-IMEI"] = ximei
        params["X-TOKEN"] = xtoken

        url.httpPost()
            .header(params)
            .body(jsonCreateWoro)
            .responseJson { _, response, result ->
                val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)

                // The dialog is dismissed before branching, so it closes on every outcome.
                if (progressDialog?.isShowing as Boolean) progressDialog?.dismiss()

                if (dataResponse != null) {
                    if (dataResponse.booleanFor("status")) {
                        toast("Woro berhasil dibuat!")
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
     * Keeps a single selection through the selected flag in each map. A tap calls setSelection,
     * which changes the flags and rebinds every row, and binding a flagged row is what copies its
     * position into icon.
     */
    inner class IconAdapter(private val horizontalList: ArrayList<HashMap<String, Int>>) : RecyclerView.Adapter<IconAdapter.MyViewHolder>() {

        var sharedPreferences: SharedPreferences? = null
        var editor: SharedPreferences.Editor? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_grid_view_create_woro_icon, parent, false)

            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The "icon" entry is a drawable resource id, so it is cast and set as the image.
            holder.labelIcon.setImageResource(horizontalList[position]["icon"] as Int)

            holder.labelIcon.setOnClickListener {
                setSelection(position)
            }

            // Both branches set the background because holders are reused for other positions.
            if (horizontalList[position]["selected"] == 1) {
                holder.layoutIconCommunity.setBackgroundResource(R.color.soft_grey)
                icon = "${horizontalList[position]["index"]}"
            } else {
                holder.layoutIconCommunity.setBackgroundResource(android.R.color.transparent)
            }
        }

        override fun getItemCount(): Int {
            return horizontalList.size
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var labelIcon: ImageView = view.findViewById(R.id.component_grid_view_create_woro_icon_image_view) as ImageView
            var layoutIconCommunity: LinearLayout = view.findViewById(R.id.icon_community_layout) as LinearLayout

            init {
                // Each new holder reopens the same "icon" preferences file into the adapter's
                // shared fields, so every holder's values point at that one file.
                sharedPreferences = getSharedPreferences("icon", Context.MODE_PRIVATE)
                editor = sharedPreferences?.edit()
            }
        }

        // the previously selected position is kept in shared preferences
        fun setSelection(position: Int) {
            // With a single row, nothing is stored or cleared. Otherwise the flag at the stored
            // position (0 if none is stored) is reset first; that file outlives this screen, so
            // the stored value may come from an earlier visit. For example, picking 2 and then 4
            // clears row 2, stores 4 and flags row 4.
            if (horizontalList.size > 1) {
                val oldPosition = sharedPreferences?.getInt("position", 0)
                horizontalList[oldPosition as Int]["selected"] = 0
                editor?.putInt("position", position)
                editor?.commit()
            }
            horizontalList[position]["selected"] = 1
            // Rebinding every row redraws the backgrounds and takes icon from the flagged row.
            notifyDataSetChanged()
        }
    }

    /**
     * Uses the same selection scheme as IconAdapter, but the mark is each snapshot's visible flag,
     * and binding a marked row copies its id into idCommunity.
     */
    inner class CommunityAdapter(private val horizontalList: ArrayList<CommunitySnapshot>) : RecyclerView.Adapter<CommunityAdapter.MyViewHolder>() {

        var sharedPreferences: SharedPreferences? = null
        var editor: SharedPreferences.Editor? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_grid_view_community_invitation, parent, false)

            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
            holder.textCommunity.text = "${horizontalList[position].title}"

            // Loads the picture value at 70 by 70, center-cropped and passed through
            // CircleClassTransformHelper.
            Glide.with(applicationContext)
                .load(horizontalList[position].icon)
                .centerCrop()
                .transform(CircleClassTransformHelper(applicationContext))
                .override(70, 70)
                .into(holder.iconCommunity)

            // The whole row layout takes the tap, not only the image.
            holder.layoutCommunity.setOnClickListener {
                setSelection(position)
            }

            if (horizontalList[position].visible) {
                holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                idCommunity = "${horizontalList[position].id}"
            } else {
                holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
            }
        }

        override fun getItemCount(): Int {
            return horizontalList.size
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var iconCommunity: ImageView = view.findViewById(R.id.component_grid_view_image) as ImageView
            var textCommunity: TextView = view.findViewById(R.id.component_grid_view_text) as TextView
            var layoutCommunity: LinearLayout = view.findViewById(R.id.component_grid_view_community_selected_layout) as LinearLayout
            var backgroundImage: RelativeLayout = view.findViewById(R.id.component_grid_view_community_layout) as RelativeLayout

            init {
                // As in IconAdapter, each new holder reopens the "community" preferences file for
                // the adapter.
                sharedPreferences = getSharedPreferences("community", Context.MODE_PRIVATE)
                editor = sharedPreferences?.edit()
            }
        }

        fun setSelection(position: Int) {
            // With one row nothing is stored and that row is just marked. With more, the row at
            // the stored position (0 if none yet) is cleared before the new position is recorded
            // in the "community" file, which outlives this screen; a position past this visit's
            // rows clears nothing.
            if (horizontalList.size > 1) {
                val oldPosition = sharedPreferences?.getInt("position", 0)
                horizontalList.getOrNull(oldPosition as Int)?.visible = false
                editor?.putInt("position", position)
                editor?.commit()
            }
            horizontalList[position].visible = true
            // Rebinding every row is what moves idCommunity to the newly marked row.
            notifyDataSetChanged()
        }
    }

    /**
     * Handles only the place picker's code. Any result other than RESULT_OK, including backing out
     * of the picker, shows the error toast and keeps the earlier location fields.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                val place = PlacePicker.getPlace(this, data)

                // Coordinates are kept as decimal text, so they go into the JSON as strings.
                latitude = "${place.latLng.latitude}"
                longitude = "${place.latLng.longitude}"
                address = place.address.toString()
                create_woro_location.text = place.address
            } else {
                toast("Terjadi kesalahan, coba ulangi lagi!")
            }
        }
    }

    /**
     * The action bar's up arrow closes the screen the same way cancel does; other items fall
     * through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Back from either step closes the whole screen instead of moving from the second layout back
     * to the first.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
