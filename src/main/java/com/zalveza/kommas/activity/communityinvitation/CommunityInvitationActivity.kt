/*
 * Fetches the community invitations for the stored user, shows them in a two-column grid, and lets
 * the user tap communities to opt out before continuing. onCreate loads the user data first,
 * because the GET URL and its headers read those fields. The grid adapter shares
 * listCommunityInvitation by reference and keeps each item's opt-out flag on its snapshot. Taps
 * add or remove quoted ids in unSelect, which the continue button checks and sendUnselectCommunity
 * posts as the request body. Back must be pressed twice within five seconds to return to login.
 */
package com.zalveza.kommas.activity.communityinvitation

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.dashboard.DashboardActivity
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.getUserData
import com.zalveza.kommas.extension.jsonArrayFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.toList
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.helper.FontsOverrideHelper
import com.zalveza.kommas.snapshot.CommunityInvitationSnapshot
import com.zalveza.kommas.snapshot.UserDataSnapshot

import kotlinx.android.synthetic.main.activity_community_invitation.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry point for this screen. Network callbacks write to the grid and the dialog, and the adapter
 * writes to unSelect.
 */
class CommunityInvitationActivity : AppCompatActivity(){

    private val TAG = CommunityInvitationActivity::class.java.simpleName
    /**
     * Filled only by the successful branch of initCommunityInvitaion. The same instance becomes
     * the adapter's arrayList, so click flags set in the grid are visible here.
     */
    private var listCommunityInvitation = ArrayList<CommunityInvitationSnapshot>()
    /**
     * Set by the first back press and cleared five seconds later by a background task.
     */
    private var doubleBackToExitPressedOnce: Boolean = false
    /**
     * Must be assigned before either network method runs, since both cast isShowing to Boolean.
     */
    private var progressDialog: ProgressDialog? = null
    private var userDataSnapshot = UserDataSnapshot()
    /**
     * Path segment of the POST URL. idUser is the path segment of the GET URL.
     */
    private var idInvitation: String? = null
    private var idUser: String? = null
    /**
     * Sent as a header only on the invitation GET, not on the POST.
     */
    private var xtoken: String? = null
    private var ximei: String? = null
    /**
     * Holds ids wrapped in double quotes. With ids 3 and 7 opted out, toString() gives ["3", "7"],
     * which is the JSON array posted as the body.
     */
    var unSelect = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_invitation)

        community_change_avatar.typeface = FontsOverrideHelper.typeFaceFont(this, 1)
        community_button_continue.typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        // Created before initCommunityInvitaion so its null-sensitive isShowing check has a dialog
        // to read.
        progressDialog = progressDialog(this@CommunityInvitationActivity, true, "Please wait ...")

        userDataSnapshot = getUserData(this)
        idUser = userDataSnapshot.idUser
        idInvitation = userDataSnapshot.idInvitation
        xtoken = userDataSnapshot.token
        ximei = userDataSnapshot.imei

        community_name_tittle.text = userDataSnapshot.fullName

        // Starts the asynchronous fetch. The grid gets its adapter later, inside the callback.
        initCommunityInvitaion()

        community_button_continue.setOnClickListener {
            Log.d(TAG, "unSelect : " + unSelect.toString())
            // With four communities listed and all four tapped, unSelect.size equals 4 and
            // continuing is blocked. If nothing is listed, the isNotEmpty guard skips this branch
            // and the empty unSelect leads to the dashboard. If nothing was opted out, the
            // dashboard opens without any request. Otherwise the opt-outs are posted.
            if(listCommunityInvitation.isNotEmpty() && unSelect.size == listCommunityInvitation.size){
                toast("Anda harus mengikuti minimal 1 komunitas!")
            }else if(unSelect.isEmpty()){
                toast("Registrasi berhasil!")
                startActivity<DashboardActivity>()
                finish()
            }else{
                sendUnselectCommunity()
            }
        }
    }

    /**
     * Fills the grid from the server. The progress dialog stays up until the callback finishes.
     */
    fun initCommunityInvitaion(){

        // Shows the dialog only when it is not already visible, so repeated calls do not stack it.
        if(!(progressDialog?.isShowing as Boolean)){
            progressDialog?.show()
        }

        val url: String = "https://backend.example/api/auth/registration/community-invitation/"+idUser

        url.httpGet()
            .header(mutableMapOf(
                "Content-Type" to "application/json",
                "X-TOKEN" to xtoken.toString(),
                "X-IMEI" to ximei.toString()
            ))
            .responseJson { _, response, result ->

                val dataResponse: JSONObject? = applicationContext?.let { checkResultForJsonObject(it, null, response, result) }

                // A null result and a false status both end with a toast and no adapter, which
                // leaves the list empty so continue goes straight to the dashboard.
                if(dataResponse != null){
                    if(dataResponse.booleanFor("status")){
                        val data: JSONArray = dataResponse.jsonArrayFor("data")
                        // Each array element becomes one snapshot with its four fields read as
                        // strings. map is used only for its side effects; its result is dropped.
                        data.toList().map {
                            Log.d("insertCommunityInvitation", "id : " + it.stringFor("id"))
                            Log.d("insertCommunityInvitation", "title : " + it.stringFor("title"))
                            Log.d("insertCommunityInvitation", "visible : " + it.stringFor("visible"))
                            Log.d("insertCommunityInvitation", "picture : " + it.stringFor("picture"))
                            Log.d("insertCommunityInvitation", "------------------------")

                            var communityInvitationSnapshot = CommunityInvitationSnapshot()
                            communityInvitationSnapshot.id = it.stringFor("id")
                            communityInvitationSnapshot.title = it.stringFor("title")
                            communityInvitationSnapshot.visible = it.stringFor("visible")
                            communityInvitationSnapshot.picture = it.stringFor("picture")

                            listCommunityInvitation.add(communityInvitationSnapshot)

                        }

                        // The adapter is attached only after the list is complete. Two columns,
                        // with a fixed-size hint.
                        val gridLayoutManager = GridLayoutManager(this, 2)
                        community_grid_view.layoutManager = gridLayoutManager
                        community_grid_view.setHasFixedSize(true)
                        val gridAdapter = CommunityInvitationGridAdapter(listCommunityInvitation)
                        community_grid_view.adapter = gridAdapter

                    }else{
                        toast("Tekan lanjutkan untuk memulai!")
                        Log.d("insertCommunityInvitation", "status : " + dataResponse.booleanFor("status"))
                    }

                }else{
                    toast("Tekan lanjutkan untuk memulai!")
                    Log.d("insertCommunityInvitation", "dataResponse null")
                }

                // Dismissed after every branch, including failures.
                if (progressDialog?.isShowing as Boolean){
                    progressDialog?.dismiss()
                }


            }


    }

    /**
     * Posts the opted-out ids to the invitation-specific URL. Called only when unSelect is
     * non-empty and is not every listed community.
     */
    fun sendUnselectCommunity(){

        if(!(progressDialog?.isShowing as Boolean)){
            progressDialog?.show()
        }

        val url: String = "https://backend.example/api/auth/registration/community-invitation/"+idInvitation

        // Unlike the GET, this request sends only a Content-Type header.
        url.httpPost()
            .header(mutableMapOf(
                "Content-Type" to "application/json"
            ))
            .body(unSelect.toString())
            .responseJson {
                _, response, result ->

                val dataResponse: JSONObject? = applicationContext?.let { checkResultForJsonObject(it, null, response, result) }

                // Dismissed before the outcome is handled, so a failure toast appears without the
                // dialog.
                if (progressDialog?.isShowing as Boolean){
                    progressDialog?.dismiss()
                }

                if(dataResponse != null){
                    // A success leaves for the dashboard. A failure keeps unSelect and the grid
                    // state, so pressing continue retries with the same body.
                    if(dataResponse.booleanFor("status")){
                        startActivity<DashboardActivity>()
                        finish()
                    }else{
                        toast("Terjadi kesalahan, coba ulangi lagi!")
                    }
                }else{
                    toast("Terjadi kesalahan, coba ulangi lagi!")
                }
            }

    }

    /**
     * The second press within the window runs the default back handling and then opens
     * LoginActivity and finishes.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            startActivity<LoginActivity>()
            finish()
            return
        }

        this.doubleBackToExitPressedOnce = true
        toast("Kembali ke halaman masuk. Data Anda bisa digunakan untuk masuk. Jika Anda yakin tekan kembali dua kali.")

        // Reset the double-back flag after five seconds
        doAsync {
            // Sleeps on a background thread, so the UI is not blocked while the window runs.
            Thread.sleep(5000)
            doubleBackToExitPressedOnce = false
        }
    }

    /**
     * Inner class, so click handlers can reach the activity's unSelect and applicationContext.
     */
    inner class CommunityInvitationGridAdapter(val arrayList: ArrayList<CommunityInvitationSnapshot>) : RecyclerView.Adapter<CommunityInvitationGridAdapter.MyViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_grid_view_community_invitation, parent, false)
            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // click true means opted out and gets the inactive border. false gets the active
            // border.
            holder.txtView.text = arrayList[position].title
            // A recycled cell takes this item's opt-out state, not the previous item's.
            holder.backgroundImage.setBackgroundResource(if (arrayList[position].click) R.drawable.border_invitation_code_oval_unactive else R.drawable.border_invitation_code_oval_active)
            // Loads the picture URL into a 70 by 70 circular image, cropped to the center.
            Glide.with(applicationContext)
                .load(arrayList[position].picture)
                .centerCrop()
                .transform(CircleClassTransformHelper(applicationContext))
                .override(70, 70)
                .into(holder.imageView)

            // Ids are stored quoted so the list's toString() forms a JSON array of strings
            holder.recycleLayout.setOnClickListener({
                // Toggles the item's state. The first tap adds the quoted id and sets click, the
                // second removes the equal string and clears it. Because both strings are built
                // the same way, remove finds the entry.
                if(!arrayList[position].click){
                    holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
                    unSelect.add('"'.toString() + arrayList[position].id.toString() + '"')
                    arrayList[position].click = true
                }else{
                    holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                    unSelect.remove('"'.toString() + arrayList[position].id.toString() + '"')
                    arrayList[position].click = false
                }
            })

        }

        override fun getItemCount(): Int {
            return arrayList.size
        }

        /**
         * Looks up the four child views once per inflated cell, so binding does not search again.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
            var txtView: TextView = view.findViewById(R.id.component_grid_view_text) as TextView
            var imageView: ImageView = view.findViewById(R.id.component_grid_view_image) as ImageView
            var recycleLayout: LinearLayout = view.findViewById(R.id.component_grid_view_community_selected_layout) as LinearLayout
            var backgroundImage: RelativeLayout = view.findViewById(R.id.component_grid_view_community_layout) as RelativeLayout
        }
    }
}
