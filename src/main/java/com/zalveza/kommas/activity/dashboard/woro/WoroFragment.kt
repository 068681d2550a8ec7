/*
 * Shows the stored user's woro events in a RecyclerView and sends vote or participation changes
 * for a single event. Each time the view is created, initWoroList loads the user's id, name, token
 * and imei from the local database through initUserData. It then fetches the event list with the
 * token and imei as headers, refills listWoro from the reply's "data" array and passes it to
 * showWoroList, which attaches a new adapter. changeStatus posts a vote or participant flag for
 * one event and hands a success boolean to its caller's callback. One progress dialog is shared by
 * both requests: it is shown before a request and dismissed when a reply arrives.
 */
package com.zalveza.kommas.activity.dashboard.woro

import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.createworo.CreateWoroActivity
import com.zalveza.kommas.activity.worodetail.WoroDetailActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.getWoroIcon
import com.zalveza.kommas.extension.getMonth
import com.zalveza.kommas.extension.jsonArrayFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.splitDate
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.toList
import com.zalveza.kommas.snapshot.WoroSnapshot

import org.json.JSONException
import org.json.JSONObject

class WoroFragment : Fragment() {
    private val TAG  = WoroFragment::class.java.simpleName

    /**
     * Built in onViewCreated and shared by both requests; show is skipped when it is already
     * visible, so overlapping requests share one dialog and the first reply to arrive dismisses
     * it.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * These four stay null until initUserData fills them. Since toString on a null String gives
     * "null", a request built earlier sends that text in its headers.
     */
    private var fullname            : String? = null
    private var xtoken              : String? = null
    private var ximei               : String? = null
    private var idUser              : String? = null

    /**
     * The adapter receives this same ArrayList, so clearing and refilling it in initWoroList also
     * changes the rows an earlier adapter holds.
     */
    private var listWoro            = ArrayList<WoroSnapshot>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_woro, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before initWoroList runs, because initWoroList reads isShowing on it straight
        // away.
        progressDialog =  progressDialog(activity!!, true, "Please wait ...")

        // Button Action
        getView().findViewById<FloatingActionButton>(R.id.fab_woro_create).setOnClickListener {
            // The fields are read when the button is tapped, so the extras carry the loaded user
            // values once initUserData has run.
            val intent = Intent(activity, CreateWoroActivity::class.java)
            intent.putExtra("fullname", fullname)
            intent.putExtra("ximei", ximei)
            intent.putExtra("xtoken", xtoken)

            startActivity(intent)
        }

