/*
 * Hosts a navigation drawer that swaps two fragments in a frame and exposes logout, search,
 * profile and invite-member actions. The cached user fields (name, avatar, token, IMEI) are loaded
 * by initUserData before the drawer header and the network calls read them, and they are reloaded
 * each time the drawer opens. Drawer selections set navItemIndex and CURRENT_TAG, and
 * loadHomeFragment then turns that pair into a checked menu item, a toolbar title and a tagged
 * fragment. At start the activity also refreshes the locally stored community list from the
 * server. Logout blanks the stored user row and hands over to the login screen.
 */
package com.zalveza.kommas.activity.dashboard

import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.httpGet
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.dashboard.community.CommunityFragment
import com.zalveza.kommas.activity.dashboard.search.SearchActivity
import com.zalveza.kommas.activity.dashboard.woro.WoroFragment
import com.zalveza.kommas.activity.invitemember.InviteMemberActivity
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.activity.profile.ProfileActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.CommunityInvitationTable
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.checkResultForJsonObject
import com.zalveza.kommas.extension.clearDB
import com.zalveza.kommas.extension.getColumns
import com.zalveza.kommas.extension.getUserData
import com.zalveza.kommas.extension.insertToDB
import com.zalveza.kommas.extension.jsonArrayFor
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.toList
import com.zalveza.kommas.extension.updateToDB
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.helper.CustomTypefaceSpanHelper
import com.zalveza.kommas.helper.FontsOverrideHelper
import com.zalveza.kommas.snapshot.UserDataSnapshot

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONArray
import org.json.JSONObject

class DashboardActivity : AppCompatActivity() {

    private val TAG = DashboardActivity::class.java.simpleName
    private var drawer: DrawerLayout? = null
    private var toolbar: Toolbar? = null

    /**
     * These tags serve both as fragment-manager tags and, upper-cased, as the toolbar title.
     */
    private val TAG_WORO = "Woro"
    private val TAG_COMMUNITY = "Community"
    private val TAG_LOGOUT = "Logout"

    /**
     * Sent as the X-TOKEN and X-IMEI headers on every request here and passed to search; filled
     * only by initUserData.
     */
    private var xtoken: String? = null
    private var ximei: String? = null

    private var idUser: String? = null
    private var fullName: String? = null
    private var avatar: String? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Position of the selected drawer item; 0 maps to the Woro fragment and 1 to Community, and it
     * must stay paired with CURRENT_TAG.
     */
    private var navItemIndex: Int = 0
    private var CURRENT_TAG = TAG_WORO
    /**
     * Only read in onBackPressed and never changed in this file, so back always returns to Woro
     * first.
     */
    private var shouldLoadHomeFragOnBackPress = true
    private var listTags: List<String> = listOf()

