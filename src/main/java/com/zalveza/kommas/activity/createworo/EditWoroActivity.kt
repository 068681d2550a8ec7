/*
 * Loads one existing event from the REST API by its id, lets the user edit it in a two-step form,
 * and sends the changes back with a PUT to the same URL. onCreate reads the identity and event-id
 * extras and calls getWoroData. On a true status, that call copies the event into the activity's
 * properties and calls actionEdit, which builds the icon strip, the community grid from the local
 * database, and the text fields. continueCreateWoro checks step one, copies the edited values back
 * and builds dateStart; sendCreateWoro then checks the community, and actionSendCreateWoro turns
 * the properties into JSON. Both inner adapters write their bound selection into icon or
 * idCommunity, so the request sends whatever the lists last bound as selected.
 */
package com.zalveza.kommas.activity.createworo

import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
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
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.fuel.android.extension.responseJson
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.zalveza.kommas.R
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.CommunityInvitationTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.formateDateToString
import com.zalveza.kommas.extension.getAllIcon
import com.zalveza.kommas.extension.jsonObjectFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.splitDate
import com.zalveza.kommas.extension.splitTime
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.snapshot.CommunitySnapshot

import kotlinx.android.synthetic.main.activity_create_woro.*
import org.jetbrains.anko.toast
import org.json.JSONObject

class EditWoroActivity : AppCompatActivity() {

    private val TAG = EditWoroActivity::class.java.simpleName

    /**
     * One dialog serves the fetch, the community load and the send. Each caller shows it only when
     * it is not already showing and dismisses it only when it is, so overlapping steps never stack
     * two dialogs.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * ximei and xtoken go out as the X-IMEI and X-TOKEN headers on both the GET and the PUT;
     * fullname is sent as "creator" and idworo ends both URLs.
     */
    private var ximei   : String = ""
    private var xtoken  : String = ""
    private var idworo  : String = ""
    private var fullname: String = ""

    /**
     * Holds the chosen icon's index as text, e.g. "3". It is written when the event loads and
     * while IconAdapter binds a selected row, and continueCreateWoro will not advance while it is
     * empty.
     */
    private var icon : String = ""
    /**
     * Index into the getAllIcon() list, parsed from the event's "icons" field. initIconCreateWoro
     * marks row i only when i equals this value, so any value that matches no index leaves every
     * row unselected.
     */
    private var iconSelected = 99
    /**
     * First set from the loaded event's communityTarget.id, then overwritten by CommunityAdapter
     * each time it binds a row marked visible; sendCreateWoro refuses to send while it is empty.
     */
    private var idCommunity = ""

    private var title        : String = ""
    private var content      : String = ""
    private var address      : String = ""
    private var latitude     : String = ""
    private var longitude    : String = ""
    private var emergency    : Boolean = false

    /**
     * Holds the server's date string after loading. showDatePicker reads the part before "T", and
     * initDate replaces the whole value with the combined date-time string that is sent.
     */
    private var dateStart    : String = ""
    /**
     * Used only to seed the time picker and the time label; the time that is sent comes from the
     * label text through initDate, not from this field.
     */
    private var timeStart    : String = ""

    private var oldPosition = -1

    /**
     * Request code that onActivityResult matches, so only the place picker's result updates the
     * location.
     */
    private val PLACE_PICKER_REQUEST = 111

    //------------------------------------------DEFAULT LIFECYCLE----------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_woro)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        progressDialog = progressDialog(this@EditWoroActivity, true, "Please wait ...")

        val intent = intent
        // The four extras are read into non-null String properties, so the starting Intent must
        // carry every one of them or this assignment throws.
        fullname = intent.getStringExtra("fullname")
        idworo   = intent.getStringExtra("idworo")
        ximei    = intent.getStringExtra("ximei")
        xtoken   = intent.getStringExtra("xtoken")

        Log.d(TAG, "fullname : $fullname")
        Log.d(TAG, "idworo : $idworo")
        Log.d(TAG, "ximei : $ximei")

        // The fetch is asynchronous, so the form stays blank until the response arrives and
        // actionEdit fills it.
        getWoroData()

        create_woro_button_cancel.setOnClickListener {
            finish()
        }

