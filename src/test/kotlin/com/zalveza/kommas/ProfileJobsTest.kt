/*
 * Robolectric tests of the profile screen: the stored user's fields, changing the avatar with an
 * image returned from a picker, and the profile form with its checks and drop-down pickers.
 * openProfile logs in and builds ProfileActivity through a controller from the intent started by
 * the dashboard header, so a test can pause and resume it to see reloaded data. pick runs the
 * picker round trip: it launches the intent the form started for a result, clicks the named row,
 * and hands the DropdownActivity's result code and intent back to the form.
 */
package com.zalveza.kommas

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zalveza.kommas.activity.profile.ProfileActivity
import com.zalveza.kommas.database.table.UserTable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.URL

/** Profile, profile update, avatar change, through the app's own screens. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {

    private val budi = "budi@kommas.example"

    /** Login, then the profile opened from the dashboard header (a controller, to resume it later). */
    private fun openProfile(): Pair<Activity, ActivityController<ProfileActivity>> {
        val dashboard = loginAs(budi, "budi123")
        // A tap on the header image starts the profile.
        dashboard.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.image_nav_header).performClick()
        return dashboard to Robolectric.buildActivity(ProfileActivity::class.java, nextStarted(dashboard)).setup()
    }

    /** Taps a picker field of the form, then the row named so in the DropdownActivity it opens. */
    private fun pick(form: Activity, field: Int, name: String) {
        form.tap(field)
        // The recorded request keeps the intent, so the result can be matched back to the form.
        val request = shadowOf(form).nextStartedActivityForResult
        val dropdown = launch(request.intent)
        // first fails the test if no row has that title.
        items(dropdown.findViewById(R.id.location_recyclerView)).first { it.findViewById<TextView>(R.id.title).text == name }.performClick()
        shadowOf(form).receiveResult(request.intent, shadowOf(dropdown).resultCode, shadowOf(dropdown).resultIntent)
    }

    @Test
    fun profileShowsTheUserAndTheChangedAvatar() = withBackend { backend ->
        val (dashboard, controller) = openProfile()
        val profile = controller.get()
        assertEquals("PROFIL", profile.supportActionBar!!.title)
        assertEquals("Budi Santoso", profile.text(R.id.profile_name_1))
        assertEquals(budi, profile.text(R.id.profile_email))
        assertEquals("Bandung", profile.text(R.id.profile_domicile_city))
        assertEquals("Jawa Barat", profile.text(R.id.profile_domicile_province))
        assertEquals("Doctor", profile.text(R.id.profile_profession_profession))
        assertEquals("RS Hasan Sadikin", profile.text(R.id.profile_profession_option))

        // No avatar yet: the tap still opens the avatar screen.
        profile.tap(R.id.profile_avatar)
        val change = launch(nextStarted(profile))
        // Continuing before an image is picked is refused with a message.
        change.tap(R.id.update_avatar_button_continue, "Ganti avatar Anda terlebih dahulu!")
        change.tap(R.id.update_avatar_change_avatar)
        val pickRequest = shadowOf(change).nextStartedActivityForResult
        val picked = File.createTempFile("avatar", ".png", change.cacheDir).apply { writeBytes(change.resources.openRawResource(R.drawable.ic_vote_on).readBytes()) }
        // The pick arrives as RESULT_OK with a file URI for a temp PNG copied from a drawable
        // resource.
        shadowOf(change).receiveResult(pickRequest.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor("the picked image") { change.findViewById<ImageView>(R.id.update_avatar_image).drawable != null }

        change.tap(R.id.update_avatar_button_continue)
        // The screen finishes once the upload is done.
        waitFor("the upload") { change.isFinishing }
        val url = userRow(UserTable.AVATAR)
        // The stored avatar URL equals the backend's profileImage, and fetching that URL returns
        // the uploaded bytes.
        assertEquals(backend.user(budi).getString("profileImage"), url)
        assertArrayEquals(picked.readBytes(), URL(url).readBytes())

        // Pausing and resuming makes the profile reload its avatar.
        controller.pause().resume()
        waitFor("the avatar on the profile") { profile.findViewById<ImageView>(R.id.profile_avatar).drawable != null }
        val header = dashboard.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<ImageView>(R.id.image_nav_header)
        val before = header.drawable
        dashboard.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        // The header's drawable must become a different object from the one it held before the
        // drawer opened.
        waitFor("the avatar in the dashboard header") { header.drawable.let { it != null && it !== before } }
    }

    @Test
    fun updateProfileChecksTheFormAndSavesIt() = withBackend { backend ->
        val (_, controller) = openProfile()
        val profile = controller.get()
        profile.tap(R.id.profile_edit_domicile)
        val form = launch(nextStarted(profile))
        assertEquals("Budi Santoso", form.text(R.id.update_profile_fullname))
        assertEquals("Bandung", form.text(R.id.update_profile_domicile_city))

        form.findViewById<EditText>(R.id.update_profile_fullname).setText("")
        // An empty name is reported before anything else.
        form.tap(R.id.update_profile_button_send, "Nama lengkap wajib diisi")
        form.findViewById<EditText>(R.id.update_profile_fullname).setText("Budi Wijaya")
        form.findViewById<TextView>(R.id.update_profile_profession_city).text = "Atlantis"
        // A profession city typed in directly rather than picked is rejected as unknown.
        form.tap(R.id.update_profile_button_send, "Kota profesi tidak ditemukan")

        // Each province is picked before its city, each through the drop-down screen.
        pick(form, R.id.update_profile_profession_province, "DKI Jakarta")
        pick(form, R.id.update_profile_profession_city, "Jakarta Pusat")
        pick(form, R.id.update_profile_domicile_province, "DKI Jakarta")
        pick(form, R.id.update_profile_domicile_city, "Jakarta Selatan")
        pick(form, R.id.update_profile_name_profession, "Teacher")
        pick(form, R.id.update_profile_option, "SMA Negeri 8")
        form.tap(R.id.update_profile_button_send, "Permbaruan profil berhasil!")
        assertTrue(form.isFinishing)

        val stored = backend.user(budi)
        assertEquals("Budi Wijaya", stored.getString("fullName"))
        // The backend stores the domicile location and the profession as ids, and the typed option
        // as professionNote.
        assertEquals("2", stored.getJSONObject("memberDomicile").getString("location"))
        val job = stored.getJSONObject("memberProfession")
        assertEquals("2", job.getString("profession"))
        assertEquals("SMA Negeri 8", job.getString("professionNote"))

        // After a resume, the profile shows the saved values.
        controller.pause().resume()
        assertEquals("Budi Wijaya", profile.text(R.id.profile_name_1))
        assertEquals("Jakarta Selatan", profile.text(R.id.profile_domicile_city))
        assertEquals("Teacher", profile.text(R.id.profile_profession_profession))
        assertEquals("SMA Negeri 8", profile.text(R.id.profile_profession_option))
    }
}
