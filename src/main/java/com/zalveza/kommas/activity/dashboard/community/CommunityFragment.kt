/*
 * Shows the user's communities as a three-column grid of round icons and titles, and opens a
 * detail screen when one is tapped. When the view is created, the fragment builds a progress
 * dialog and calls initCommunityData. That method first reads the stored user id, token and IMEI
 * through initUserData, then sends a GET request that carries the token and IMEI as headers. The
 * reply's data array is turned into CommunitySnapshot objects kept in communityData, and
 * showCommunityGrid hands that same list to the inner adapter.
 */
package com.zalveza.kommas.activity.dashboard.community

import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpGet
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.communitydetail.CommunityDetailActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.integerFor
import com.zalveza.kommas.extension.jsonArrayFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.toList
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.snapshot.CommunitySnapshot

import kotlinx.android.synthetic.main.fragment_community.view.*
import org.jetbrains.anko.toast

class CommunityFragment : Fragment() {
    private val TAG = CommunityFragment::class.java.simpleName
    /**
     * Filled only by the reply handler in initCommunityData; the grid adapter reads this same list
     * object, not a copy.
     */
    private var communityData : ArrayList<CommunitySnapshot> = ArrayList()
    private var progressDialog : ProgressDialog? = null

    /**
     * These three stay null until initUserData finds the stored user row; they supply the request
     * path and headers.
     */
    private var idUser : String? = null
    private var xtoken : String? = null
    private var ximei : String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_community, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be created before initCommunityData runs, because that method shows this dialog at
        // once.
        progressDialog = activity.progressDialog(true, "Please wait ...")
        initCommunityData()
    }

    fun initUserData() {
        val db : SQLiteDatabase? = KommasDatabaseModule.readableDatabase

        // Selects only the id, token and IMEI columns of the row whose ID is "1"; with no such
        // row, moveToFirst is false and the fields keep their earlier values.
        val data : Cursor? = db?.query(UserTable.TABLE_NAME, arrayOf(UserTable.ID_USER, UserTable.TOKEN, UserTable.IMEI), UserTable.ID + "=?", arrayOf("1"), null, null, null, null)
        data?.apply {
            if (moveToFirst()) {
                val idUserColIndex = getColumnIndexOrThrow(UserTable.ID_USER)
                idUser = getString(idUserColIndex)

                val xtokenColIndex = getColumnIndexOrThrow(UserTable.TOKEN)
                xtoken = getString(xtokenColIndex)

                val ximeiColIndex = getColumnIndexOrThrow(UserTable.IMEI)
                ximei = getString(ximeiColIndex)

                Log.d(TAG, "idUser  :" + idUser)
                Log.d(TAG, "ximei  :" + ximei)
            }
            // Closes the cursor whether or not a row was found.
            close()
        }
    }

    fun initCommunityData () {

        // Shows the dialog unless it is already up, so a repeat call does not show it twice.
        if (!(progressDialog?.isShowing as Boolean)) progressDialog?.show()

        // Runs synchronously before the URL is built, because the path and headers need the values
        // it sets; a null idUser becomes the text null in the path.
        initUserData()
        val url = "https://api.example/api/community/user/${idUser}"

        url.httpGet()
                .header(mutableMapOf("Content-Type" to "application/json",
                        "X-TOKEN" to "$xtoken",
                        "X-IMEI" to "$ximei"))
                .responseJson { _, response, result ->

                    if (progressDialog?.isShowing as Boolean)
                        // The dialog is dismissed before the reply is checked, so it also closes
                        // when the request fails.
                        progressDialog?.dismiss()

                    // The section was left before the reply came: there is no grid to fill.
                    if (view == null) return@responseJson

                    // A null result from checkResultForJsonObject, or a null context, leads to the
                    // else branch that only shows a toast.
                    val dataResponse = context?.checkResultForJsonObject(null, response, result)

                    if (dataResponse != null) {
                        // Only a true status field counts as success; otherwise the list and the
                        // grid are left as they were.
                        if (dataResponse.booleanFor("status")) {
                            val data = dataResponse.jsonArrayFor("data")

                            val temp = data.toList()
                            // Replaces what an earlier load of this fragment put in the list.
                            this.communityData.clear()
                            // map is used only for its side effect: each JSON element becomes one
                            // CommunitySnapshot, appended to communityData in reply order.
                            temp.map {
                                val communityData = CommunitySnapshot()
                                communityData.id = it.stringFor("id")
                                communityData.icon = it.stringFor("profilePicturePath")
                                communityData.title = it.stringFor("title")
                                communityData.status = it.stringFor("status")
                                communityData.visible = it.booleanFor("visible")
                                communityData.whatsapp = it.stringFor("whatsapp")
                                communityData.telegram = it.stringFor("telegram")
                                communityData.memberCount = it.integerFor("memberCount")

                                Log.d(TAG, "id : " + communityData.id)
                                Log.d(TAG, "title : " + communityData.title)
                                Log.d(TAG, "------------------------")
                                this.communityData.add(communityData)
                            }
                            Log.d(TAG, "akhir initWoroList")
                            // The grid is rebuilt after each successful load, so a new adapter
                            // replaces the old one instead of being notified.
                            showCommunityGrid()
                        } else {

                            activity.toast("Data tidak ditemukan!")
                            Log.d(TAG, "status : " + dataResponse.booleanFor("status"))
                        }
                    } else {
                        activity.toast("Data tidak ditemukan!")
                        Log.d(TAG, "dataResponse null")
                    }
                }
    }

    fun showCommunityGrid(){

        // Three columns, so seven communities, for example, fill two full rows and one cell of a
        // third.
        val mLayoutManager = GridLayoutManager(activity, 3)
        view.grid_view_community.layoutManager = mLayoutManager
        view.grid_view_community.setHasFixedSize(true)
        // The adapter gets the fragment's own list, so it shows whatever the last successful load
        // put there.
        val eventGridAdapter = CommunityGridAdapter(communityData)

        view.grid_view_community.adapter = eventGridAdapter
    }

    inner class CommunityGridAdapter (val arrayList: ArrayList<CommunitySnapshot>) : RecyclerView.Adapter<CommunityGridAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.component_grid_view_community, parent, false)
            return MyViewHolder(v)
        }

        override fun getItemCount(): Int {
            return arrayList.size
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.txtView.text = arrayList[position].title
            // Clears the background before Glide loads the image into a possibly recycled view.
            holder.imageView.setBackgroundResource(android.R.color.transparent)

            // Crops the icon to its centre, applies the circle transform, and sizes the result to
            // 70 by 70 pixels.
            Glide.with(this@CommunityFragment.context)
                    .load(arrayList[position].icon)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(context))
                    .override(70,70)
                    .into(holder.imageView)


            // handling click event
            holder.recycleLayout.setOnClickListener {

                // position is captured when the row is bound; a null id is passed on as the text
                // null.
                val idCommunity = "${arrayList[position].id}"

                val intent = Intent(this@CommunityFragment.activity, CommunityDetailActivity::class.java)
                // The community id travels under the extra key idcommunity.
                intent.putExtra("idcommunity", idCommunity)

                startActivity(intent)

            }

        }

        /**
         * Looks up the title, icon and clickable layout once per holder, so each bind reuses them.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var txtView: TextView = view.findViewById(R.id.community_grid_view_text) as TextView
            var imageView: ImageView = view.findViewById(R.id.community_grid_view_image) as ImageView
            var recycleLayout: LinearLayout = view.findViewById(R.id.component_grid_community_layout) as LinearLayout
        }
    }
}
