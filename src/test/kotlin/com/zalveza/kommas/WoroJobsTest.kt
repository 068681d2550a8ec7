/*
 * Tests the woro (event) screens under Robolectric with a backend running, logged in as Budi. A
 * shared create helper fills the two-page create form the way a person would, optionally checking
 * each "missing" toast first, and then sends it. The tests check what reaches the backend, how the
 * event shows in the dashboard list and in the detail screen, that voting and taking part toggle,
 * that the creator can edit, and that another member sees neither the edit button nor Budi's own
 * state. Lists fill asynchronously, so rows are always waited for before they are touched.
 */
package com.zalveza.kommas

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.github.kittinunf.fuel.core.Method
import com.google.android.gms.location.places.ui.PlacePicker
import com.zalveza.kommas.activity.dashboard.DashboardActivity
import com.zalveza.kommas.activity.worodetail.WoroDetailActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.CommunityInvitationTable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WoroJobsTest {


    /**
     * The item view at this adapter position once the list has bound it.
     */
    private fun row(a: Activity, list: Int, position: Int): View {
        val rv = a.findViewById<RecyclerView>(list)
        // waitFor runs the main looper, which lets the list load and lay out.
        waitFor("row $position") { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps a row's view; the list rebinds (and so records the choice) on its next layout. */
    private fun tap(a: Activity, list: Int, position: Int, view: Int) {
        // Clicks a view inside the row, not the row itself.
        row(a, list, position).findViewById<View>(view).performClick()
        // Runs the looper so the rebinding that shows the choice happens before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The resource id the image's drawable was created from, so icons can be compared with
     * R.drawable ids.
     */
    private fun iconOf(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    /** Logs Budi in and waits until the dashboard has cached his two communities. */
    private fun dashboard(): Activity {
        // Budi's login ends on the dashboard.
        val dash = loginAs("budi@kommas.example", "budi123")
        // The dashboard saves his communities in the background; the create form reads them from
        // this table, so it waits for both rows.
        waitFor("communities cached") {
            KommasDatabaseModule.readableDatabase!!.rawQuery("SELECT * FROM ${CommunityInvitationTable.TABLE_NAME}", null).use { it.count } == 2
        }
        // Returned only once both rows are in the table.
        return dash
    }

    /**
     * Opens the create form from the event list's button and fills it as a person would, picking
     * community 2; with [checks], first presses on with each field still empty and reads its message.
     */
    private fun create(dash: Activity, checks: Boolean) {
        // The create button on the dashboard starts the form.
        dash.click(R.id.fab_woro_create)
        // The form, launched with the intent the dashboard started.
        val form = launch(nextStarted(dash))
        // Presses the button with the current field still empty and expects its message, but only
        // when checks is set; Continue unless another button is given.
        fun missing(message: String, button: Int = R.id.create_woro_button_continue) {
            if (checks) form.click(button).also { assertEquals(message, toast()) }
        }
        // Every field is empty, so the title is reported first.
        missing("Judul wajib diisi")
        form.findViewById<EditText>(R.id.create_woro_title).setText("Kerja bakti")
        missing("Isi wajib diisi")
        form.findViewById<EditText>(R.id.create_woro_content).setText("Bersih-bersih taman")
        missing("Lokasi wajib dipilih")
        form.click(R.id.create_woro_location)
        // The location field starts a picker for a result.
        val pick = shadowOf(form).nextStartedActivityForResult
        // The request must be a place pick.
        assertEquals(PlacePicker.ACTION_PICK_PLACE, pick.intent.action)
        // Answers with a place name, address and coordinates, as a successful pick would.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(PlacePicker.EXTRA_NAME, "Taman")
            .putExtra(PlacePicker.EXTRA_ADDRESS, "Jl. Merdeka 1").putExtra(PlacePicker.EXTRA_LATITUDE, -6.9).putExtra(PlacePicker.EXTRA_LONGITUDE, 107.6))
        // The field shows the address, not the place name.
        assertEquals("Jl. Merdeka 1", form.text(R.id.create_woro_location))
        missing("Ikon wajib dipilih")
        // Picks the icon at position 3; the event later shows icon_cafe and stores icons as "3".
        tap(form, R.id.create_woro_icon, 3, R.id.component_grid_view_create_woro_icon_image_view)
        missing("Tanggal wajib diisi")
        // Opens the date dialog.
        form.click(R.id.create_woro_date)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 4, 7) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // updateDate takes a month counted from 0, so 4 is May: 2030, 4, 7 shows as 2030-05-07.
        waitFor("date set") { form.text(R.id.create_woro_date) == "2030-05-07" }
        missing("Waktu wajib diisi")
        // Opens the time dialog.
        form.click(R.id.create_woro_time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The minute is padded to two digits: 9 and 5 show as 09:05.
        waitFor("time set") { form.text(R.id.create_woro_time) == "09:05" }
        // Ticks emergency, sent as true.
        form.findViewById<CheckBox>(R.id.create_woro_emergency).performClick()
        // Continue moves on to the second page, where communities are chosen.
        form.click(R.id.create_woro_button_continue)
        // The community check runs on Send, not Continue.
        missing("Komunitas wajib diisi", R.id.create_woro_button_send)
        // Selects the community tile at position 1.
        tap(form, R.id.create_woro_community, 1, R.id.component_grid_view_community_selected_layout)
        form.click(R.id.create_woro_button_send)
        // The form closes only after the backend has taken the event.
        waitFor("woro sent") { form.isFinishing }
        // Success is reported once the form closes.
        assertEquals("Woro berhasil dibuat!", toast())
    }

    /**
     * Runs the create form with every missing-field check, then checks the sent date, the stored
     * event and how the dashboard list shows it.
     */
    @Test
    fun createWoroShowsEachMissingFieldThenListsIt() = withBackend { backend ->
        val dash = dashboard()
        // An earlier visit picked the sixth of more communities; the device is on Jakarta time.
        dash.getSharedPreferences("community", Context.MODE_PRIVATE).edit().putInt("position", 5).commit()
        // The JVM default zone, to restore afterwards.
        val zone = TimeZone.getDefault()
        // Jakarta is UTC+7, which the sent dateStart must carry.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"))
        // The zone change must not outlast this test.
        try {
            create(dash, true)
        } finally {
            // Restored even if the creation fails.
            TimeZone.setDefault(zone)
        }
        // The last POST whose path ends in /event/ is the create request.
        val sent = requests.last { it.method == Method.POST && it.url.path.endsWith("/event/") }
        // Date, time and zone together: 2030-05-07 at 09:05 in Jakarta becomes
        // ...T09:05:00.000+07:00.
        assertEquals("2030-05-07T09:05:00.000+07:00", JSONObject(String(sent.body.toByteArray())).getString("dateStart"))
        // The first event held by the backend.
        val woro = backend.woros().getJSONObject(0)
        // Every field as stored; community is 2, the tile tapped in the form, not the position 5
        // left in the preferences.
        assertEquals("Kerja bakti|Bersih-bersih taman|Jl. Merdeka 1|-6.9|107.6|3|2030-05-07|09:05|true|2|Budi Santoso",
            listOf("title", "descriptions", "address", "latitude", "longitude", "icons", "dateStart", "timeStart", "emergency", "community", "creator")
                .joinToString("|") { woro.optString(it) })

        // The list shows it once the dashboard loads again.
        val list = launch(Intent(dash, DashboardActivity::class.java))
        // The new event is in the first row.
        val item = row(list, R.id.list_view_woro, 0)
        assertEquals("Kerja bakti", (item.findViewById<TextView>(R.id.list_view_content)).text.toString())
        // Month and day of 2030-05-07 as the list shows them.
        assertEquals("May 07", item.findViewById<TextView>(R.id.list_view_month).text.toString() + " " + item.findViewById<TextView>(R.id.list_view_date).text)
        // Icon position 3 is drawn as icon_cafe.
        assertEquals(R.drawable.icon_cafe, iconOf(item.findViewById(R.id.list_view_label_icon)))
    }

    /**
     * Opens a created event's detail, toggles vote and participation, checks a refused vote, edits
     * as the creator, then opens the event as another member and by an unknown id.
     */
    @Test
    fun detailVotesTakesPartAndEditsForItsCreatorOnly() = withBackend { backend ->
        val dash = dashboard()
        // Created without the missing-field checks.
        create(dash, false)
        // Kept to open the detail straight from an intent later.
        val id = backend.woros().getJSONObject(0).getString("id")
        // A fresh dashboard, so the list holds the new event.
        val list = launch(Intent(dash, DashboardActivity::class.java))
        // Tapping the row starts the detail screen.
        row(list, R.id.list_view_woro, 0).performClick()
        val detail = launch(nextStarted(list))
        // Details arrive from the backend, so the title is waited for.
        waitFor("detail loaded") { detail.text(R.id.woro_detail_title) == "Kerja bakti" }
        // Body, creator, address, month, day and community; no votes and no participants yet.
        assertEquals("Bersih-bersih taman|oleh Budi Santoso|Jl. Merdeka 1|May|07|dikomunitas Kommas Jakarta|0|0",
            listOf(R.id.woro_detail_body, R.id.woro_detail_creator, R.id.woro_detail_creator_address, R.id.woro_detail_month,
                R.id.woro_detail_date, R.id.woro_detail_community, R.id.woro_detail_vote, R.id.woro_detail_participate).joinToString("|") { detail.text(it) })
        // The same icon as in the list.
        assertEquals(R.drawable.icon_cafe, iconOf(detail.findViewById(R.id.woro_detail_icon)))
        // The location opens a map intent.
        detail.click(R.id.woro_detail_location)
        // A geo Uri with the coordinates and the address as a label, spaces encoded as %20.
        assertEquals("geo:-6.9,107.6?q=-6.9,107.6(Jl.%20Merdeka%201)", nextStarted(detail).dataString)

        // Each tap toggles the caller's own vote or participation.
        for ((button, count, on) in listOf(Triple(R.id.woro_detail_up, "1", R.drawable.ic_vote_on), Triple(R.id.woro_detail_up, "0", R.drawable.ic_vote_off),
                Triple(R.id.woro_detail_go, "1", R.drawable.ic_participate_on))) {
            // Each press sends one toggle for the logged-in user.
            detail.click(button)
            // The counter that belongs to the pressed button.
            val label = if (button == R.id.woro_detail_up) R.id.woro_detail_vote else R.id.woro_detail_participate
            // The count changes only once the backend has answered.
            waitFor("count $count") { detail.text(label) == count }
            // The button's icon shows the caller's own state: vote on, vote off, then taking part.
            assertEquals(on, iconOf(detail.findViewById(button)))
        }
        // A refused vote closes the progress dialog and leaves the count.
        answering("/response/vote", "{\"status\":false}") {
            // A vote whose reply is swapped for a false status.
            detail.click(R.id.woro_detail_up)
            // The progress dialog must close even though the vote is refused.
            waitFor("the dialog closed") { !ShadowDialog.getLatestDialog().isShowing }
        }
        // The count stays where it was.
        assertEquals("0", detail.text(R.id.woro_detail_vote))

        // The creator edits, on a device where nothing was picked before: the form comes filled,
        // with its icon and community chosen, and picking others replaces them.
        listOf("community", "icon").forEach { detail.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        // Budi created the event, so the edit button is available.
        detail.click(R.id.woro_detail_edit)
        // The create form, opened for editing.
        val edit = launch(nextStarted(detail))
        // The form fills after loading, so the title is waited for.
        waitFor("edit loaded") { edit.text(R.id.create_woro_title) == "Kerja bakti" }
        // Content, address, date and time come back as they were sent.
        assertEquals("Bersih-bersih taman|Jl. Merdeka 1|2030-05-07|09:05", listOf(R.id.create_woro_content, R.id.create_woro_location,
            R.id.create_woro_date, R.id.create_woro_time).joinToString("|") { edit.text(it) })
        // The event was sent as an emergency, so the box starts ticked.
        assertTrue(edit.findViewById<CheckBox>(R.id.create_woro_emergency).isChecked)
        // An icon counts as picked when its cell has the soft grey background.
        fun picked(icon: Int) = shadowOf(row(edit, R.id.create_woro_icon, icon).findViewById<View>(R.id.icon_community_layout).background).createdFromResId == R.color.soft_grey
        // With the preferences cleared, only the event's own icon, 3, is shown picked.
        assertEquals(listOf(true, false), listOf(picked(3), picked(5)))
        // Picking icon 5 must move the mark.
        tap(edit, R.id.create_woro_icon, 5, R.id.component_grid_view_create_woro_icon_image_view)
        // Only icon 5 is marked now.
        assertEquals(listOf(false, true), listOf(picked(3), picked(5)))
        // A new title to check on the backend.
        edit.findViewById<EditText>(R.id.create_woro_title).setText("Kerja bakti akbar")
        // Unticks emergency, so the edit sends false.
        edit.findViewById<CheckBox>(R.id.create_woro_emergency).performClick()
        // On to the community page.
        edit.click(R.id.create_woro_button_continue)
        // Back on page one after Continue, the date can still be changed.
        edit.click(R.id.create_woro_button_back)
        // The date dialog still opens after going back.
        edit.click(R.id.create_woro_date)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 4, 8) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 2030, 4, 8 is 8 May.
        waitFor("date changed") { edit.text(R.id.create_woro_date) == "2030-05-08" }
        // Back on the community page.
        edit.click(R.id.create_woro_button_continue)
        // The event's own community, at position 1, starts selected.
        assertEquals(R.drawable.border_invitation_code_oval_active,
            shadowOf(row(edit, R.id.create_woro_community, 1).findViewById<View>(R.id.component_grid_view_community_layout).background).createdFromResId)
        // Picks the community at position 0 instead.
        tap(edit, R.id.create_woro_community, 0, R.id.component_grid_view_community_selected_layout)
        // Send stores the edit.
        edit.click(R.id.create_woro_button_send)
        // The form closes after the backend accepts the edit.
        waitFor("edit sent") { edit.isFinishing }
        // The edit has its own success message.
        assertEquals("Edit woro berhasil!", toast())
        val woro = backend.woros().getJSONObject(0)
        // Title, icon, date, community and emergency as changed; the time is unchanged.
        assertEquals("Kerja bakti akbar|5|2030-05-08|09:05|1|false", listOf("title", "icons", "dateStart", "timeStart", "community", "emergency").joinToString("|") { woro.optString(it) })

        // Another member sees the counts, not Budi's own state, and no edit button; an unknown id is refused.
        list.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        // Logging out opens the login screen.
        val login = launch(nextStarted(list))
        // Logs in as another member, Sari.
        login.findViewById<EditText>(R.id.login_email).setText("sari@kommas.example")
        login.findViewById<EditText>(R.id.login_password).setText("sari123")
        login.click(R.id.login_button_login)
        // Waits until login has started its next screen, which shows Sari is logged in; that
        // screen is not launched.
        nextStarted(login)
        // The detail opened straight from the event id.
        val other = launch(Intent(login, WoroDetailActivity::class.java).putExtra("idworo", id))
        // Budi's participation shows as a count of 1.
        waitFor("detail loaded") { other.text(R.id.woro_detail_participate) == "1" }
        // Sari has not taken part, so her button is off.
        assertEquals(R.drawable.ic_participate_off, iconOf(other.findViewById(R.id.woro_detail_go)))
        // Only the creator gets the edit button.
        assertEquals(View.GONE, other.findViewById<View>(R.id.woro_detail_edit).visibility)
        // An id the backend does not know.
        launch(Intent(login, WoroDetailActivity::class.java).putExtra("idworo", "999"))
        // The detail reports it as not found.
        waitFor("refusal") { toast() == "Data tidak ditemukan!" }
    }
}
