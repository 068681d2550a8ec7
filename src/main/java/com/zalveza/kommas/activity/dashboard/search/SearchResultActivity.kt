/*
 * Runs a member search from the name, location tags, profession tags and isWoro flag passed in the
 * launching Intent, and shows the matches as a four-column grid. onCreate reads the extras and
 * calls initSearchResult. initSearchResult first loads the stored token and IMEI through
 * initUserData, then posts a JSON body and handles the reply in Fuel's callback. A successful
 * reply fills memberData, which setSearchResult hands by reference to MemberGridAdapter; any other
 * reply hides the grid and shows the not-found view. The progress dialog is shown before the
 * request and dismissed when the reply arrives, whatever its outcome.
 */
package com.zalveza.kommas.activity.dashboard.search

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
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
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.android.extension.responseJson
import com.zalveza.kommas.R
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.jsonArrayFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.toList
import com.zalveza.kommas.activity.memberdetail.MemberDetailActivity
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.snapshot.MemberSnapshot

import kotlinx.android.synthetic.main.activity_search_result.*
import org.jetbrains.anko.toast
import org.json.JSONObject

class SearchResultActivity : AppCompatActivity() {

    private val TAG = SearchResultActivity::class.java.simpleName
    private var memberName: String? = null
    private var locationTagsList: ArrayList<String> = ArrayList()
    private var professionTagsList: ArrayList<String> = ArrayList()
    private var isWoro = true
    private var memberData: ArrayList<MemberSnapshot> = ArrayList()
    /**
     * Created in onCreate before initSearchResult runs, because initSearchResult reads isShowing
     * on it.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Both are filled by initUserData and stay null if no user row is found; the request headers
     * then carry the text "null" from toString().
     */
    private var xtoken: String? = null
    private var ximei: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        progressDialog = progressDialog(true, "Please wait ...")

        memberName = intent.getStringExtra("memberName")
        locationTagsList = intent.getStringArrayListExtra("memberLocationListTag")
        professionTagsList = intent.getStringArrayListExtra("memberProfessionListTag")
        // Defaults to true when the extra is absent.
        isWoro = intent.getBooleanExtra("isWoro", true)

        Log.d(TAG, "memberName : " + memberName)
        for (i in locationTagsList.indices) {
            Log.d(TAG, "locationTagsList " + i + " : " + locationTagsList[i])
        }
        Log.d(TAG, "isWoro : " + isWoro)
        for (i in professionTagsList.indices) {
            Log.d(TAG, "professionTagsList " + i + " : " + professionTagsList[i])
        }

