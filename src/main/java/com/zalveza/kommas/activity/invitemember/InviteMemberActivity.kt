/*
 * Presents a form for inviting a person into one or more communities: a grid of communities read
 * from the local invitation table, plus name, email and phone fields. Tapping a grid cell toggles
 * that community's id in communitySelected and its snapshot's selected flag. The send button runs
 * checkInviteForm, which validates the fields and passes them to sendInviteMember. That method
 * loads the stored user's id, token and IMEI through initUserData, posts a JSON body with those
 * values as headers, and on a positive status clears the form and rebuilds the grid through
 * initCommunity.
 */
package com.zalveza.kommas.activity.invitemember

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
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
import com.zalveza.kommas.R
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.CommunityInvitationTable
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.snapshot.CommunitySnapshot

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_invite_member.*
import org.jetbrains.anko.toast
import org.json.JSONArray
import org.json.JSONObject

class InviteMemberActivity: AppCompatActivity() {

    private val TAG: String = InviteMemberActivity::class.java.simpleName

    private var idCommunity = ""
    /**
     * Community ids chosen in the grid, as strings. The adapter's click handler adds and removes
     * entries, checkInviteForm requires at least one, and sendInviteMember copies them into the
     * request's communities array.
     */
    var communitySelected = ArrayList<String>()
    /**
     * Prefix that the phone field is filled with on focus. Validation treats a field holding only
     * this prefix as no number entered.
     */
    private val codeCountry = "62"

