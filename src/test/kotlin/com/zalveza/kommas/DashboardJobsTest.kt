/*
 * Robolectric tests of the dashboard after login: the nav header, the refresh of the local
 * community table on each start, switching sections, the event list built from events posted to
 * the backend, the community grid, and member search with its tag pickers. The helpers open a
 * section from the drawer and idle the main looper, read one-column SQL results, and rebuild the
 * shown fragment's view by detaching and re-attaching it. They also choose an item from an
 * AutoCompleteTextView by committing it as a completion.
 */
package com.zalveza.kommas

import android.app.Activity
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.CompletionInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import com.github.kittinunf.fuel.httpPost
import com.zalveza.kommas.activity.dashboard.DashboardActivity
import com.zalveza.kommas.activity.dashboard.search.SearchActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.extension.insertToDB
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {

    private fun showCommunities(dashboard: Activity) {
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_community, 0)
        // Runs the work posted by the menu action, so the new section is in place before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The shown section's view taken down and built again, as a detach and attach do: its list once loaded. */
    private fun rebuilt(dashboard: AppCompatActivity, list: Int): RecyclerView {
        val fragments = dashboard.supportFragmentManager
        val shown = fragments.findFragmentById(R.id.dashboard_frame_layout)!!
        // commitNow makes the teardown and the rebuild synchronous, so the lookup below finds the
        // new RecyclerView.
        fragments.beginTransaction().detach(shown).commitNow()
        fragments.beginTransaction().attach(shown).commitNow()
        return dashboard.findViewById<RecyclerView>(list).also { waitFor("the rebuilt list") { it.adapter != null } }
    }

    /**
     * Returns column 0 of each row as a string; use closes the cursor even if reading throws.
     */
    private fun query(sql: String) = KommasDatabaseModule.readableDatabase!!.rawQuery(sql, null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun dashboardShowsUserSwitchesSectionsAndOpensMenuScreens() = withBackend {
        val dashboard = loginAs("budi@kommas.example", "budi123") as AppCompatActivity
        assertEquals(listOf("Budi Santoso"), texts(dashboard.window.decorView, R.id.text_nav_header))
        val stored = "SELECT id_community FROM communityinvitation ORDER BY 1"
        // ORDER BY 1 sorts the ids, so the check doesn't depend on insert order.
        waitFor("the community table") { query(stored) == listOf("1", "2") }
        // The next start replaces what is stored with the server's list.
        insertToDB(JSONObject().put("id_community", "9"), "communityinvitation")
        // A second DashboardActivity start must drop the locally inserted id 9 and keep only the
        // server's 1 and 2.
        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        waitFor("the refreshed community table") { query(stored) == listOf("1", "2") }

        fun section() = "${dashboard.supportActionBar!!.title} " +
                dashboard.supportFragmentManager.findFragmentById(R.id.dashboard_frame_layout)!!.javaClass.simpleName
        // The label joins the action bar title and the fragment's class name; the event section
        // shows first.
        assertEquals("WORO WoroFragment", section())
        // The stand-in answers only after the community section was left again.
        synchronized(it) {
            // The switch to communities, the back press and the return to events all run while
            // holding the monitor of the withBackend argument.
            showCommunities(dashboard)
            assertEquals("COMMUNITY CommunityFragment", section())
            dashboard.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("WORO WoroFragment", section())
        }
        // The event list's adapter is awaited only after the lock is released.
        waitFor("the event list") { dashboard.findViewById<RecyclerView>(R.id.list_view_woro).adapter != null }
        // Each menu item is clicked in turn; the first entry of opened is the class it started.
        assertEquals(listOf("SearchActivity", "ProfileActivity", "InviteMemberActivity"),
                listOf(R.id.menu_search, R.id.profile_dashboard, R.id.invite_member_dashboard).map {
                    shadowOf(dashboard).clickMenuItem(it)
                    opened(dashboard)[0]
                })
    }

    /** An event sent to the stand-in as the create screen sends it, through Fuel. */
    private fun postEvent(token: String, title: String, date: String, icon: String, emergency: Boolean) =
            "https://woro.example/api/event/".httpPost().header("X-TOKEN" to token).body(JSONObject(
                    "{descriptions: '', banner: '', creator: 'Budi Santoso', latitude: '-6.9', longitude: '107.6', communityTarget: {id: '1'}}")
                    .put("title", title).put("address", "Jl. $title").put("dateStart", date).put("icons", icon).put("emergency", emergency)
                    .toString()).response()

    @Test
    fun eventListShowsEventsAndOpensThem() = withBackend { backend ->
        loginAs("budi@kommas.example", "budi123")
        val token = userRow("token")
        // Two events are posted with this user's token: one with icon 3 and no emergency flag, and
        // one with icon 0 that is flagged as an emergency.
        postEvent(token, "Reuni", "2026-03-05T18:30:00.000Z", "3", false)
        postEvent(token, "Banjir", "2026-11-21T07:00:00.000Z", "0", true)

        // A fresh dashboard loads the events just posted.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val list = dashboard.findViewById<RecyclerView>(R.id.list_view_woro)
        waitFor("the event list") { list.adapter != null }
        val rows = items(list)
        // Row 0 is the first event posted. Its month abbreviation and two-digit day come from its
        // dateStart.
        assertEquals(listOf("Mar", "05", "Reuni", "Jl. Reuni", "Budi Santoso"), texts(rows[0], R.id.list_view_month, R.id.list_view_date,
                R.id.list_view_content, R.id.list_view_address, R.id.list_view_create_by))
        // Icon code 3 shows the cafe drawable.
        assertEquals(R.drawable.icon_cafe, shadowOf(rows[0].findViewById<ImageView>(R.id.list_view_label_icon).drawable).createdFromResId)
        // An emergency event gets the emergency border; the other event gets the default one.
        assertEquals(listOf(R.drawable.border_default, R.drawable.border_emergency), rows.map { shadowOf(it.background).createdFromResId })

        rows[1].performClick()
        // The detail intent carries the id the backend holds for the second event.
        assertEquals(listOf("WoroDetailActivity", backend.woros().getJSONObject(1).getString("id")), opened(dashboard, "idworo"))
        dashboard.findViewById<View>(R.id.fab_woro_create).performClick()
        // The create button passes the user's full name as an extra.
        assertEquals(listOf("CreateWoroActivity", "Budi Santoso"), opened(dashboard, "fullname"))
        // After its view is rebuilt, the list still holds both events.
        assertEquals(2, rebuilt(dashboard, R.id.list_view_woro).adapter!!.itemCount)
    }

    @Test
    fun communityGridShowsTheUsersCommunities() = withBackend {
        val dashboard = loginAs("budi@kommas.example", "budi123")
        showCommunities(dashboard)
        waitFor("the community grid") { dashboard.findViewById<RecyclerView>(R.id.grid_view_community).adapter != null }
        val tiles = items(dashboard.findViewById(R.id.grid_view_community))
        // The grid holds the user's two communities, and the second tile opens the detail for
        // idcommunity 2.
        assertEquals(listOf("Alumni Bandung", "Kommas Jakarta"), tiles.flatMap { texts(it, R.id.community_grid_view_text) })
        tiles[1].performClick()
        assertEquals(listOf("CommunityDetailActivity", "2"), opened(dashboard, "idcommunity"))
        assertEquals(2, rebuilt(dashboard as AppCompatActivity, R.id.grid_view_community).adapter!!.itemCount)
    }

    /** A tap on the field, then on the item in its drop-down. */
    private fun pick(search: Activity, field: Int, item: String) = search.findViewById<AutoCompleteTextView>(field).run {
        // Commits the item at its adapter position, as choosing that row does. first throws if the
        // drop-down doesn't offer the item.
        performClick()
        onCommitCompletion(CompletionInfo(0, (0 until adapter.count).first { adapter.getItem(it) == item }, item))
    }

    @Test
    fun searchFindsMembersByNameAndTags() = withBackend {
        val dashboard = loginAs("budi@kommas.example", "budi123")
        shadowOf(dashboard).clickMenuItem(R.id.menu_search)
        val screen = Robolectric.buildActivity(SearchActivity::class.java, nextStarted(dashboard)).setup()
        val search = screen.get()
        val name = search.findViewById<EditText>(R.id.search_member_name)
        name.setText("sari")
        pick(search, R.id.search_member_location, "Bandung")
        pick(search, R.id.search_member_location, "Jakarta Selatan")
        // Picking the same location twice must not add a second tag: once the first chip is
        // removed, only this location is left in the intent.
        pick(search, R.id.search_member_location, "Jakarta Selatan")
        pick(search, R.id.search_member_profession, "SMA Negeri 8")
        val tags = search.findViewById<ViewGroup>(R.id.search_tag_member_location)
        // The tag chips sit two levels inside the tag container.
        fun tagViews() = (tags.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        // Clicking the first chip removes the first picked location.
        tagViews().getChildAt(0).performClick()
        search.findViewById<View>(R.id.search_btn_cari).performClick()
        // The search intent carries the picked tags as string array-list extras.
        val criteria = nextStarted(search)
        assertEquals(listOf("Jakarta Selatan"), criteria.getStringArrayListExtra("memberLocationListTag"))
        assertEquals(listOf("SMA Negeri 8"), criteria.getStringArrayListExtra("memberProfessionListTag"))

        val result = launch(criteria)
        val grid = result.findViewById<RecyclerView>(R.id.activity_search_result_grid_recycler_view)
        waitFor("the results") { grid.adapter != null }
        val found = items(grid)
        assertEquals(listOf("Sari Dewi"), found.flatMap { texts(it, R.id.member_grid_view_text) })
        found[0].performClick()
        assertEquals(listOf("MemberDetailActivity", "2"), opened(result, "idMember"))

        // Back on the search screen the form starts blank.
        screen.pause().resume()
        // Both the name and the tag container are emptied.
        assertEquals(listOf("", 0), listOf(name.text.toString(), tags.childCount))
        pick(search, R.id.search_member_location, "Malang")
        // After the reset, one picked location gives exactly one chip.
        assertEquals(1, tagViews().childCount)
        name.setText("sari")
        search.findViewById<View>(R.id.search_btn_cari).performClick()
        val none = launch(nextStarted(search))
        // A search that matches no member shows the not-found view and toast, and hides the grid.
        waitFor("the not-found view") { none.findViewById<View>(R.id.activity_search_result_data_not_found).visibility == View.VISIBLE }
        assertEquals(View.GONE, none.findViewById<View>(R.id.activity_search_result_grid_recycler_view).visibility)
        assertEquals("Data tidak ditemukan!", ShadowToast.getTextOfLatestToast())
    }
}
