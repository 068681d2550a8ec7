/*
 * Shows one member's profile. It reads the member id from the launching intent, loads the saved
 * token and device id from the local user table, and sends them as headers on a GET for that
 * member. The JSON reply fills the profile text views and avatar. Each entry of the reply's
 * community array becomes a CommunitySnapshot appended to communityData, which a horizontal list
 * then shows. Tapping a list item opens a dialog that pages through the same list with previous
 * and next arrows. initUserData has to run before the request is built, because the headers read
 * xtoken and ximei at that moment.
 */
package com.zalveza.kommas.activity.memberdetail

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpGet
import com.zalveza.kommas.R
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.integerFor
import com.zalveza.kommas.extension.jsonArrayFor
import com.zalveza.kommas.extension.jsonObjectFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.toList
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.snapshot.CommunitySnapshot

import kotlinx.android.synthetic.main.activity_member_detail.*
import org.jetbrains.anko.toast

/**
 * Activity for the member detail screen. The up arrow and the back key both close it.
 */
class MemberDetailActivity : AppCompatActivity() {

    private val TAG = MemberDetailActivity::class.java.simpleName
    /**
     * Created in onCreate before initMemberDetail runs. It is shown while the member request is
     * pending and dismissed when the reply arrives.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Taken from the "idMember" intent extra and put into the request path as it is. A missing
     * extra interpolates as the text "null".
     */
    private var idMember: String? = null
    /**
     * Filled by initUserData. Sent as X-TOKEN and X-IMEI through toString(), so a value that stays
     * null is sent as the text "null".
     */
    private var xtoken: String? = null
    private var ximei: String? = null
    /**
     * Filled only by the reply callback and passed to HorizontalAdapter as the same instance.
     * Entries are only ever appended, never cleared.
     */
    private var communityData:ArrayList<CommunitySnapshot> = ArrayList()

    /**
     * Order matters here: the layout must be set before the synthetic views are used, and the
     * progress dialog must exist before initMemberDetail tries to show it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_detail)

        var actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        progressDialog = progressDialog(this, true, "Please wait ...")
        idMember = intent.getStringExtra("idMember")
        Log.d(TAG, "idMember : $idMember")

        // Starts the only network load this screen makes.
        initMemberDetail(idMember)
    }

    /**
     * Shows the progress dialog, refreshes the credentials, then sends the request. Every view
     * update happens later, inside the responseJson callback, so this method returns before any
     * data is shown.
     */
    fun initMemberDetail(idMember: String?) {
        // Shows the dialog only if it is not already visible, so a repeated call does not show it
        // twice.
        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }

        // Must come before the header map below, which reads xtoken and ximei when the map is
        // built.
        initUserData()

