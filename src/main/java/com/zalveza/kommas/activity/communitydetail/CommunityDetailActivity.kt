/*
 * Shows the detail page of one community, identified by the "idcommunity" intent extra. onCreate
 * calls initCommunityDetail. That method first loads the user id, token and IMEI from the local
 * database through initUserData, then sends a GET request with the token and IMEI as headers. The
 * JSON callback fills the header views, turns the members array into MemberSnapshot objects in
 * memberData, and calls initMemberGrid, which binds that list to a horizontal RecyclerView through
 * HorizontalAdapter. Tapping a member opens MemberDetailActivity, and tapping the member section
 * opens MemberActivity with the community id, name and avatar.
 */
package com.zalveza.kommas.activity.communitydetail

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpGet
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.member.MemberActivity
import com.zalveza.kommas.activity.memberdetail.MemberDetailActivity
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
import com.zalveza.kommas.snapshot.MemberSnapshot

import org.jetbrains.anko.toast

/**
 * Holds the fields shared between the network callback and the click handlers; most stay null
 * until the request or the database read fills them.
 */
class CommunityDetailActivity : AppCompatActivity() {

    private val TAG = CommunityDetailActivity::class.java.simpleName

    /**
     * Created once in onCreate, shown before the request and dismissed when the response arrives.
     */
    private var progressDialog: ProgressDialog? = null

    private var idCommunity: String? = null
    /**
     * Filled in the response callback and passed by reference to HorizontalAdapter, so the grid
     * shows whatever this list holds.
     */
    private var memberData = ArrayList<MemberSnapshot>()

    /**
     * Set from the response and later forwarded to MemberActivity; they stay null if the request
     * fails or reports a false status.
     */
    private var nameCommunity: String? = null
    private var avatarCommunity: String? = null