    /**
     * Last user row read by initUserData; the individual fields below are copied out of it.
     */
    private var userDataSnapshot: UserDataSnapshot = UserDataSnapshot()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)


        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        progressDialog = progressDialog(this, true, "Please wait ...")
        // Must run before loadNavHeader, which reads avatar and fullName from the fields this
        // fills.
        initUserData()

        drawer = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        drawer?.addDrawerListener(toggle)
        toggle.syncState()

        loadNavHeader()
        setUpNavigationView()

        val navView: NavigationView = findViewById(R.id.nav_view)
        val menu = navView.menu
        // Re-titles every top-level drawer item and every item of a non-empty submenu with the
        // custom font.
        for (i in 0 until menu.size()) {
            val mi: MenuItem = menu.getItem(i)

            //for applying a font to subMenu ...
            val submi = mi.subMenu
            if (submi != null && submi.size() > 0) {
                for (j in 0 until submi.size()) {
                    val subMenuItem = submi.getItem(j)
                    applyFontToMenuItem(subMenuItem)
                }
            }
            //the method we have create in activity
            applyFontToMenuItem(mi)
        }

        // On a fresh start the Woro fragment is shown; on recreation the fragment manager restores
        // the fragment that was shown, so adding it here would replace it.
        if (savedInstanceState == null) {
            navItemIndex = 0
            CURRENT_TAG = TAG_WORO
            loadHomeFragment()
        }

        // Started on every onCreate, so the community table is refreshed from the server whenever
        // the activity is created.
        initSubscribeCommunity()

    }

    /**
     * Fills the drawer header from the cached fields; called on create and on every drawer open,
     * so it must tolerate being run repeatedly on the same views.
     */
    private fun loadNavHeader() {

        val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val navImage: ImageView = headerView.findViewById(R.id.image_nav_header)
        Log.d(TAG, "loadNavHeader avatar: $avatar")

        // "-" is the placeholder logout writes into the user row, so a signed-out or blank avatar
        // keeps the layout's default background instead of loading an image.
        if (avatar != "-" && avatar != "") {
            navImage.setBackgroundResource(android.R.color.transparent)
            val builder = Glide.with(applicationContext)
                    .load(avatar)
                    .centerCrop()
            // The avatar is scaled to 100 by 100 and cropped to a circle before being shown.
            builder.transform(CircleClassTransformHelper(applicationContext))
                    .override(100, 100)
                    .into(navImage)
        }

        // Both the header image and the name close the drawer and open the profile screen.
        navImage.setOnClickListener {
            drawer?.closeDrawers()
            startActivity<ProfileActivity>()
        }

        val navName: TextView = headerView.findViewById(R.id.text_nav_header)
        navName.typeface = FontsOverrideHelper.typeFaceFont(this, Typeface.BOLD)
        Log.d(TAG, "loadNavHeader fullName : $fullName")
        navName.text = fullName

        navName.setOnClickListener {
            drawer?.closeDrawers()
            startActivity<ProfileActivity>()
        }

    }

    private fun setUpNavigationView() {


        val navigationView: NavigationView = findViewById(R.id.nav_view)
        // Woro and Community only update the index and tag; loadHomeFragment below does the actual
        // switch. Logout leaves the index unchanged, so loadHomeFragment finds the current
        // fragment by its tag and only closes the drawer.
        navigationView.setNavigationItemSelectedListener { menuItem ->

            when (menuItem.itemId) {
                R.id.nav_woro -> {
                    navItemIndex = 0
                    CURRENT_TAG = TAG_WORO
                }
                R.id.nav_community -> {
                    navItemIndex = 1
                    CURRENT_TAG = TAG_COMMUNITY
                }

                R.id.nav_logout -> {
                    drawer?.closeDrawers()
                    actionLogout()
                }
                else -> {
                }
            }

            // loadHomeFragment then calls selectNavMenu, which marks the item at navItemIndex as
            // checked.
            menuItem.isChecked = !menuItem.isChecked

            loadHomeFragment()

            // Returning true tells NavigationView the selection was handled.
            true
        }


        val actionBarDrawerToggle = object : ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }

            // Re-reading the user row on each open lets changes made elsewhere, such as a new name
            // or avatar from the profile screen, appear in the header.
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                initUserData()
                loadNavHeader()
            }
        }

        drawer?.addDrawerListener(actionBarDrawerToggle)

        actionBarDrawerToggle.syncState()
    }

    /**
     * Menu check and title are set before the early return, so they stay in sync even when no
     * fragment is replaced.
     */
    private fun loadHomeFragment() {
        selectNavMenu()
        setToolbarTitle()

        // A fragment already attached under the same tag is kept as is; for example, choosing Woro
        // while Woro is shown only closes the drawer and creates no new fragment.
        if (supportFragmentManager.findFragmentByTag(CURRENT_TAG) != null) {
            drawer?.closeDrawers()

            return
        }

        // Replaces whatever is in the frame and tags it with CURRENT_TAG, which is how the check
        // above finds it next time.
        val mPendingRunnable = {
            val fragment = getHomeFragment()
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit)
            fragmentTransaction.replace(R.id.dashboard_frame_layout, fragment, CURRENT_TAG)
            fragmentTransaction.commitAllowingStateLoss()
        }

        // The runnable is run directly on the calling thread, so the transaction is committed
        // before the drawer closes.
        Runnable { mPendingRunnable() }.run()

        drawer?.closeDrawers()
        // Asks the framework to rebuild the toolbar menu through onCreateOptionsMenu.
        invalidateOptionsMenu()

    }

    /**
     * Any index other than 1 falls back to WoroFragment.
     */
    private fun getHomeFragment(): Fragment {
        return when (navItemIndex) {
            0 -> {
                WoroFragment()
            }
            1 -> {
                CommunityFragment()
            }

            else -> WoroFragment()
        }
    }

    private fun setToolbarTitle() {
        // For example "Community" becomes "COMMUNITY".
        supportActionBar?.title = CURRENT_TAG.toUpperCase()
    }

    private fun selectNavMenu() {
        // Relies on the menu's item order matching navItemIndex: position 0 must be Woro and
        // position 1 Community.
        findViewById<NavigationView>(R.id.nav_view).menu.getItem(navItemIndex).isChecked = true
    }

    /**
     * Asks the server to end the session, and only on a success status wipes the local user row
     * and opens the login screen; any other outcome keeps the user signed in and shows a toast.
     */
    fun actionLogout() {

        if (!(progressDialog?.isShowing as Boolean)) progressDialog?.show()

        val URL = "https://app.example/api/auth/logout"
        val headerMap = mutableMapOf<String, String>()
        headerMap["Content-Type"] = "application/json"
        // A null token or IMEI is sent as the text "null", since Kotlin's toString on a null
        // reference gives that string.
        headerMap["X-TOKEN"] = xtoken.toString()
        headerMap["X-IMEI"] = ximei.toString()

        URL.httpGet().header(headerMap)
                .responseJson { _, response, result ->
                    val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)

                    // The dialog is dismissed before the result is checked, so it closes on
                    // success and on failure alike.
                    if (progressDialog?.isShowing as Boolean) progressDialog?.dismiss()

                    if (dataResponse != null) {
                        if (dataResponse.booleanFor("status")) {

                            // Only the row with ID 1 is overwritten, so the code assumes that row
                            // holds the signed-in user.
                            val where = "${UserTable.ID} = ?"
                            val whereArgs = arrayOf("1")
                            val updateJson = JSONObject()
                            // Every text column gets "-", the placeholder loadNavHeader checks
                            // for, and the two shared flags get 0.
                            updateJson.put(UserTable.ID_INVITATION, "-")
                            updateJson.put(UserTable.ID_USER, "-")
                            updateJson.put(UserTable.GENDER, "-")
                            updateJson.put(UserTable.DATA_STATUS, "-")
                            updateJson.put(UserTable.FULL_NAME, "-")
                            updateJson.put(UserTable.PHONE, "-")
                            updateJson.put(UserTable.AVATAR, "-")
                            updateJson.put(UserTable.IMEI, "-")
                            updateJson.put(UserTable.PROFESSION, "-")
                            updateJson.put(UserTable.OPTION, "-")
                            updateJson.put(UserTable.POSITION, "-")
                            updateJson.put(UserTable.EMAIL, "-")
                            updateJson.put(UserTable.LOGIN_STATUS, "-")
                            updateJson.put(UserTable.TYPE, "-")
                            updateJson.put(UserTable.DOMICILE_STREET1, "-")
                            updateJson.put(UserTable.DOMICILE_STREET2, "-")
                            updateJson.put(UserTable.DOMICILE_CITY, "-")
                            updateJson.put(UserTable.DOMICILE_PROVINCE, "-")
                            updateJson.put(UserTable.DOMICILE_ZIP, "-")
                            updateJson.put(UserTable.DOMICILE_PHONE, "-")
                            updateJson.put(UserTable.PROFESSION_STREET1, "-")
                            updateJson.put(UserTable.PROFESSION_STREET2, "-")
                            updateJson.put(UserTable.PROFESSION_CITY, "-")
                            updateJson.put(UserTable.PROFESSION_PROVINCE, "-")
                            updateJson.put(UserTable.PROFESSION_ZIP, "-")
                            updateJson.put(UserTable.PROFESSION_PHONE, "-")
                            updateJson.put(UserTable.DOMICILE_SHARED, 0)
                            updateJson.put(UserTable.PROFESSION_SHARED, 0)
                            updateJson.put(UserTable.TOKEN, "-")
                            updateJson.updateToDB(UserTable.TABLE_NAME, where, whereArgs)

                            startActivity<LoginActivity>()
                            // finish removes the dashboard so back from the login screen cannot
                            // return to it.
                            finish()

                        } else {
                            toast("Terjadi kesalahan, coba ulangi lagi!")
                        }
                    } else {
                        Log.d(TAG, "dataResponse null")
                        toast("Terjadi kesalahan, coba ulangi lagi!")
                    }
                }

    }

    /**
     * Reads the stored user through getUserData and copies the fields the header and requests use;
     * callers must run it before reading idUser, fullName, avatar, xtoken or ximei.
     */
    fun initUserData() {
        userDataSnapshot = getUserData(this)
        idUser = userDataSnapshot.idUser
        fullName = userDataSnapshot.fullName
        avatar = userDataSnapshot.avatar
        xtoken = userDataSnapshot.token
        ximei = userDataSnapshot.imei
    }

    fun initSubscribeCommunity() {
        val db = KommasDatabaseModule.writableDatabase
        // All columns are queried, but only whether a first row exists decides the branch.
        val cursor: Cursor? = db?.query(
                CommunityInvitationTable.TABLE_NAME,
                CommunityInvitationTable.TABLE_NAME.getColumns(),
                null, null, null, null, null, null)

        // Existing rows are replaced once the server's list arrives; an empty table is only
        // fetched. Either way a successful reply leaves the table holding the latest server list.
        if (cursor != null && cursor.moveToFirst()) {
            Log.d(TAG, "initCommunityInvitation cursor not null")
            updateSubscribeCommunity()
        } else {
            Log.d(TAG, "initCommunityInvitation cursor null")
            insertSubscribeCommunity()
        }

        // The cursor is closed right after the branch is chosen; the request started in either
        // branch does not use it.
        cursor?.close()
    }

    fun updateSubscribeCommunity() {
        // The stored rows stay until a successful reply replaces them, so a failed request keeps
        // them.
        insertSubscribeCommunity()
    }

    /**
     * Fetches the communities for idUser and rebuilds the local community table from the reply's
     * "data" array.
     */
    fun insertSubscribeCommunity() {

        // idUser is interpolated as is, so a null id puts the text "null" into the path.
        val URL = "https://app.example/api/community/user/$idUser"
        val headerMap = mutableMapOf<String, String>()
        headerMap["Content-Type"] = "application/json"
        headerMap["X-TOKEN"] = xtoken.toString()
        headerMap["X-IMEI"] = ximei.toString()

        URL.httpGet().header(headerMap)
                .responseJson { _, response, result ->
                    val dataResponse = applicationContext?.checkResultForJsonObject(null, response, result)

                    if (dataResponse != null) {
                        // A reply whose status is false is only logged, and the table keeps its
                        // current rows.
                        if (dataResponse.booleanFor("status")) {


                            val data: JSONArray = dataResponse.jsonArrayFor("data")
                            // One row per array element. The table is cleared first, so a
                            // second reply replaces the rows of the first instead of adding to them.
                            clearDB(CommunityInvitationTable.TABLE_NAME)
                            for (x in data.toList()) {

                                val insertJson = JSONObject()
                                x.apply {
                                    Log.d("insertCommunityInvitation", "id : ${x.stringFor("id")}")
                                    Log.d("insertCommunityInvitation", "title : ${x.stringFor("title")}")
                                    Log.d("insertCommunityInvitation", "visible : ${x.stringFor("visible")}")
                                    Log.d("insertCommunityInvitation", "picture : ${x.stringFor("profilePicturePath")}")
                                    Log.d("insertCommunityInvitation", "------------------------")
                                    // Each element's id, title, visible and profilePicturePath are
                                    // stored as strings; for example, a three-element array gives
                                    // three rows.
                                    insertJson.put(CommunityInvitationTable.ID_COMMUNITY, x.stringFor("id"))
                                    insertJson.put(CommunityInvitationTable.TITLE, x.stringFor("title"))
                                    insertJson.put(CommunityInvitationTable.VISIBLE, x.stringFor("visible"))
                                    insertJson.put(CommunityInvitationTable.PICTURE, x.stringFor("profilePicturePath"))
                                    insertToDB(insertJson, CommunityInvitationTable.TABLE_NAME)
                                }


                            }

                        } else {
                            // A reply that fails to parse or carries status false changes nothing
                            // locally.
                            Log.d("insertCommunityInvitation", "status : ${dataResponse.booleanFor("status")}")
                        }
                    } else {
                        Log.d("insertCommunityInvitation", "dataResponse null")
                    }
                }
    }

    /**
     * The font is loaded from the asset file on every call, once per menu item.
     */
    fun applyFontToMenuItem(mi: MenuItem) {
        val font = Typeface.createFromAsset(assets, "fonts/DINCondensedBold.ttf")
        val newTitle = SpannableString(mi.title)
        // The span covers the whole title, from 0 to its length, so every character is drawn in
        // the asset font.
        newTitle.setSpan(CustomTypefaceSpanHelper("", font), 0, newTitle.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mi.title = newTitle
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.dashboard_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_search -> {
                // Only the search screen gets the token and IMEI as extras; profile and
                // invite-member are started without them.
                val i = Intent(this, SearchActivity::class.java).apply {
                    putExtra("xtoken",xtoken)
                    putExtra("ximei",ximei)
                }
                startActivity(i)
                true
            }

            R.id.profile_dashboard -> {
                startActivity<ProfileActivity>()
                true
            }

            R.id.invite_member_dashboard -> {
                startActivity<InviteMemberActivity>()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Order of back handling: an open drawer is closed first; otherwise any screen other than Woro
     * goes back to Woro; only on Woro does back leave the activity. For example, on Community one
     * back press shows Woro and a second one exits.
     */
    override fun onBackPressed() {
        if (drawer?.isDrawerOpen(GravityCompat.START) as Boolean) {
            drawer?.closeDrawer(GravityCompat.START)
        } else {
            if (shouldLoadHomeFragOnBackPress) {
                if (navItemIndex != 0) {
                    navItemIndex = 0
                    CURRENT_TAG = TAG_WORO
                    loadHomeFragment()
                    return
                }
            }
            super.onBackPressed()
            // finish is called after the default handling so the activity is closed even if the
            // default did not close it.
            finish()
        }
    }
}