        val url = "https://backend.example/api/user/${idMember}"
        url.httpGet()
                .header(mutableMapOf(
                        "Content-Type" to "application/json",
                        "X-TOKEN" to xtoken.toString(),
                        "X-IMEI" to ximei.toString()))
                .responseJson { request, response, result ->

                    Log.d(TAG, "request : ${request.url}")
                    Log.d(TAG, "response : $response")
                    Log.d(TAG, "result : $result")

                    // Dismissed before the reply is checked, so the dialog closes on success and
                    // on failure alike.
                    if (progressDialog?.isShowing as Boolean) {
                        progressDialog?.dismiss()
                    }

                    // checkResultForJsonObject turns the response and result into a JSON object or
                    // null. A null result and a false "status" both end in the same toast.
                    val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)
                    Log.d(TAG, "dataResponse : $dataResponse")
                    if (dataResponse != null) {
                        if (dataResponse.booleanFor("status")) {

                            val avatar = dataResponse.stringFor("urlImage")
                            // Loads the avatar only when urlImage is neither empty nor "-".
                            // Otherwise the view keeps the background from its layout. When an
                            // image is loaded, the background is cleared first so the circular 150
                            // by 150 image is not drawn over it.
                            if (avatar != "" && avatar != "-") {

                                member_detail_avatar.setBackgroundResource(android.R.color.transparent)
                                Glide.with(this)
                                        .load(avatar)
                                        .centerCrop()
                                        .transform(CircleClassTransformHelper(this))
                                        .override(150, 150)
                                        .into(member_detail_avatar)
                            }

                            // Profile fields are read from objects nested under "data", while
                            // status, urlImage and community are read from the top level of the
                            // reply.
                            var data = dataResponse.jsonObjectFor("data")
                            member_detail_fullname.text = data.stringFor("fullName")
                            member_detail_mobile_phone.text = data.stringFor("mobilePhone")

                            var login = data.jsonObjectFor("login")
                            member_detail_email.text = login.stringFor("email")

                            var memberDomicile = data.jsonObjectFor("memberDomicile")
                            var location = memberDomicile.jsonObjectFor("location")
                            var province = location.stringFor("province")
                            // Joins street, note, city and province with single spaces. For
                            // example, "12 Oak Road", "Block C", "Bandung" and "West Java" give
                            // "12 Oak Road Block C Bandung West Java". An empty part leaves a
                            // double space.
                            member_detail_address.text = "${memberDomicile.stringFor("locationStreet")} " +
                                                        "${memberDomicile.stringFor("locationNote")} " +
                                                        "${memberDomicile.stringFor("city")} $province"

                            // The profession title comes from the nested profession object, while
                            // the note and work phone come from memberProfession itself.
                            var memberProfession = data.jsonObjectFor("memberProfession")
                            var profession = memberProfession.jsonObjectFor("profession")
                            member_detail_profession.text = profession.stringFor("title")
                            member_detail_option.text = memberProfession.stringFor("professionNote")
                            member_detail_work_phone.text = memberProfession.stringFor("phone")

                            var community = dataResponse.jsonArrayFor("community")
                            Log.d(TAG, "community : $community")
                            // map is used only for its side effect and its result is discarded.
                            // Each array element is copied field by field into a new snapshot and
                            // appended to communityData.
                            community.toList().map {
                                var communityObj = CommunitySnapshot()
                                communityObj.id = it.stringFor("id")
                                communityObj.icon = it.stringFor("profilePicturePath")
                                communityObj.title = it.stringFor("title")
                                communityObj.status = it.stringFor("status")
                                communityObj.visible = it.booleanFor("visible")
                                communityObj.whatsapp = it.stringFor("whatsapp")
                                communityObj.telegram = it.stringFor("telegram")
                                communityObj.memberCount = it.integerFor("memberCount")

                                Log.d(TAG, "id : ${communityObj.id}")
                                Log.d(TAG, "title : ${communityObj.title}")
                                Log.d(TAG, "------------------------")

                                communityData.add(communityObj)
                            }
                            // Called after the loop, so the new adapter sees every community
                            // parsed from this reply.
                            initCommunityGrid()

                        } else {
                            // A reply whose status is false shows the same toast as an unusable
                            // reply.
                            toast("Data tidak ditemukan!")
                        }
                    } else {
                        toast("Data tidak ditemukan!")
                    }

                }
    }

    /**
     * Reads TOKEN and IMEI from the user row whose ID is "1". If the query returns null or no row,
     * xtoken and ximei keep their earlier values. The cursor is closed in both cases.
     */
    fun initUserData() {
        // get user login data
        val db =  KommasDatabaseModule.readableDatabase
        val cursor = db?.query(UserTable.TABLE_NAME,
                arrayOf(UserTable.TOKEN, UserTable.IMEI),
                "${UserTable.ID}=?", arrayOf("1"), null, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            xtoken = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TOKEN))
            ximei = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.IMEI))
        }
        cursor?.close()
    }

    /**
     * Builds a new adapter over communityData with a horizontal, non-reversed LinearLayoutManager,
     * replacing any adapter set on the list before.
     */
    fun initCommunityGrid() {
        val horizontalAdapter = HorizontalAdapter(communityData)
        val horizontalLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        community_horizontal_recycler_view.setLayoutManager(horizontalLayoutManager)
        community_horizontal_recycler_view.setAdapter(horizontalAdapter)
    }

    /**
     * The up arrow finishes the activity and reports the event as handled. Every other item goes
     * to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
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


    /**
     * Binds each CommunitySnapshot to a circular icon and a title. As an inner class it can use
     * applicationContext and the activity itself as the context for the dialog.
     */
    inner class HorizontalAdapter internal constructor(private val horizontalList: ArrayList<CommunitySnapshot>) : RecyclerView.Adapter<HorizontalAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.component_grid_view_member_and_community_detail, parent, false)

            return MyViewHolder(itemView)
        }

        /**
         * The background is cleared before Glide loads the 100 by 100 circular icon. The title is
         * set directly from the snapshot at this position.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.imgView.setBackgroundResource(android.R.color.transparent)
            Glide.with(applicationContext)
                    .load(horizontalList[position].icon)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(applicationContext))
                    .override(100, 100)
                    .into(holder.imgView)
            holder.txtView.text = horizontalList[position].title

            // A click opens a dialog for the tapped community. communityIndex starts at the bound
            // position and is one local variable captured by both arrow listeners, so paging in
            // either direction changes the same index. communityCount is fixed at the list size
            // when the click happens.
            holder.recycleLayout.setOnClickListener {
                Log.d("doalog", "position : $position")

                var communityCount = horizontalList.size
                Log.d("doalog", "communityCount : $communityCount")

                var communityIndex = position
                Log.d("doalog", "communityIndex : $communityIndex")

                val dialog = Dialog(this@MemberDetailActivity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_community)
                // Copies the dialog window's current attributes, then widens the dialog to full
                // screen width with a height that wraps its content.
                val lp = WindowManager.LayoutParams()
                val window = dialog.window
                lp.copyFrom(window.attributes)
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = lp

                var title = dialog.findViewById(R.id.dialog_community_username) as TextView
                var icon = dialog.findViewById(R.id.dialog_community_icon) as ImageView
                var whatsapp = dialog.findViewById(R.id.dialog_community_whatsapp) as TextView
                var telegram = dialog.findViewById(R.id.dialog_community_telegram) as TextView
                var member = dialog.findViewById(R.id.dialog_community_member) as TextView
                var imagePreview = dialog.findViewById(R.id.dialog_community_preview) as ImageView
                var imageNext = dialog.findViewById(R.id.dialog_community_next) as ImageView
                var moreInfo = dialog.findViewById(R.id.dialog_community_more_info) as TextView
                var close = dialog.findViewById(R.id.dialog_community_close) as TextView

                title.text = horizontalList[communityIndex].title
                icon.setBackgroundResource(android.R.color.transparent)
                Glide.with(applicationContext)
                        .load(horizontalList[position].icon)
                        .centerCrop()
                        .transform(CircleClassTransformHelper(applicationContext))
                        .override(100, 100)
                        .into(icon)
                whatsapp.text = horizontalList[communityIndex].whatsapp
                telegram.text = horizontalList[communityIndex].telegram
                member.text = horizontalList[communityIndex].memberCount.toString()

                // Sets the starting arrow states. The left arrow is turned off on the first item
                // and the right arrow on the last. For example, tapping index 2 of 3 turns the
                // right arrow off, and the left arrow keeps its layout image.
                if (communityIndex <= 0){
                    imagePreview.setImageResource(R.drawable.ic_chevron_left_off)
                }
                if (communityIndex >= (communityCount-1)){
                    imageNext.setImageResource(R.drawable.ic_chevron_right_off)
                }

                // Steps back only when the list has more than one item, and the index never goes
                // below 0. After redrawing, it turns the right arrow on and turns the left arrow
                // off once index 0 is reached. For example, with 3 items, index 1 becomes 0: the
                // right arrow goes on and the left goes off.
                imagePreview.setOnClickListener {
                    Log.d("imagePreviewClickListener", "communityIndex : $communityIndex")
                    Log.d("imagePreviewClickListener", "communityCount : $communityCount")

                    if (horizontalList.size > 1) {

                        if (communityIndex > 0) {
                            communityIndex--
                        }

                        if (communityIndex >= 0) {
                            title.text = horizontalList[communityIndex].title
                            icon.setBackgroundResource(android.R.color.transparent)
                            Glide.with(applicationContext)
                                    .load(horizontalList[communityIndex].icon)
                                    .centerCrop()
                                    .transform(CircleClassTransformHelper(applicationContext))
                                    .override(100, 100)
                                    .into(icon)
                            whatsapp.text = horizontalList[communityIndex].whatsapp
                            telegram.text = horizontalList[communityIndex].telegram
                            member.text = horizontalList[communityIndex].memberCount.toString()

                            if (communityIndex < communityCount){
                                imageNext.setImageResource(R.drawable.ic_chevron_right_on)
                            }
                            if (communityIndex <= 0){
                                imagePreview.setImageResource(R.drawable.ic_chevron_left_off)
                            }
                        }
                    }

                }

                // Steps forward, capped at communityCount - 1. After redrawing, it turns the left
                // arrow on once the index is above 0 and the right arrow off at the last item. For
                // example, with 3 items starting at 0, one tap reaches 1 and turns the left arrow
                // on, the next reaches 2 and turns the right arrow off, and further taps stay at
                // 2.
                imageNext.setOnClickListener {
                    Log.d("imageNextClickListener", "communityIndex : $communityIndex")
                    Log.d("imageNextClickListener", "communityCount : $communityCount")

                    if (horizontalList.size > 1) {

                        if (communityIndex < (communityCount - 1)) {
                            communityIndex++
                        }

                        if (communityIndex < communityCount) {
                            title.text = horizontalList[communityIndex].title
                            icon.setBackgroundResource(android.R.color.transparent)
                            Glide.with(applicationContext)
                                    .load(horizontalList[communityIndex].icon)
                                    .centerCrop()
                                    .transform(CircleClassTransformHelper(applicationContext))
                                    .override(100, 100)
                                    .into(icon)
                            whatsapp.text = horizontalList[communityIndex].whatsapp
                            telegram.text = horizontalList[communityIndex].telegram
                            member.text = horizontalList[communityIndex].memberCount.toString()

                            if (communityIndex > 0){
                                imagePreview.setImageResource(R.drawable.ic_chevron_left_on)
                            }
                            if (communityIndex == (communityCount-1)){
                                imageNext.setImageResource(R.drawable.ic_chevron_right_off)
                            }
                        }
                    }

                }

                // Hides the more-info and close views in this dialog, so only the community
                // details and the arrows are shown.
                moreInfo.visibility = View.GONE
                close.visibility = View.GONE

                dialog.show()
            }
        }

        /**
         * One list cell per community in the shared list.
         */
        override fun getItemCount(): Int {
            return horizontalList.size
        }

        /**
         * Looks up the three views once when the holder is created, so binding only sets their
         * content.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var imgView: ImageView
            var txtView: TextView
            var recycleLayout: LinearLayout

            init {
                imgView = view.findViewById(R.id.recycle_view_grid_image) as ImageView
                txtView = view.findViewById(R.id.recycle_view_grid_text) as TextView
                recycleLayout = view.findViewById(R.id.recycle_view_layout_grid) as LinearLayout
            }
        }
    }
}