        // Initialize
        initWoroList()
    }

    /**
     * Reads only the first row whose ID column equals "1", taking four columns. If the database is
     * null or no row matches, the fields keep whatever values they already had.
     */
    fun initUserData() {
        var result : Cursor? = null
        val db = KommasDatabaseModule.readableDatabase
        val sqlWhere = UserTable.ID + "=?"
        val sqlArgs = arrayOf("1")

        // Query
        result = db?.query(
                UserTable.TABLE_NAME,
                arrayOf(
                        UserTable.ID_USER,
                        UserTable.FULL_NAME,
                        UserTable.TOKEN,
                        UserTable.IMEI
                ),
                sqlWhere,
                sqlArgs,
                null,
                null,
                null,
                null
        )

        // moveToFirst is false on an empty result, so the column lookups and reads only happen
        // when a row exists.
        if (result != null && result.moveToFirst()) {
            val idCol = result.getColumnIndexOrThrow(UserTable.ID_USER)
            val fullnameCol = result.getColumnIndexOrThrow(UserTable.FULL_NAME)
            val xtokenCol = result.getColumnIndexOrThrow(UserTable.TOKEN)
            val ximeiCol = result.getColumnIndexOrThrow(UserTable.IMEI)

            idUser = result.getString(idCol)
            fullname = result.getString(fullnameCol)
            xtoken = result.getString(xtokenCol)
            ximei = result.getString(ximeiCol)

            Log.d(TAG, "idUser  :" + idUser)
            Log.d(TAG, "fullname  :" + fullname)
            Log.d(TAG, "ximei  :" + ximei)
        }
        // The cursor is closed whether or not a row was read.
        result?.close()
    }

    /**
     * Runs on every onViewCreated, so returning to this fragment with a new view reloads the list
     * from the server.
     */
    fun initWoroList() {

        // Show Progress Dialog
        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }

        // Get Data User
        initUserData()

        "https://events.example/api/event/".httpGet().header(
                mutableMapOf(
                        "Content-Type"  to "application/json",
                        "X-TOKEN"       to xtoken.toString(),
                        "X-IMEI"        to ximei.toString()
                )
        ).responseJson { _, response, result ->
                    if (progressDialog?.isShowing as Boolean) {
                        // Dismissed first, so the dialog closes even when the reply turns out to
                        // be unusable.
                        progressDialog?.dismiss()
                    }

                        val dataResponse : JSONObject?

                        val check = view?.context?.checkResultForJsonObject(
                                null,
                                response,
                                result
                        )

                        // A null check, including when the fragment has no view because its section
                        // was left before the reply came, ends the callback with the list unchanged.
                        if (check != null) {
                            dataResponse = check
                        } else {
                            return@responseJson
                        }

                        val status = dataResponse.booleanFor("status")
                        // A false status changes nothing: listWoro keeps its old items and no new
                        // adapter is set.
                        if (status) {

                            val jsonArray = dataResponse.jsonArrayFor("data")
                            // Replaces what an earlier load of this fragment put in the list.
                            listWoro.clear()
                            // map is used only for its side effect. Each element of the array
                            // becomes one WoroSnapshot, appended in array order, and the mapped
                            // list is discarded.
                            jsonArray.toList().map {

                                val woroModel = WoroSnapshot()

                                //      Main Field
                                woroModel.id            = it.stringFor("id")
                                woroModel.title         = it.stringFor("title")
                                woroModel.description   = it.stringFor("description")
                                woroModel.address       = it.stringFor("address")
                                woroModel.icon          = it.stringFor("icon")
                                woroModel.createBy      = it.stringFor("createBy")
                                woroModel.dateStart     = it.stringFor("dateStart")
                                woroModel.timeStart     = it.stringFor("timeStart")
                                // The JSON keys "voted" and "participated" fill the vote and
                                // participate fields.
                                woroModel.vote          = it.booleanFor("voted")
                                woroModel.participate   = it.booleanFor("participated")
                                woroModel.emergency     = it.booleanFor("emergency")

                                Log.d(TAG, "id : " + woroModel.id)
                                Log.d(TAG, "title : " + woroModel.title)
                                Log.d(TAG, "dateStart : " + woroModel.dateStart)
                                Log.d(TAG, "timeStart : " + woroModel.timeStart)
                                Log.d(TAG, "emergency : " + woroModel.emergency)

                                Log.d(TAG, "------------------------")

                                listWoro.add(woroModel)
                            }

                            Log.d(TAG, "akhir initWoroList")
                            // Called only after every element has been added. For example, a
                            // "data" array of three events gives listWoro size 3, and the new
                            // adapter reports 3 rows.
                            showWoroList()
                        }
                }
    }

    /**
     * Sets a new adapter and a vertical, non-reversed LinearLayoutManager on every call, replacing
     * the previous ones. Reaching this from initWoroList means view?.context was non-null when the
     * reply was checked, so getView() had a view at that point.
     */
    fun showWoroList() {

        val listAdapter = WoroListAdapter(listWoro)

        // Recycle View
        // Layout Manager
        val listLayoutManager = LinearLayoutManager(activity, LinearLayout.VERTICAL, false)

        getView().findViewById<RecyclerView>(R.id.list_view_woro).layoutManager = listLayoutManager
        getView().findViewById<RecyclerView>(R.id.list_view_woro).adapter = listAdapter
    }

    /**
     * vote chooses both the body key and the endpoint. For example, vote=true, status=true and
     * idEvent "7" send {"event":"7","user":idUser,"vote":true} to the vote path. vote=false puts
     * status under "participant" and posts to the participant path. With Android's JSONObject,
     * putting a null value removes that key, so a null idEvent or idUser leaves it out of the
     * body.
     */
    @Throws(JSONException::class)
    fun changeStatus(
            vote        : Boolean,
            status      : Boolean,
            idEvent     : String?,
            operation   : (chooseStatus: Boolean) -> Unit
    ) {

        // Show Progress Dialog
        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }

        var dataJson  = JSONObject()
        dataJson.put("event"        , idEvent)
        dataJson.put("user"         , idUser)

        if (vote) {
            dataJson.put("vote"      , status)
        } else {
            dataJson.put("participant"      , status)
        }

        // The string is built once and used both for the log and as the request body.
        val jsonChangeStatus= dataJson.toString()

        // Logging
        Log.d(TAG, "jsonChangeStatus : " + jsonChangeStatus)

        var urlRequest  = ""
        if (vote) {
            urlRequest   = "https://events.example/api/event/response/vote"
        } else {
            urlRequest   = "https://events.example/api/event/response/participant"
        }

        urlRequest.httpPost().header(
                mutableMapOf(
                        "Content-Type"  to "application/json",
                        "X-TOKEN"       to xtoken.toString(),
                        "X-IMEI"        to ximei.toString()
                )
        ).body(jsonChangeStatus).responseJson { _, response, result ->
                    if (progressDialog?.isShowing as Boolean) {
                        progressDialog?.dismiss()
                    }

                    var dataResponse: JSONObject?

                    val check = context?.checkResultForJsonObject(
                            null,
                            response,
                            result)

                    if (check != null) {
                        dataResponse = check
                    } else {
                        // No usable response: report failure
                        operation.invoke(false)
                        return@responseJson
                    }

                    // The server's "status" boolean is passed to operation unchanged. The caller
                    // therefore gets true only when the server reports success.
                    val statusResponse = dataResponse.booleanFor("status")

                    // Logging
                    Log.d("changeStatus", "statusResponse : " + statusResponse)

                    operation.invoke(statusResponse)
                }
    }

    /**
     * Declared inner so the row click handler can use the fragment's activity and startActivity.
     */
    inner class WoroListAdapter (
            val arrayList: ArrayList<WoroSnapshot>
    ) : RecyclerView.Adapter<WoroFragment.WoroListAdapter.MyViewHolder>() {

        /**
         * Looks up each row's views once, when the row is inflated, so every later bind reuses
         * them.
         */
        inner class MyViewHolder(
                view: View
        ) : RecyclerView.ViewHolder(view) {
            var month           = view.findViewById<View>(R.id.list_view_month) as TextView
            var date            = view.findViewById<View>(R.id.list_view_date) as TextView
            var content         = view.findViewById<View>(R.id.list_view_content) as TextView
            var address         = view.findViewById<View>(R.id.list_view_address) as TextView
            var createBy        = view.findViewById<View>(R.id.list_view_create_by) as TextView
            var labelIcon       = view.findViewById<View>(R.id.list_view_label_icon) as ImageView
            var layoutList      = view.findViewById<View>(R.id.list_view_layout) as LinearLayout
            var recycleLayout   = view.findViewById<View>(R.id.component_list_view_woro) as LinearLayout
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(
                            R.layout.component_list_view_woro,
                            parent,
                            false
                    )
            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // dateStart goes through toString, so a null value reaches getMonth as the text
            // "null".
            holder.month.text = getMonth(arrayList[position].dateStart.toString())
            // Only an empty dateStart shows "-". Any other value, including "null", has the third
            // element of splitDate's result used as the day.
            if(arrayList[position].dateStart.toString() != "") {
                holder.date.text = arrayList[position].dateStart.toString().splitDate()[2]
            } else {
                holder.date.text = "-"
            }
            holder.content.text = arrayList[position].title
            holder.address.text = arrayList[position].address
            holder.createBy.text = arrayList[position].createBy
            // The icon name is cast to String and turned into a drawable resource id by
            // getWoroIcon.
            holder.labelIcon.setImageResource(getWoroIcon(arrayList[position].icon as String))

            // The emergency flag picks the row's border drawable. Both branches set it, because a
            // recycled row may still carry the other border.
            if (arrayList[position].emergency) {
                holder.recycleLayout.setBackgroundResource(R.drawable.border_emergency)
            } else {
                holder.recycleLayout.setBackgroundResource(R.drawable.border_default)
            }

            // The position is captured when the row is bound. A tap opens WoroDetailActivity with
            // that row's event id as the "idworo" extra.
            holder.recycleLayout.setOnClickListener {
                val idWoro = arrayList[position].id.toString()

                val intent = Intent(activity, WoroDetailActivity::class.java)
                intent.putExtra("idworo", idWoro)

                startActivity(intent)
            }
        }

        override fun getItemCount(): Int {
            // arrayList is listWoro itself, so the row count follows whatever initWoroList last
            // put in it.
            return arrayList.size
        }
    }
}
