/*
 * Shows the members of one community in either a four-column grid or a vertical list. The
 * community's id, name and avatar arrive as intent extras. On create it wires the grid, list and
 * invite buttons, then initMemberData reads the stored user's token and IMEI from the local
 * database, draws the community header and fetches the members over HTTP with those values as
 * headers. The response callback turns each JSON entry into a MemberSnapshot appended to
 * memberData and calls changeView. The two inner adapters read that same list, and tapping a
 * member in either one opens MemberDetailActivity with the member's id.
 */
package com.zalveza.kommas.activity.member

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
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
import com.zalveza.kommas.activity.invitemember.InviteMemberActivity
import com.zalveza.kommas.activity.memberdetail.MemberDetailActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.jsonArrayFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.toList
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.snapshot.MemberSnapshot
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_member.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class MemberActivity : AppCompatActivity() {

    private val TAG = MemberActivity::class.java.simpleName

    /**
     * Filled by initUserData from the local user row; they stay null when no row is found.
     */
    private var xtoken: String? = null
    private var ximei: String? = null
    private var idUser: String? = null
    private var idCommunity: String? = null
    private var nameCommunity: String? = null
    private var avatarCommunity: String? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * One shared list: the response callback appends to it, and changeView hands this same
     * instance to whichever adapter it builds, so the toggle buttons show an empty view until the
     * fetch has filled it.
     */
    private var memberData: ArrayList<MemberSnapshot> = ArrayList()
    var isGrid: Boolean = true;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Built here but shown only when initMemberData starts a load, and dismissed in the
        // response callback.
        progressDialog = progressDialog(true, "Please wait ...")

        // getStringExtra returns null for a missing extra, and a null idCommunity is then written
        // into the request URL as the text "null".
        idCommunity = intent.getStringExtra("idcommunity")
        nameCommunity = intent.getStringExtra("nameCommunity")
        avatarCommunity = intent.getStringExtra("avatarCommunity")

        Log.d(TAG, "idcommunity : " + idCommunity)

        // Set action button component
        button_member_grid.setOnClickListener{ changeView(true, memberData) }
        // Both toggle buttons rebuild the chosen view from the current memberData, not from a new
        // request.
        button_member_list.setOnClickListener{ changeView(false, memberData) }
        fab_member_create.setOnClickListener{ startActivity<InviteMemberActivity>() }

        // Called only after the extras are read, because it uses idCommunity, nameCommunity and
        // avatarCommunity.
        initMemberData()
    }

    fun initMemberData() {

        // Show progress dialog
        if(!(progressDialog?.isShowing as Boolean)) progressDialog?.show()

        // Must run before the header map below is built, since it sets xtoken and ximei; the
        // database query is synchronous.
        initUserData()

        // Loads the community avatar into the header icon, cropped to a circle and sized to 70 by
        // 70.
        Glide.with(applicationContext).load(avatarCommunity).centerCrop()
                .transform(CircleClassTransformHelper(this))
                .override(70, 70).into(member_community_icon)
        member_community_title.text = nameCommunity

        // For example, an idCommunity of "12" gives .../by-community-id/12/.
        val url = "https://backend.example/api/community/member/by-community-id/"+idCommunity+"/"
        // In the string templates a null xtoken or ximei becomes the text "null". The lambda runs
        // later, when the response arrives, so the dialog stays up until then.
        url.httpGet()
                .header(mutableMapOf(Pair("Content-Type", "application/json"), Pair("X-TOKEN", "$xtoken"), Pair("X-IMEI", "$ximei")))
                .responseJson{ request, response, result ->

                    Log.d(TAG, "request : " + request.url)
                    Log.d(TAG, "response : " + response)
                    Log.d(TAG, "result : " + result)

                    // Hide progress dialog
                    if(progressDialog?.isShowing as Boolean) progressDialog?.dismiss()

                    // Return data member by community
                    val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)

                    Log.d(TAG, "dataResponse : " + dataResponse)

                    if(dataResponse != null) {
                        // Members are read only when the JSON "status" field is true; any other
                        // status shows the same toast as a null result.
                        if (dataResponse.booleanFor("status")) {
                            val member = dataResponse.jsonArrayFor("data")

                            Log.d(TAG, "member : " + member)

                            // map is used only for its side effect. Each entry's id, name and
                            // url_image are copied into a new snapshot and appended, so entries
                            // from an earlier load stay in the list.
                            member.toList().map { r ->
                                val dataMember = MemberSnapshot()
                                dataMember.id = r.stringFor("id")
                                dataMember.name = r.stringFor("name")
                                dataMember.profilePicture = r.stringFor("url_image")

                                Log.d(TAG, "id : " + dataMember.id)
                                Log.d(TAG, "name : " + dataMember.name)
                                Log.d(TAG, "url_image : " + dataMember.profilePicture)

                                memberData.add(dataMember)
                            }

                            // Change set view
                            changeView(true, memberData)

                        } else {
                            toast("Data tidak ditemukan!")
                        }
                    } else {
                        toast("Data tidak ditemukan!")
                    }
                }
    }


    /**
     * Reads only the row whose ID is "1" and takes ID_USER, TOKEN and IMEI from its first row. A
     * null or empty cursor leaves the fields unchanged, and the cursor is closed either way.
     */
    fun initUserData(){
        // Get user data
        val userData = KommasDatabaseModule.readableDatabase?.query(UserTable.TABLE_NAME,
                arrayOf(UserTable.ID_USER, UserTable.TOKEN, UserTable.IMEI),
                "${UserTable.ID}=?",
                arrayOf("1"),
                null,null,null,null)

        if(userData != null && userData.moveToFirst()) {
            idUser = userData.getString(userData.getColumnIndexOrThrow(UserTable.ID_USER))
            xtoken = userData.getString(userData.getColumnIndexOrThrow(UserTable.TOKEN))
            ximei = userData.getString(userData.getColumnIndexOrThrow(UserTable.IMEI))
            Log.d(TAG, "idUser  :" + idUser)
            Log.d(TAG, "ximei  :" + ximei)
        }
        userData?.close()

    }

    /**
     * Each call builds a fresh adapter and layout manager and hides the other recycler view. The
     * isGrid parameter shadows the class field, which this method does not change.
     */
    fun changeView(isGrid: Boolean, listData: ArrayList<MemberSnapshot>) {

        if(isGrid){

            activity_member_grid_recycler_view.visibility = View.VISIBLE
            activity_member_list_recycler_view.visibility = View.GONE

            val mAdapter = MemberGridAdapter(listData)
            // Four columns, so for example ten members fill rows of 4, 4 and 2.
            val mLayoutManager = GridLayoutManager(this, 4)

            activity_member_grid_recycler_view.layoutManager = mLayoutManager
            activity_member_grid_recycler_view.adapter = mAdapter


        }else {

            activity_member_grid_recycler_view.visibility = View.GONE
            activity_member_list_recycler_view.visibility = View.VISIBLE

            val mAdapter = MemberListAdapter(listData)
            val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

            activity_member_list_recycler_view.layoutManager = mLayoutManager
            activity_member_list_recycler_view.adapter = mAdapter

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow, enabled in onCreate, closes this screen.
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

    /**
     * Inner so it can use the activity's applicationContext and startActivity. It reads its items
     * by position from the list it was given.
     */
    inner class MemberGridAdapter(val arrayList: ArrayList<MemberSnapshot>) : RecyclerView.Adapter<MemberGridAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.component_grid_view_member, parent, false)
            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // Clears any background left on a recycled holder before Glide draws the new picture.
            holder.imgView.setBackgroundResource(android.R.color.transparent)

            // Each avatar is cropped to a circle and sized to 50 by 50.
            Glide.with(applicationContext)
                    .load(arrayList[position].profilePicture)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(applicationContext))
                    .override(50, 50)
                    .into(holder.imgView)
            holder.txtView.text = arrayList[position].name

            // Open member detail
            holder.recycleLayout.setOnClickListener{

                var intent = Intent(applicationContext, MemberDetailActivity::class.java)
                intent.putExtra("idMember", arrayList[position].id)
                startActivity(intent)
            }

        }

        /**
         * The count follows the list size, but items added later are shown only when changeView
         * builds a new adapter.
         */
        override fun getItemCount(): Int {
            return arrayList.size
        }

        /**
         * Looks up the three views once per holder; each cast throws if the layout id holds a view
         * of another type.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var txtView: TextView = view.findViewById(R.id.member_grid_view_text) as TextView
            var imgView: ImageView = view.findViewById(R.id.member_grid_view_image) as ImageView
            var recycleLayout: LinearLayout = view.findViewById(R.id.component_grid_member_layout) as LinearLayout
        }
    }


    /**
     * Works like MemberGridAdapter, but uses the list item layout and its own view ids.
     */
    inner class MemberListAdapter(val arrayList: ArrayList<MemberSnapshot>) : RecyclerView.Adapter<MemberListAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.component_list_view_member, parent, false)
            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.imgView.setBackgroundResource(android.R.color.transparent)

            Glide.with(applicationContext)
                    .load(arrayList[position].profilePicture)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(applicationContext))
                    .override(50, 50)
                    .into(holder.imgView)
            holder.txtView.text = arrayList[position].name

            // Open member detail
            holder.recycleLayout.setOnClickListener{

                var intent = Intent(applicationContext, MemberDetailActivity::class.java)
                intent.putExtra("idMember", arrayList[position].id)
                startActivity(intent)
            }

        }

        override fun getItemCount(): Int {
            return arrayList.size
        }

        /**
         * Same lookups as the grid holder, using the list layout's ids.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var txtView: TextView = view.findViewById(R.id.member_list_view_text) as TextView
            var imgView: ImageView = view.findViewById(R.id.member_list_view_image) as ImageView
            var recycleLayout: LinearLayout = view.findViewById(R.id.component_list_member_layout) as LinearLayout
        }
    }
}