        initSearchResult()
    }

    /**
     * Reads the token and IMEI of the user row whose ID column equals "1". Only the first matching
     * row is used, and the cursor is closed whether or not a row was found. If the readable
     * database is null, the query is skipped and both fields keep their previous values.
     */
    fun initUserData() {
        val db = KommasDatabaseModule.getReadableDatabase()
        val cursor = db?.query(
            UserTable.TABLE_NAME, arrayOf<String>(
                UserTable.ID_USER,
                UserTable.TOKEN,
                UserTable.IMEI
            ), UserTable.ID + "=?",
            arrayOf("1"), null, null, null, null
        )

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                xtoken = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TOKEN))
                ximei = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.IMEI))
            }
            cursor.close()
        }
    }

    fun initSearchResult() {

        // Shows the dialog only if it is not already up, so a repeated call does not show it
        // twice.
        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }

        // Must run before the headers are built below, because they read xtoken and ximei.
        initUserData()

        val dataJson = JSONObject()
        val locationJson = JSONObject()
        val professionJson = JSONObject()

        // Each tag is keyed by its index as a string, so ["A", "B"] becomes {"0":"A","1":"B"}. An
        // empty list leaves an empty object, which is still sent.
        if (!locationTagsList.isEmpty()) {
            for (i in locationTagsList.indices) {
                locationJson.put(i.toString(), locationTagsList[i])
            }

        }

        if (!professionTagsList.isEmpty()) {
            for (i in professionTagsList.indices) {
                professionJson.put(i.toString(), professionTagsList[i])
            }
        }

        // With name "Ana", one location "X" and no professions, the body is
        // {"name":"Ana","location":{"0":"X"},"profession":{}}. With org.json, a null memberName
        // leaves the name key out.
        dataJson.put("name", memberName)
        dataJson.put("location", locationJson)
        dataJson.put("profession", professionJson)
        val jsonSearch = dataJson.toString()
        Log.d(TAG, "jsonSearch : " + jsonSearch)
        "https://search-service.example/api/community/search".httpPost()
            .header(
                mutableMapOf(
                    "Content-Type" to "application/json",
                    "X-TOKEN" to xtoken.toString(),
                    "X-IMEI" to ximei.toString()
                )
            )
            .body(jsonSearch)
            .responseJson { _, response, result ->
                if (progressDialog?.isShowing as Boolean) {
                    // Dismissed before the result is inspected, so the dialog closes on success,
                    // failure and not-found alike.
                    progressDialog?.dismiss()
                }

                // The reply counts as found only when this gives a non-null object whose status is
                // true. Both other paths show the same toast and swap the grid for the not-found
                // view.
                val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)
                Log.d(TAG, "dataResponse : " + dataResponse)
                if (dataResponse != null) {
                    val status = dataResponse?.booleanFor("status")
                    if (status!!) {
                        val data = dataResponse?.jsonArrayFor("data")
                        Log.d(TAG, "member : " + data)
                        // Each element of "data" becomes one MemberSnapshot built from its id,
                        // fullName and profilePicture fields. It is appended to memberData in
                        // reply order; map is used here only for this side effect.
                        data?.toList()?.map {
                            val id = it.stringFor("id")
                            val name = it.stringFor("fullName")
                            val profilePicture = it.stringFor("profilePicture")

                            //Creating object to store the fetched data
                            val memberSnapshot = MemberSnapshot()
                            memberSnapshot.id = id
                            memberSnapshot.name = name
                            memberSnapshot.profilePicture = profilePicture

                            Log.d(TAG, "id : " + memberSnapshot.id)
                            Log.d(TAG, "fullName : " + memberSnapshot.name)
                            Log.d(TAG, "profilePicture : " + memberSnapshot.profilePicture)

                            memberData?.add(memberSnapshot)
                        }

                        // Runs after the loop, so the adapter receives the full list at once.
                        setSearchResult()
                    } else {
                        toast("Data tidak ditemukan!")
                        activity_search_result_grid_recycler_view.visibility = View.GONE
                        activity_search_result_data_not_found.visibility = View.VISIBLE
                    }
                } else {
                    toast("Data tidak ditemukan!")
                    activity_search_result_grid_recycler_view.visibility = View.GONE
                    activity_search_result_data_not_found.visibility = View.VISIBLE
                }
            }
    }

    fun setSearchResult() {
        // The adapter keeps the same list object as memberData, not a copy.
        val gridAdapter = MemberGridAdapter(memberData)
        // Four cells per row.
        val gridLayoutManager = GridLayoutManager(this, 4)
        activity_search_result_grid_recycler_view.layoutManager = gridLayoutManager
        activity_search_result_grid_recycler_view.adapter = gridAdapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        // Other menu items fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Binds each MemberSnapshot to one grid cell, showing a round avatar and the name; tapping the
     * cell opens MemberDetailActivity.
     */
    inner class MemberGridAdapter(val arrayList: ArrayList<MemberSnapshot>) : RecyclerView.Adapter<MemberGridAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberGridAdapter.MyViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.component_grid_view_member, parent, false)

            return MyViewHolder(v);
        }

        override fun onBindViewHolder(holder: MemberGridAdapter.MyViewHolder, position: Int) {

            // Clears any background left on a recycled image view before the new picture loads.
            holder.imgView.setBackgroundResource(android.R.color.transparent)
            // The picture is center-cropped, made round by CircleClassTransformHelper and sized to
            // 50 by 50 pixels. Passing applicationContext ties the load to the application's
            // lifecycle rather than this activity's.
            Glide.with(applicationContext)
                .load(arrayList[position].profilePicture)
                .centerCrop()
                .transform(CircleClassTransformHelper(applicationContext))
                .override(50, 50)
                .into(holder.imgView)

            holder.txtView.text = arrayList[position].name

            // The listener captures position as it was at bind time and sends that member's id
            // under "idMember".
            holder.recycleLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val intent = Intent(applicationContext, MemberDetailActivity::class.java)
                    intent.putExtra("idMember", arrayList[position].id)
                    startActivity(intent)
                }
            })
        }

        override fun getItemCount(): Int {
            return arrayList.size
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var txtView: TextView
            var imgView: ImageView
            var recycleLayout: LinearLayout

            /**
             * The three views are looked up once per holder, so each later bind reuses them
             * instead of searching the layout again.
             */
            init {

                txtView = view.findViewById<View>(R.id.member_grid_view_text) as TextView
                imgView = view.findViewById<View>(R.id.member_grid_view_image) as ImageView
                recycleLayout = view.findViewById<View>(R.id.component_grid_member_layout) as LinearLayout
            }
        }

    }
}