    /**
     * Loaded by initUserData; xtoken and ximei become the X-TOKEN and X-IMEI request headers.
     */
    private var idUser: String? = null
    private var xtoken: String? = null
    private var ximei: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_detail)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The dialog is only built here; initCommunityDetail decides when to show it.
        this.progressDialog = this.progressDialog(true, "Please wait ...")

        // A missing extra gives null, which the string concatenation in initCommunityDetail turns
        // into the text "null" in the URL.
        this.idCommunity = intent.getStringExtra("idcommunity")
        Log.d(TAG, "idcommunity : $idCommunity")

        this.initCommunityDetail(this.idCommunity)
    }

    /**
     * Shows the progress dialog, reads credentials, then starts an asynchronous request; the views
     * are filled only inside the callback, so this method returns before any data is shown.
     */
    fun initCommunityDetail(idCommunity: String?) {

        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }

        // Must run before the headers are built, since xtoken and ximei are read right after; if
        // no user row exists they stay null and toString sends the text "null".
        this.initUserData()

        val communityUrlAPI = "https://community-app.example/api/community/" + idCommunity

        // The callback updates views directly, relying on Fuel's Android callbacks running on the
        // main thread.
        communityUrlAPI.httpGet()
                .header(mutableMapOf(
                        "Content-Type" to "application/json",
                        "X-TOKEN" to this@CommunityDetailActivity.xtoken.toString(),
                        "X-IMEI" to this@CommunityDetailActivity.ximei.toString()))
                .responseJson { request, response, result ->

                    Log.d(TAG, "request : ${request.url}")
                    Log.d(TAG, "response : $response")
                    Log.d(TAG, "result : $result")

                    // Dismissed before any branching, so the dialog closes on success, on a false
                    // status and on failure alike.
                    if (progressDialog?.isShowing as Boolean) {
                        progressDialog?.dismiss()
                    }

                    // Response handler
                    val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)

                    Log.d(TAG, "dataResponse : $dataResponse")

                    if (dataResponse != null) {

                        // Only an explicit true status fills the screen; a false or absent status
                        // shows the same toast as a null response.
                        if (dataResponse.booleanFor("status") == true) {

                            val data = dataResponse.jsonObjectFor("data")

                            // Title, whatsapp, telegram and descriptions come from the nested data
                            // object, while url_image, countMember and members are read from the
                            // top-level response.
                            this.nameCommunity = data.stringFor("title")
                            this.avatarCommunity = dataResponse.stringFor("url_image")

                            // Community Title
                            val txtCommunityTitle = findViewById<TextView>(R.id.community_detail_title)
                            txtCommunityTitle.text = this.nameCommunity

                            // Community Icon
                            val imgCommunityIcon = findViewById<ImageView>(R.id.community_detail_icon)
                            imgCommunityIcon.setBackgroundResource(android.R.color.transparent)

                            // Glide loads the avatar asynchronously, crops it to the centre,
                            // applies the circular transform and requests a 70 by 70 pixel result.
                            Glide.with(this).load(this.avatarCommunity)
                                    .centerCrop()
                                    .transform(CircleClassTransformHelper(this))
                                    .override(70,70)
                                    .into(imgCommunityIcon)

                            // Community Count Member
                            val txtCommunityCountMember = findViewById<TextView>(R.id.community_detail_countmember)
                            // The count is shown followed by a space; for example, a countMember
                            // of 12 gives "12 ".
                            txtCommunityCountMember.text = "${dataResponse.integerFor("countMember")} "

                            // Community Whatsapp
                            val txtCommunityWhatsapp = findViewById<TextView>(R.id.community_detail_whatsapp)
                            txtCommunityWhatsapp.text = data.stringFor("whatsapp")

                            // Community Telegram
                            val txtCommunityTelegram = findViewById<TextView>(R.id.community_detail_telegram)
                            txtCommunityTelegram.text = data.stringFor("telegram")

                            // Community Content
                            val txtCommunityContent = findViewById<TextView>(R.id.community_detail_content)
                            txtCommunityContent.text = data.stringFor("descriptions")

                            val jMember = dataResponse.jsonArrayFor("members")

                            Log.d(TAG, "member : ${jMember}")

                            // map is used only for its side effect: each member object becomes a
                            // MemberSnapshot with id, name and profilePicture, appended to
                            // memberData.
                            jMember.toList().map {
                                var memberSnapshot = MemberSnapshot()
                                memberSnapshot.id = it.stringFor("id")
                                memberSnapshot.name = it.stringFor("name")
                                memberSnapshot.profilePicture = it.stringFor("profilePicture")
                                Log.d(TAG, "id : ${memberSnapshot.id}")
                                Log.d(TAG, "name : ${memberSnapshot.name}")
                                Log.d(TAG, "profilePicture : ${memberSnapshot.profilePicture}")

                                memberData.add(memberSnapshot)

                            }

                            // Runs after memberData is filled, so the adapter starts with the full
                            // list.
                            this.initMemberGrid()

                        } else {

                            this.toast("Data tidak ditemukan!")

                        }

                    } else {

                        this.toast("Data tidak ditemukan!")

                    }

                }

    }

    // Data User
    fun initUserData() {

        val db = KommasDatabaseModule.readableDatabase

        // Selects only the user id, token and IMEI from the user row whose ID column equals "1".
        val cursor = db?.query(
                UserTable.TABLE_NAME,
                arrayOf(UserTable.ID_USER, UserTable.TOKEN, UserTable.IMEI),
                UserTable.ID + "=?",
                arrayOf("1"),
                null,
                null,
                null,
                null
        )

        // moveToFirst returns false on an empty result, which leaves the three fields untouched.
        if (cursor != null && cursor.moveToFirst()) {

            this.idUser = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.ID_USER))
            this.xtoken = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TOKEN))
            this.ximei = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.IMEI))

            Log.d(TAG, "idUser  :$idUser")
            Log.d(TAG, "ximei  :$ximei")
        }
        // Closed on both paths; the ?. skips the close when the database or the query gave null.
        cursor?.close()

    }

    /**
     * Wires up the horizontal member strip and the click on the member section; the listener reads
     * idCommunity, nameCommunity and avatarCommunity when tapped, not when it is set.
     */
    fun initMemberGrid() {

        val horizontalAdapter = HorizontalAdapter(this.memberData)

        val horizontalLayoutManager  = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // A horizontal, non-reversed LinearLayoutManager lays the members out in one scrolling
        // row.
        findViewById<RecyclerView>(R.id.member_horizontal_recycler_view).layoutManager = horizontalLayoutManager

        findViewById<RecyclerView>(R.id.member_horizontal_recycler_view).adapter = horizontalAdapter

        findViewById<LinearLayout>(R.id.community_detail_member).setOnClickListener {

            val memberIntent = Intent(this, MemberActivity::class.java)
            memberIntent.putExtra("idcommunity", idCommunity)

            memberIntent.putExtra("nameCommunity", nameCommunity)
            memberIntent.putExtra("avatarCommunity", avatarCommunity)

            startActivity(memberIntent)

        }

    }

    /**
     * An inner class, so it can start MemberDetailActivity from the activity; it keeps a reference
     * to memberData rather than a copy.
     */
    inner class HorizontalAdapter(private val horizontalList: ArrayList<MemberSnapshot>) : RecyclerView.Adapter<HorizontalAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.component_grid_view_member_and_community_detail, parent, false)
            return MyViewHolder(itemView)
        }

        /**
         * Each bind reloads the picture at 50 by 50 pixels in a circle and sets a new click
         * listener, replacing the one from the view's previous position.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.imgView.setBackgroundResource(android.R.color.transparent)

            Glide.with(this@CommunityDetailActivity.applicationContext)
                    .load(this.horizontalList[position].profilePicture)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(this@CommunityDetailActivity.applicationContext))
                    .override(50,50)
                    .into(holder.imgView)

            holder.txtView.text = horizontalList[position].name

            holder.recycleLayout.setOnClickListener {

                val memberDetailIntent = Intent(this@CommunityDetailActivity.applicationContext, MemberDetailActivity::class.java)
                // position is captured at bind time, so the id sent as "idMember" is that of the
                // member at that index.
                memberDetailIntent.putExtra("idMember", this.horizontalList[position].id)

                startActivity(memberDetailIntent)

            }

        }

        /**
         * The count follows horizontalList's size and is zero before any members are added.
         */
        override fun getItemCount() = horizontalList.size

        /**
         * Looks up the three child views once per inflated item, so later binds reuse them.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var imgView: ImageView =  view.findViewById(R.id.recycle_view_grid_image)
            var txtView: TextView = view.findViewById(R.id.recycle_view_grid_text)
            var recycleLayout: LinearLayout = view.findViewById(R.id.recycle_view_layout_grid)
        }

    }

    /**
     * The action bar up arrow, enabled in onCreate, closes the screen; other items go to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        finish()
    }
}