    /**
     * Filled by initUserData just before each request. They stay null, or keep earlier values,
     * when no user row is found.
     */
    private var idUser: String? = null
    private var xtoken: String? = null
    private var ximei: String? = null
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_member)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        progressDialog = progressDialog(true, "Please wait ...")

        // The grid is loaded once at creation and again after each successful invite.
        initCommunity()

        // When the empty field gains focus, it gets the country code with the cursor placed after
        // it. A number typed earlier stays.
        invite_member_phone.setOnFocusChangeListener { _, focus ->
            if (focus && invite_member_phone.text.isEmpty()) {
                invite_member_phone?.setText(codeCountry)
                invite_member_phone?.setSelection(codeCountry.length)
            }
        }

        invite_member_button_send.setOnClickListener {
            checkInviteForm()
        }

        invite_member_button_cancel.setOnClickListener {
            finish()
        }

    }

    fun initCommunity() {
        // The dialog is shown only if it is not already visible, so a call from the request
        // callback does not show it twice.
        if (!progressDialog?.isShowing!!) {
            progressDialog?.show()
        }

        val communityData = ArrayList<CommunitySnapshot>()

        val cursor = KommasDatabaseModule.readableDatabase?.query(CommunityInvitationTable.TABLE_NAME, arrayOf(
                CommunityInvitationTable.ID_COMMUNITY,
                CommunityInvitationTable.TITLE,
                CommunityInvitationTable.VISIBLE,
                CommunityInvitationTable.PICTURE),
                null, null, null, null, null, null)

        Log.d(TAG, "initCommunityInvitation cursor count : ${cursor?.count}")
        if (cursor != null && cursor.moveToFirst()) {
            // Reads every row: the loop starts at the row reached by moveToFirst and breaks when
            // moveToNext reports that no row is left.
            while (true) {
                val communitySnapshot = CommunitySnapshot().apply {
                    id = cursor.getString(cursor.getColumnIndexOrThrow(CommunityInvitationTable.ID_COMMUNITY))
                    title = cursor.getString(cursor.getColumnIndexOrThrow(CommunityInvitationTable.TITLE))
                    icon = cursor.getString(cursor.getColumnIndexOrThrow(CommunityInvitationTable.PICTURE))
                }

                Log.d(TAG, "id : ${communitySnapshot.id}")
                Log.d(TAG, "title : ${communitySnapshot.title}")
                Log.d(TAG, "visible : ${communitySnapshot.visible}")
                Log.d(TAG, "picture : ${communitySnapshot.icon}")
                Log.d(TAG, "------------------------")

                communityData.add(communitySnapshot)
                if (!cursor.moveToNext()) break
            }
            cursor.close()

            // Reached only when at least one row exists. An empty table or a null cursor takes the
            // else branch, which shows the empty view instead of the grid.
            invite_member_community?.visibility = View.VISIBLE
            invite_member_community_empty?.visibility = View.GONE

            val communityAdapter = CommunityAdapter(communityData)

            // Three communities per grid row.
            val gridLayoutManager = GridLayoutManager(this, 3)
            invite_member_community?.layoutManager = gridLayoutManager
            invite_member_community?.adapter = communityAdapter
        } else {
            cursor?.close()
            toast("Data tidak ditemukan!")

            invite_member_community?.visibility = View.GONE
            invite_member_community_empty?.visibility = View.VISIBLE
        }

        if (progressDialog?.isShowing!!) {
            progressDialog?.dismiss()
        }
    }

    fun checkInviteForm() {
        // Every check below runs, and a later failure overwrites errorMessage and focusView. Only
        // the last failing check is reported, so a missing name wins over the contact and
        // community errors. The community check sets no focusView, so when it fails alone no field
        // gets focus.
        var cancel = false
        var focusView: View? = null
        var errorMessage = "Error"

        // Cek Komunitas
        if (communitySelected.isEmpty()) {
            errorMessage = "Komunitas wajib diisi"
            cancel = true
        }

        // Cek Nomor Ponsel dan Email
        if (TextUtils.isEmpty(invite_member_email.text) && TextUtils.isEmpty(invite_member_phone.text)) {
            errorMessage = "Email atau nomor HP wajib diisi"
            focusView = invite_member_email
            cancel = true
        } else if (!TextUtils.isEmpty(invite_member_email.text)) {
            if (!isValidEmail(invite_member_email.text.toString())) {
                errorMessage = "Format email tidak benar"
                focusView = invite_member_email
                cancel = true
            }
        } else {
            // Example: "62" alone is rejected, "6281234" (7 characters) fails the length check,
            // and "628123456789" (12 characters) passes.
            if (invite_member_phone.text.toString() == codeCountry) {
                errorMessage = "Nomor HP tidak benar"
                focusView = invite_member_phone
                cancel = true
            } else if (invite_member_phone.text.toString().length < 11) {
                errorMessage = "Nomor HP tidak benar"
                focusView = invite_member_phone
                cancel = true
            }
        }

        // Cek Nama
        if (TextUtils.isEmpty(invite_member_name.text.toString())) {
            errorMessage = "Nama wajib diisi"
            focusView = invite_member_name
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
            toast(errorMessage)
        } else {
            // Blank email and a phone equal to the bare prefix become null. For example, a valid
            // email with a phone field still holding "62" from the focus prefill sends phone as
            // null.
            var name: String? = null
            var email: String? = null
            var phone: String? = null

            name = invite_member_name.text.toString()
            if (!TextUtils.isEmpty(invite_member_email.text)) {
                email = invite_member_email.text.toString()
            }
            if (!TextUtils.isEmpty(invite_member_phone.text) && invite_member_phone.text.toString() != codeCountry) {
                phone = invite_member_phone.text.toString()
            }

            sendInviteMember(name, email, phone)
        }
    }

    fun initUserData() {

        // Selects only the row whose ID is "1"; columns are read from the first match if there is
        // one.
        val cursor = KommasDatabaseModule.readableDatabase?.query(UserTable.TABLE_NAME, arrayOf(
                UserTable.ID_USER,
                UserTable.TOKEN,
                UserTable.IMEI),
                UserTable.ID+"=?", arrayOf("1"),
                null, null, null, null)

        if (cursor != null && cursor.moveToFirst()) {
            idUser = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.ID_USER))
            xtoken = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TOKEN))
            ximei = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.IMEI))

            Log.d(TAG, "idUser  :$idUser")
            Log.d(TAG, "ximei  :$ximei")
        }
        cursor?.close()
    }

    fun sendInviteMember(name: String, email: String?, phone: String?) {
        if (!progressDialog?.isShowing!!) {
            progressDialog?.show()
        }

        // Credentials are reloaded before every send, so headers and invitedBy use the current
        // stored values.
        initUserData()

        val dataJson = JSONObject()

        val arrayJson = JSONArray()
        // Copies the selected ids in list order. An empty list gives the empty range 0..-1, but
        // checkInviteForm has already required at least one id.
        for (index in 0..(communitySelected.size - 1)) {
            arrayJson.put(communitySelected[index])
        }

        Log.d(TAG, "communitySelectec : $communitySelected")
        Log.d(TAG, "communitySelectec : $arrayJson")

        // With org.json, putting a null value removes the key, so a missing email or phone is left
        // out of the body rather than sent as null.
        dataJson.apply {
            put("fullName", name)
            put("email", email)
            put("mobilePhone", phone)
            put("invitedBy", idUser)
            put("communities", arrayJson)
        }

        val jsonInviteMember = dataJson.toString()

        Log.d(TAG, "jsonInviteMember : $jsonInviteMember")
        "https://invite-service.example/api/community/invitation/invite".httpPost()
                .header(mutableMapOf(
                        "Content-Type" to "application/json",
                        "X-IMEI" to "$ximei",
                        "X-TOKEN" to "$xtoken"
                ))
                .body(jsonInviteMember)
                .responseJson { _, response, result ->
                    val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)
                    if (progressDialog?.isShowing!!) {
                        progressDialog?.dismiss()
                    }

                    if (dataResponse != null) {
                        Log.d(TAG, "invite message : ${dataResponse.stringFor("message")}")
                        // Only a true status counts as success. The fields and selections are
                        // cleared and the grid is reloaded from the table, which shows the dialog
                        // again and dismisses it.
                        if (dataResponse.booleanFor("status")) {
                            invite_member_name?.setText("")
                            invite_member_email?.setText("")
                            invite_member_phone?.setText("")
                            communitySelected.clear()
                            initCommunity()
                            invite_member_name?.requestFocus()
                            toast("Undang anggota berhasil")
                        } else {
                            toast("Terjadi kesalahan, coba ulangi lagi!")
                        }
                    } else {
                        toast("Terjadi kesalahan, coba ulangi lagi!")
                    }
                }
    }

    /**
     * matches() requires the whole input to fit the email pattern, not just a part of it.
     */
    fun isValidEmail(email: CharSequence?): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Holds the list it is given, so the snapshots' selected flags persist while cells are
     * recycled. The flags last only as long as this adapter, because initCommunity builds a new
     * list and a new adapter each time.
     */
    inner class CommunityAdapter(private val horizontalList: ArrayList<CommunitySnapshot>) : RecyclerView.Adapter<CommunityAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.component_grid_view_community_invitation, parent, false)

            return MyViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return horizontalList.size
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // A rebound cell shows its row's own selection, which is what the request sends.
            holder.backgroundImage.setBackgroundResource(if (horizontalList[position].selected) R.drawable.border_invitation_code_oval_active else R.drawable.border_invitation_code_oval_unactive)
            holder.textCommunity.text = horizontalList[position].title
            // Loads the community picture into the cell's icon, centre-cropped, passed through
            // CircleClassTransformHelper and sized to 70 by 70.
            Glide.with(applicationContext)
                    .load(horizontalList[position].icon)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(applicationContext))
                    .override(70, 70)
                    .into(holder.iconCommunity)

            holder.layoutCommunity.setOnClickListener {
                // The click listener reads the row through the bound position. The snapshot's
                // selected flag and communitySelected must change together, or the grid highlight
                // and the ids sent would disagree.
                if (horizontalList[position].selected) {
                    holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_unactive)
                    communitySelected.remove("${horizontalList[position].id}")
                    horizontalList[position].selected = false
                } else {
                    holder.backgroundImage.setBackgroundResource(R.drawable.border_invitation_code_oval_active)
                    communitySelected.add("${horizontalList[position].id}")
                    horizontalList[position].selected = true
                }
            }
        }

        // Looks up the cell's four views once per inflated item. backgroundImage shows the
        // selected or unselected drawable, and layoutCommunity receives the taps.
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var iconCommunity: ImageView = view.findViewById(R.id.component_grid_view_image)
            var textCommunity: TextView = view.findViewById(R.id.component_grid_view_text)
            var layoutCommunity: LinearLayout = view.findViewById(R.id.component_grid_view_community_selected_layout)
            var backgroundImage: RelativeLayout = view.findViewById(R.id.component_grid_view_community_layout)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's up arrow, enabled in onCreate, closes the screen and consumes the
            // event. Other items go to the default handling.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // After the default back handling, finish is called so the screen closes.
        super.onBackPressed()
        finish()
    }

}