        // Returns to step one without resetting anything; values copied by continueCreateWoro stay
        // until the next continue overwrites them.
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

    }

    //------------------------------------------REST API-------------------------------------------
    fun getWoroData() {
        //Show Progress
        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }

        // The event id is appended to the endpoint path; actionSendCreateWoro builds the same URL
        // for the PUT.
        val url = "https://woro-api.example/api/event/" + idworo

        url.httpGet()
                .header(mutableMapOf(
                        "Content-Type"  to "application/json",
                        "X-TOKEN"       to xtoken,
                        "X-IMEI"        to ximei))
                .responseJson { _, response, result ->
                    var dataResponse : JSONObject? = null

                    //Dismiss Progress
                    if (progressDialog?.isShowing as Boolean) {
                        progressDialog?.dismiss()
                    }

                    //Check Result for Json Object
                    if (applicationContext != null) {
                        // dataResponse stays null unless the helper returns a JSON object; a null
                        // result and a false status end in the same toast, and the form is then
                        // never filled.
                        dataResponse = applicationContext.checkResultForJsonObject(null, response ,result)
                    }
                    Log.d(TAG, "dataResponse : $dataResponse")

                    //Check dataResponse is null or not
                    if (dataResponse != null) {

                        //Check dataStatus
                        val dataStatus = dataResponse.booleanFor("status")
                        //Check dataStatus for get data json object
                        if (dataStatus == true) {
                            val data = dataResponse.jsonObjectFor("data")

                            dateStart   = data.stringFor("dateStart")
                            timeStart   = data.stringFor("timeStart")
                            // parseInt throws NumberFormatException if "icons" isn't a decimal
                            // integer, which stops the rest of this callback.
                            iconSelected= Integer.parseInt(data.stringFor("icons"))
                            // The loaded icon counts as picked even while its row is scrolled out of sight.
                            icon        = iconSelected.toString()
                            title       = data.stringFor("title")
                            content     = data.stringFor("descriptions")
                            address     = data.stringFor("address")
                            latitude    = data.stringFor("latitude")
                            longitude   = data.stringFor("longitude")
                            // The fields are only stored here; they reach the views in
                            // initWoroData, which actionEdit calls last.
                            emergency   = data.booleanFor("emergency")

                            val communityTarget = data.jsonObjectFor("communityTarget")
                            // Must be set before actionEdit, because initCommunity compares each
                            // database row against it to mark the event's community.
                            idCommunity = communityTarget.stringFor("id")

                            //Create Edit State
                            actionEdit()
                        }
                        else {
                            toast("Data tidak ditemukan!")
                        }

                    }
                    else {
                        toast("Data tidak ditemukan!")
                    }
                }
    }

    //------------------------------------------UI THREAD------------------------------------------
    fun actionEdit() {
        // Order matters: initCommunity reads the idCommunity just loaded, and initWoroData reads
        // the properties stored by the callback.
        initIconCreateWoro()
        initCommunity()
        initWoroData()
    }

    //------------------------------------------DATA PICKER----------------------------------------
    //Icon
    fun initIconCreateWoro() {
        val icons = getAllIcon()
        val iconData = ArrayList<HashMap<String, Int>>()
        // Each row map keeps the drawable id under "icon", its position under "index" and 1 or 0
        // under "selected". With iconSelected 2, row 2 gets selected=1 and every other row gets 0.
        for (i in icons.indices) {
            val hm = HashMap<String, Int>()
            hm["icon"] = icons[i]
            hm["index"] = i
            if (i == iconSelected) {
                hm["selected"] = 1
            }
            else {
                hm["selected"] = 0
            }
            iconData.add(hm)
        }

        //Set iconAdapter
        val iconAdapter = IconAdapter(iconData)
        // A single horizontal strip; IconAdapter recolours the selected row's background.
        val horizontalLayoutManager = LinearLayoutManager(this@EditWoroActivity, LinearLayoutManager.HORIZONTAL, false)
        create_woro_icon.layoutManager = horizontalLayoutManager
        create_woro_icon.adapter = iconAdapter
    }

    //Community
    fun initCommunity() {
        // The query below runs on the calling thread, so the dialog is shown and dismissed within
        // this one call.
        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }

        val communityData = ArrayList<CommunitySnapshot>()

        //Database Community
        val db = KommasDatabaseModule.readableDatabase
        // Reads every row of the community invitation table, with no filter or ordering; the
        // VISIBLE column is requested but its value is never read into the snapshot.
        val cursor: Cursor? = db?.query(
                CommunityInvitationTable.TABLE_NAME,
                arrayOf(CommunityInvitationTable.ID_COMMUNITY, CommunityInvitationTable.TITLE, CommunityInvitationTable.VISIBLE, CommunityInvitationTable.PICTURE),
                null,
                null,
                null,
                null,
                null,
                null)

        Log.d(TAG, "initCommunityInvitation cursor count : " + cursor?.count)

        // Three outcomes: rows found fill the grid; a cursor with no rows is closed and shows the
        // empty view; a null cursor also shows the empty view with a toast.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val communitySnapshot = CommunitySnapshot()
                    communitySnapshot.id = cursor.getString(cursor.getColumnIndexOrThrow(CommunityInvitationTable.ID_COMMUNITY))
                    communitySnapshot.title = cursor.getString(cursor.getColumnIndexOrThrow(CommunityInvitationTable.TITLE))
                    communitySnapshot.icon = cursor.getString(cursor.getColumnIndexOrThrow(CommunityInvitationTable.PICTURE))

                    Log.d(TAG, "idCommunity : $idCommunity")
                    Log.d(TAG, "communitySnapshot.id : ${communitySnapshot.id}")
                    // Compared as strings. A match sets visible, which CommunityAdapter treats as
                    // the selection and writes back into idCommunity when it binds. If no row
                    // matches, nothing is highlighted, but idCommunity keeps the loaded value.
                    if (idCommunity == communitySnapshot.id.toString()) {
                        communitySnapshot.visible = true
                    }

                    Log.d(TAG, "id : " + communitySnapshot.id)
                    Log.d(TAG, "title : " + communitySnapshot.title)
                    Log.d(TAG, "visible : " + communitySnapshot.visible)
                    Log.d(TAG, "picture : " + communitySnapshot.icon)
                    Log.d(TAG, "------------------------")
                    communityData.add(communitySnapshot)
                } while (cursor.moveToNext())

                cursor.close()

                create_woro_community.visibility       = View.VISIBLE
                create_woro_community_empty.visibility = View.GONE

                //Set communityAdapter
                val communityAdapter = CommunityAdapter(communityData)
                // Three columns; the grid replaces any earlier adapter each time initCommunity
                // runs.
                val verticalLayoutManager = GridLayoutManager(this@EditWoroActivity, 3)
                create_woro_community.layoutManager = verticalLayoutManager
                create_woro_community.adapter = communityAdapter
            }
            else {
                cursor.close()
                toast("Data tidak ditemukan!")
                create_woro_community.visibility       = View.GONE
                create_woro_community_empty.visibility = View.VISIBLE
            }
        }
        else {
            toast("Data tidak ditemukan!")
            create_woro_community.visibility       = View.GONE
            create_woro_community_empty.visibility = View.VISIBLE
        }

        if (progressDialog?.isShowing as Boolean) {
            progressDialog?.dismiss()
        }
    }

    //------------------------------------------UPDATE EWORO---------------------------------------
    fun initWoroData() {

        //Create Woro Title
        create_woro_title.setText(title)

        //Create Woro Content
        create_woro_content.setText(content)

        // Display only: the address that is sent comes from the address property, which only the
        // place picker result changes.
        create_woro_location.setText(address)

        create_woro_location.setOnClickListener {
            val builder = PlacePicker.IntentBuilder();
            builder.setLatLngBounds(
                    LatLngBounds(
                            LatLng(latitude.toDouble(), longitude.toDouble()),
                            LatLng(latitude.toDouble(), longitude.toDouble())))
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST)
        }

        //Create Woro Emergency
        if (emergency) {
            // Only a true value is written, so a false event leaves the checkbox in its layout
            // default.
            create_woro_emergency.isChecked = true
        }

        //Create Woro Date
        create_woro_date.text = dateStart
        // The date and time labels show the loaded strings as they are; the pickers below rewrite
        // them in their own padded formats.
        create_woro_date.setOnClickListener {
            showDatePicker()
        }

        //Create Woro Time
        create_woro_time.text = timeStart
        create_woro_time.setOnClickListener {
            showTimePicker()
        }

    }

    //------------------------------------------DATA PICKER----------------------------------------
    fun showDatePicker() {
        // The text before "T" is split by splitDate, and indices 0, 1 and 2 are used as year,
        // month and day. The picker is seeded from dateStart, not from the label, so reopening it
        // starts from the stored date rather than the last pick.
        val dateSplit = dateStart.substringBefore("T").splitDate()
        val mYear = Integer.parseInt(dateSplit[0])
        // DatePickerDialog months are zero-based
        val mMonth= Integer.parseInt(dateSplit[1]) - 1
        val mDay  = Integer.parseInt(dateSplit[2])

        val datePickerDialog = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { view, _year, _month, _dayOfMonth ->

                    val thisMonth : Int = _month.plus(1)
                    var daySelected = ""
                    var monthSelected = ""
                    if (_dayOfMonth < 10)
                        daySelected = "0" + _dayOfMonth.toString()
                    else
                        daySelected = _dayOfMonth.toString()

                    if (thisMonth < 10)
                        monthSelected = "0" + thisMonth.toString()
                    else
                        monthSelected = thisMonth.toString()

                    val dateSelected = _year.toString() + "-" +  monthSelected + "-" + daySelected
                    create_woro_date.text = dateSelected

                },
                mYear,
                mMonth,
                mDay
        )
        datePickerDialog.show()
    }

    fun showTimePicker() {
        // splitTime gives hour at index 0 and minute at index 1. Like the date, the dialog is
        // seeded from the stored timeStart, not from the label.
        val timeSplit = splitTime(timeStart)
        val mHour   = Integer.parseInt(timeSplit[0])
        val mMinute = Integer.parseInt(timeSplit[1])

        // The final true selects 24-hour mode; both parts are zero-padded, so 9 and 5 become
        // "09:05", the HH:mm shape initDate parses.
        val timePickerDialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { view, _hourOfDay, _minute ->

            var hourSelected = ""
            var minuteSelected = ""
            if (_hourOfDay < 10)
                hourSelected = "0" + _hourOfDay.toString()
            else
                hourSelected = _hourOfDay.toString()

            if (_minute < 10)
                minuteSelected = "0" + _minute.toString()
            else
                minuteSelected = _minute.toString()

            create_woro_time.text = hourSelected + ":" + minuteSelected
        }, mHour, mMinute, true )

        timePickerDialog.show()
    }

    //------------------------------------------VALIDATION-----------------------------------------
    fun continueCreateWoro() {

        // Checks run from the bottom of the form to the top, and each failure overwrites the
        // message and focus, so the topmost failing field wins. An empty time and an empty title
        // together show only the title message and focus the title.
        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        // Check for a valid time.
        if (TextUtils.isEmpty(create_woro_time.text)) {
            errorMessage = "Waktu wajib diisi"
            focusView = create_woro_time
            cancel = true
        }

        // Check for a valid date.
        if (TextUtils.isEmpty(create_woro_date.text)) {
            errorMessage = "Tanggal wajib diisi"
            focusView = create_woro_date
            cancel = true
        }

        // Check for a selected icon.
        if (icon == "") {
            // The icon and location have no text field to focus, so focusView is cleared and only
            // the toast is shown.
            errorMessage = "Ikon wajib dipilih"
            focusView = null
            cancel = true
        }

        // Check for a selected location.
        if (address == "") {
            errorMessage = "Lokasi wajib dipilih"
            focusView = null
            cancel = true
        }

        // Check for a valid content.
        if (TextUtils.isEmpty(create_woro_content.text)) {
            errorMessage = "Isi wajib diisi"
            focusView = create_woro_content
            cancel = true
        }

        // Check for a valid title.
        if (TextUtils.isEmpty(create_woro_title.text)) {
            errorMessage = "Judul wajib diisi"
            focusView = create_woro_title
            cancel = true
        }

        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView?.requestFocus()
            toast(errorMessage)
        }
        else {
            // initDate must run before moving on, since it turns the date and time labels into the
            // dateStart that is sent; address, latitude and longitude are already kept by the
            // place picker.
            initDate()
            title = create_woro_title.text.toString()
            content = create_woro_content.text.toString()

            emergency = create_woro_emergency.isChecked

            create_woro_layout_one.visibility = View.GONE
            create_woro_layout_two.visibility = View.VISIBLE
        }

    }

    fun initDate() {
        // Date text, "T", then time text with seconds and milliseconds fixed at zero, then the
        // device zone's offset at that moment. "09:05" becomes "<date>T09:05:00.000+07:00" ("Z" in UTC).
        dateStart = formateDateToString("yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", create_woro_date.getText().toString()+"T"+ create_woro_time.getText().toString())
        Log.d(TAG, "currentDateStart : $dateStart")
    }

    fun sendCreateWoro() {

        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        // Only the community is checked here; the other fields passed continueCreateWoro before
        // step two became visible.
        if (idCommunity == "") {
            errorMessage = "Komunitas wajib diisi"
            focusView = null
            cancel = true
        }

        if (cancel) {
            // There was an error; show the message.
            toast(errorMessage)
        }
        else {
            actionSendCreateWoro()
        }
    }

    fun actionSendCreateWoro() {
        //Show Progress
        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }

        // The body has a fixed set of keys: banner is always an empty string, icons is the index
        // as text, latitude and longitude stay strings, and communityTarget is a nested object
        // holding only the id.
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
        dataJson.put("dateStart", dateStart)
        dataJson.put("latitude", latitude)
        dataJson.put("longitude", longitude)
        dataJson.put("communityTarget", communityJson)

        val jsonCreateWoro = dataJson.toString()

        Log.d(TAG, "jsonCreateWoro : " + jsonCreateWoro)

        val url = "https://woro-api.example/api/event/" + idworo

        // Same URL and headers as the fetch, with the JSON string as the body.
        url.httpPut()
                .header(mutableMapOf(
                        "Content-Type" to "application/json",
                        "X-IMEI" to ximei,
                        "X-TOKEN" to xtoken))
                .body(jsonCreateWoro)
                .responseJson { _, response, result ->
                    var dataResponse : JSONObject? = null

                    //Check Result for Json Object
                    if (applicationContext != null) {
                        dataResponse = applicationContext.checkResultForJsonObject(null, response ,result)
                    }

                    //Dismiss Progress
                    if (progressDialog?.isShowing as Boolean) {
                        progressDialog?.dismiss()
                    }

                    //Check dataResponse is null or not
                    if (dataResponse != null) {

                        //Check dataStatus
                        val dataStatus = dataResponse.booleanFor("status")
                        // On success the activity closes. On any failure it stays open with every
                        // value kept, so pressing send again repeats the same request.
                        if (dataStatus == true) {
                            toast("Edit woro berhasil!")
                            finish()

                        }
                        else {
                            toast("Terjadi kesalahan, coba ulangi lagi!")
                        }

                    }
                    else {
                        toast("Terjadi kesalahan, coba ulangi lagi!")
                    }

                }

    }

    //--------------------------------------PLACE PICKER-------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result code for this request, including a cancelled picker, shows the error
        // toast and leaves the old location in place.
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                val place = PlacePicker.getPlace(this, data)
                // The new coordinates are used both in the next send and as the next picker's
                // starting bounds.
                latitude = place.latLng.latitude.toString()
                longitude = place.latLng.longitude.toString()
                address = place.address.toString()
                create_woro_location.setText(place.address)
            }
            else {
                toast("Terjadi kesalahan, coba ulangi lagi!")
            }
        }

    }

    //--------------------------------------ACTION BAR---------------------------------------------
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    //---------------------------------------BACK PRESSED------------------------------------------
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    //------------------------------------------ADAPTER--------------------------------------------
    inner class CommunityAdapter : RecyclerView.Adapter<CommunityAdapter.MyViewHolder> {

        /**
         * Rows backing the community grid; each snapshot's visible flag is its selection state,
         * and setSelection changes it.
         */
        private val horizontalList: ArrayList<CommunitySnapshot>

        /**
         * Both are reassigned in every view holder's constructor, and setSelection uses them to
         * store the clicked position under "position" in the "community" preferences.
         */
        var sharedPreferences: SharedPreferences? = null
        var editor: SharedPreferences.Editor? = null

        constructor(horizontalList : ArrayList<CommunitySnapshot>) {
            this.horizontalList = horizontalList
        }

        inner class MyViewHolder : RecyclerView.ViewHolder {
            var iconCommunity: ImageView
            var textCommunity: TextView
            var backgroundImage: RelativeLayout
            var layoutCommunity: LinearLayout

            constructor(view: View) : super(view) {
                iconCommunity = view.findViewById(R.id.component_grid_view_image) as ImageView
                textCommunity = view.findViewById(R.id.component_grid_view_text) as TextView
                layoutCommunity = view.findViewById(R.id.component_grid_view_community_selected_layout) as LinearLayout
                backgroundImage = view.findViewById(R.id.component_grid_view_community_layout) as RelativeLayout

                sharedPreferences = getSharedPreferences("community", Context.MODE_PRIVATE)
                editor = sharedPreferences?.edit()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.component_grid_view_community_invitation, parent, false)

            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            //Background Community All
            holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)

            //Title
            holder.textCommunity.setText(horizontalList[position].title.toString())

            //Icon
            val builder = Glide.with(applicationContext).load(horizontalList[position].icon).centerCrop()
            // Glide crops to the centre, applies the circle transform and requests 70 by 70 pixels
            // for the community picture.
            val transformations = arrayOf<BitmapTransformation>(CircleClassTransformHelper(applicationContext))
            builder.transform(*transformations).override(70, 70).into(holder.iconCommunity)

            //Select Community
            holder.layoutCommunity.setOnClickListener {
                //Background Community All
                holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
                // Uses the position captured at bind time; setSelection then rebinds the rows so
                // the new highlight and idCommunity apply.
                setSelection(position)
            }

            //Set Community Selected
            if (horizontalList[position].visible == true) {
                // The selection reaches the activity only through this bind, so idCommunity
                // follows whichever visible row was bound last; this is normally the one row that
                // setSelection marked.
                holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                idCommunity = horizontalList[position].id.toString()
            }
            //Set Community Unselected
            else {
                holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
            }
        }

        override fun getItemCount(): Int {
            return horizontalList.size
        }

        /**
         * Clears every row, so the one the event came with goes too, saves the new position with
         * a synchronous commit, then marks the new row. With a single row, nothing is cleared or
         * saved.
         */
        fun setSelection(position: Int) {
            if (horizontalList.size > 1) {
                horizontalList.forEach { it.visible = false }
                editor?.putInt("position", position)
                editor?.commit()
            }

            horizontalList[position].visible = true
            // Rebinds the rows on screen, which reapplies the backgrounds and writes the new id
            // into idCommunity.
            notifyDataSetChanged()
        }
    }

    inner class IconAdapter : RecyclerView.Adapter<IconAdapter.MyViewHolder> {

        /**
         * Maps built by initIconCreateWoro; "selected" is 1 for the chosen row and 0 for the rest.
         */
        private val horizontalList: ArrayList<HashMap<String, Int>>

        var sharedPreferences: SharedPreferences? = null
        var editor: SharedPreferences.Editor? = null

        constructor(horizontalList : ArrayList<HashMap<String, Int>>) {
            this.horizontalList = horizontalList
        }

        inner class MyViewHolder : RecyclerView.ViewHolder {
            var labelIcon: ImageView
            var layoutIconCommunity: LinearLayout

            constructor(view: View) : super(view) {
                labelIcon = view.findViewById(R.id.component_grid_view_create_woro_icon_image_view) as ImageView
                layoutIconCommunity = view.findViewById(R.id.icon_community_layout) as LinearLayout

                // Reassigned in each holder's constructor; setSelection stores the clicked
                // position under "position" in the "icon" preferences.
                sharedPreferences = getSharedPreferences("icon", Context.MODE_PRIVATE)
                editor = sharedPreferences?.edit()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.component_grid_view_create_woro_icon, parent, false)

            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            //Icon
            holder.labelIcon.setImageResource(horizontalList[position].get("icon") as Int)

            //Icon Action Click
            holder.labelIcon.setOnClickListener {
                // Clears this row at once; setSelection then rebinds, and the bind paints the grey
                // background on the new row.
                holder.layoutIconCommunity.setBackgroundResource(android.R.color.transparent)
                setSelection(position)
            }

            //Icon Select
            if (horizontalList[position].get("selected") == 1) {
                holder.layoutIconCommunity.setBackgroundResource(R.color.soft_grey)
                // "index" is stored as an Int, so row 4 makes icon "4", the text sent as "icons".
                icon = horizontalList[position].get("index").toString()
            }
            //Icon Unselect
            else {
                holder.layoutIconCommunity.setBackgroundResource(android.R.color.transparent)
            }
        }

        override fun getItemCount(): Int {
            return horizontalList.size
        }

        /**
         * Clears "selected" on every row, so the icon the event came with goes too, saves the new
         * position, then sets the clicked row to 1. With a single icon, nothing is cleared or saved.
         */
        fun setSelection(position: Int) {
            if (horizontalList.size > 1) {
                horizontalList.forEach { it.set("selected", 0) }
                editor?.putInt("position", position)
                editor?.commit()
            }

            // notifyDataSetChanged rebinds the visible rows, and their bind copies the new index
            // into icon.
            horizontalList[position].set("selected", 1)
            notifyDataSetChanged()
        }

    }
}
