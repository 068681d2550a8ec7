/*
 * Walks the app's registration under Robolectric, from the login screen's register link through
 * the form, phone verification, avatar, domicile, profession and community choice, to the
 * dashboard. Each step waits for the next screen the current one starts, checks its class and
 * launches it with that same intent. Results are checked in three places: the latest toast for
 * refusals, the app's user row with _id 1, and the backend's stored user looked up by the email.
 * The first test fills every step; the second checks the form rules, a server refusal and the skip
 * buttons.
 */
package com.zalveza.kommas

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.amulyakhare.textdrawable.TextDrawable
import com.zalveza.kommas.activity.communityinvitation.CommunityInvitationActivity
import com.zalveza.kommas.activity.dashboard.DashboardActivity
import com.zalveza.kommas.activity.domicile.DomicileActivity
import com.zalveza.kommas.activity.profession.ProfessionActivity
import com.zalveza.kommas.activity.registration.RegistrationActivity
import com.zalveza.kommas.activity.updateprofileimage.UpdateAvatarActivity
import com.zalveza.kommas.activity.verification.VerificationActivity
import com.zalveza.kommas.database.table.UserTable
import java.io.File
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Registration, from the login screen's register link to the first communities. */
@RunWith(RobolectricTestRunner::class)
class RegistrationJobsTest {

    /**
     * Typed into the form and used as the key to look the user up on the backend afterwards.
     */
    private val email = "rina@kommas.example"
    /**
     * Resolves the ids register_code_1 to register_code_6 by reflection on R.id, in that order, so
     * list index i is the box for the code's character i; getInt(null) works because the fields
     * are static.
     */
    private val codeBoxes = (1..6).map { R.id::class.java.getField("register_code_$it").getInt(null) }
    /**
     * The six verification boxes, resolved the same way, index i holding character i.
     */
    private val verifyBoxes = (1..6).map { R.id::class.java.getField("verification_code_$it").getInt(null) }

    /**
     * Puts text into any TextView subclass, EditText included, by id.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    /**
     * Fills box i with character i; past the code's end getOrElse gives a space that trim turns
     * into "", so a shorter code also empties the remaining boxes. For example "KOM12" gives K, O,
     * M, 1, 2 and an empty sixth box.
     */
    private fun Activity.boxes(ids: List<Int>, code: String) = ids.forEachIndexed { i, id -> type(id, code.getOrElse(i) { ' ' }.toString().trim()) }

    /**
     * Clicks, then reads the latest toast at once without waiting, so it only fits refusals the
     * app shows during the click itself.
     */
    private fun refuses(screen: Activity, button: Int, message: String) {
        screen.click(button)
        assertEquals(message, toast())
    }

    /**
     * Reads each named column from the user row, keeping the order of the arguments, so the result
     * can be compared with one list.
     */
    private fun row(vararg columns: String) = columns.map { userRow(it) }

    /**
     * Launching with the started intent passes along any extras the previous screen put in it.
     */
    private fun opens(from: Activity, screen: Class<out Activity>): Activity {
        val next = nextStarted(from)
        assertEquals(screen.name, next.component!!.className)
        return launch(next)
    }

    /**
     * The text of the view with this id in each item view, in item order.
     */
    private fun List<View>.texts(id: Int) = map { it.findViewById<TextView>(id).text.toString() }

    /** Taps a list field; in the list it opens, searches part of the name and taps the one row left. */
    private fun choose(screen: Activity, field: Int, name: String, offered: List<String>? = null) {
        // Opens the list screen for this field.
        screen.click(field)
        // Kept so the list screen's result can be handed back for exactly this request.
        val request = nextStarted(screen)
        val dropdown = launch(request)
        val list = dropdown.findViewById<RecyclerView>(R.id.location_recyclerView)
        // Compared sorted, so only which entries are offered matters, not their order.
        offered?.let { assertEquals(it.sorted(), items(list).texts(R.id.title).sorted()) }
        // Opens the search box through the toolbar's search menu item, as tapping it would.
        dropdown.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        val search = dropdown.findViewById<ViewGroup>(R.id.search_view)
        assertTrue(search.isShown)
        (search.getChildAt(0) as EditText).setText(name.takeLast(4).uppercase())
        // The query is the last four letters in upper case, for example "Jakarta Pusat" becomes
        // "USAT", so the filter must ignore case and match inside the name; it must leave exactly
        // this one row.
        assertEquals(listOf(name), items(list).texts(R.id.title))
        // Tapping the single row sets the list screen's result.
        items(list)[0].performClick()
        // Robolectric does not return results between activities by itself, so the list screen's
        // code and intent are delivered to the field's screen here.
        shadowOf(screen).receiveResult(request, shadowOf(dropdown).resultCode, shadowOf(dropdown).resultIntent)
        // The field must show the chosen name once the result is handled.
        assertEquals(name, screen.text(field))
    }

    /** The login screen's register link, then the whole form typed with this invitation code. */
    private fun registrationForm(code: String): Activity {
        // A fresh splash run that must reach the login screen.
        val login = runSplash()
        login.click(R.id.login_textview_register)
        val reg = opens(login, RegistrationActivity::class.java)
        // An empty code clears all six boxes through the space fallback in boxes.
        reg.boxes(codeBoxes, code)
        reg.type(R.id.register_fullname, "Rina Putri")
        // Appends after what the field already holds rather than replacing it; the phone stored
        // afterwards is 6281234567, and a field left at just 62 is refused as empty.
        reg.findViewById<EditText>(R.id.register_mobile_number).apply { requestFocus(); append("81234567") }
        reg.type(R.id.register_email, email)
        reg.type(R.id.register_password, "rina123")
        reg.type(R.id.register_password_confirm, "rina123")
        return reg
    }

    /** An image picked is shown, then uploaded: returns the domicile screen. */
    private fun pickAvatar(avatar: Activity): Activity {
        // Starts the image picker for a result.
        avatar.click(R.id.update_profile_change_avatar)
        // Robolectric's record of the pick request, used below to answer it.
        val pick = shadowOf(avatar).nextStartedActivityForResult
        // A real file in the app's cache directory, so the app can open the returned Uri.
        val image = File.createTempFile("avatar", ".png", avatar.cacheDir)
        // Writes fixed decoded bytes into it to serve as the picked image.
        image.writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        // Answers the picker as a successful pick whose data is the file's Uri.
        shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val view = avatar.findViewById<ImageView>(R.id.update_profile_avatar)
        // Loading is not synchronous, so this waits until the initials badge has been replaced by
        // a different drawable.
        waitFor("the picked image shown") { view.drawable != null && view.drawable !is TextDrawable }
        // Only with an image shown may Continue upload it and move on to the domicile screen.
        avatar.click(R.id.update_profile_button_continue)
        return opens(avatar, DomicileActivity::class.java)
    }

    /** The initials drawn on the avatar screen's badge. */
    private fun badge(avatar: Activity) =
        Canvas().also { avatar.findViewById<ImageView>(R.id.update_profile_avatar).drawable.draw(it) }.let { shadowOf(it).getDrawnTextEvent(0).text }

    /**
     * Fills every step with valid data plus the refusals along the way, and ends at the dashboard
     * with one community kept.
     */
    @Test
    fun registerVerifyAndFillEveryStepUpToDashboard() = withBackend { backend ->
        val reg = registrationForm("KOM123")
        // Female is chosen by hand here; the other test leaves the choice alone and gets MALE.
        reg.click(R.id.register_radio_female)
        // The form passes the client checks, so the server registers the user and the verification
        // screen opens.
        reg.click(R.id.register_button_continue)
        val verify = opens(reg, VerificationActivity::class.java)
        // the server's echo of the form; no device id under Robolectric, so the fallback's
        assertEquals(listOf("101", "1", "FEMALE", "6281234567", "8888888888888"), row(UserTable.ID_USER, UserTable.ID_INVITATION, UserTable.GENDER, UserTable.PHONE, UserTable.IMEI))

        // a wrong code, a number change that clears the boxes, a resend, the right code
        verify.boxes(verifyBoxes, "000000")
        // The wrong code is refused by the server, so the toast is waited for instead of read at
        // once.
        verify.click(R.id.verification_button_continue)
        waitFor("the refusal") { toast() == "Verifikasi gagal, coba ulangi lagi!" }
        // The change-number link opens a screen of its own.
        verify.click(R.id.verification_textview_change_mobile_number)
        // Kept so that screen's result can be delivered back to the verification screen.
        val change = nextStarted(verify)
        val phone = launch(change)
        // Sending an empty number is refused in the app with this toast.
        refuses(phone, R.id.dialog_change_phone_number_send, "Nomor HP wajib diisi")
        // Only the local part is typed; the saved number below is 628555, so 62 is put in front of
        // it.
        phone.type(R.id.dialog_change_phone_number_input_number, "8555")
        phone.click(R.id.dialog_change_phone_number_send)
        // The screen finishes only after the change has gone through.
        waitFor("the number change") { phone.isFinishing }
        // The new number must be both in the app's user row and on the backend.
        assertEquals(listOf("628555", "628555"), row(UserTable.PHONE) + backend.user(email).getString("mobilePhone"))
        // Hands the finished screen's result back to the verification screen.
        shadowOf(verify).receiveResult(change, shadowOf(phone).resultCode, shadowOf(phone).resultIntent)
        // Receiving the result must leave all six boxes empty.
        assertEquals("", verifyBoxes.joinToString("") { verify.text(it) })
        // The code current before the resend, to prove the resend replaced it.
        val sent = backend.verificationCode(email)
        verify.click(R.id.verification_button_resend_code)
        waitFor("the resend") { toast() == "Pengiriman ulang kode verifikasi berhasil!" }
        // After a resend the backend's code must be a new one.
        assertNotEquals(sent, backend.verificationCode(email))
        // Types the code the backend holds now.
        verify.boxes(verifyBoxes, backend.verificationCode(email))
        verify.click(R.id.verification_button_continue)
        val avatar = opens(verify, UpdateAvatarActivity::class.java)
        // The token saved in the user row must be one the backend accepts.
        assertTrue(backend.tokenValid(row(UserTable.TOKEN)[0]))

        // avatar: the initials badge, no image refused, then the picked one uploaded
        assertEquals("RP", badge(avatar))
        // Continue without a picked image stays on this screen with this toast.
        refuses(avatar, R.id.update_profile_button_continue, "Ganti avatar Anda terlebih dahulu!")
        val domicile = pickAvatar(avatar)
        // The avatar saved locally must equal the profile image the backend stored after the
        // upload.
        assertEquals(listOf(backend.user(email).getString("profileImage")), row(UserTable.AVATAR))

        // domicile through the province and city lists
        refuses(domicile, R.id.domicile_button_continue, "Alamat 1 wajib diisi")
        // The address comes first, since its empty field was the first refusal.
        domicile.type(R.id.domicile_address1, "Jl. Merdeka 1")
        // Three provinces are offered; DKI Jakarta is chosen.
        choose(domicile, R.id.domicile_province, "DKI Jakarta", listOf("Jawa Barat", "DKI Jakarta", "Jawa Timur"))
        // The city list offers only the chosen province's two cities.
        choose(domicile, R.id.domicile_city, "Jakarta Pusat", listOf("Jakarta Selatan", "Jakarta Pusat"))
        // Zip code and phone are plain typed fields.
        domicile.type(R.id.domicile_zip_code, "10110")
        domicile.type(R.id.domicile_phone, "0215551")
        // Ticking shared is stored as "1"; the profession step leaves it unticked and gets "0".
        domicile.click(R.id.domicile_checkbox_shared)
        domicile.click(R.id.domicile_button_continue)
        // A complete domicile moves on to the profession screen.
        val profession = opens(domicile, ProfessionActivity::class.java)
        // City, province, zip and the shared flag as saved locally.
        assertEquals(listOf("Jakarta Pusat", "DKI Jakarta", "10110", "1"), row(UserTable.DOMICILE_CITY, UserTable.DOMICILE_PROVINCE, UserTable.DOMICILE_ZIP, UserTable.DOMICILE_SHARED))
        // The location the backend stored for the domicile.
        assertEquals("2", backend.user(email).getJSONObject("memberDomicile").getString("location"))

        // profession: an institution from its list, then "Private" switches to a typed one
        choose(profession, R.id.profession_name_profession, "Doctor", listOf("Doctor", "Teacher", "Private", "Other"))
        // After Doctor, the institution list offers two entries.
        choose(profession, R.id.profession_option, "RSUP Persahabatan", listOf("RS Hasan Sadikin", "RSUP Persahabatan"))
        // Switching the profession to Private replaces the institution list with a field to type
        // in.
        choose(profession, R.id.profession_name_profession, "Private")
        // The typed institution field must now be visible.
        assertEquals(View.VISIBLE, profession.findViewById<View>(R.id.profession_option_organic).visibility)
        // That field is still empty, so this refusal appears.
        refuses(profession, R.id.profession_button_continue, "Cabang wajib diisi")
        // The typed institution is stored as OPTION and sent to the backend as professionNote.
        profession.type(R.id.profession_option_organic, "Warung Rina")
        profession.type(R.id.profession_position, "Owner")
        profession.type(R.id.profession_address1, "Jl. Sabang 2")
        // The province is chosen without checking which ones are offered.
        choose(profession, R.id.profession_province, "Jawa Timur")
        // Only that province's two cities are offered.
        choose(profession, R.id.profession_city, "Malang", listOf("Surabaya", "Malang"))
        profession.type(R.id.profession_zip_code, "65111")
        profession.type(R.id.profession_phone, "0341555")
        // A complete profession moves on to community choice.
        profession.click(R.id.profession_button_continue)
        val communities = opens(profession, CommunityInvitationActivity::class.java)
        // Profession, typed institution, position and city as saved locally; shared stays "0".
        assertEquals(listOf("Private", "Warung Rina", "Owner", "Malang", "0"), row(UserTable.PROFESSION, UserTable.OPTION, UserTable.POSITION, UserTable.PROFESSION_CITY, UserTable.PROFESSION_SHARED))
        // The backend keeps the typed institution as the profession's note.
        assertEquals("Warung Rina", backend.user(email).getJSONObject("memberProfession").getString("professionNote"))

        // communities: opting out of all is refused; opting back in to one keeps it
        val grid = communities.findViewById<RecyclerView>(R.id.community_grid_view)
        // The tiles arrive from the backend later, so this waits until the adapter has both.
        waitFor("the offered communities") { grid.adapter?.itemCount == 2 }
        // Lays the grid out once and keeps its two item views.
        val tiles = items(grid)
        // Tiles are in this order, so index 1 below is Kommas Jakarta.
        assertEquals(listOf("Alumni Bandung", "Kommas Jakarta"), tiles.texts(R.id.component_grid_view_text))
        // Every tile starts joined, so tapping each one opts out of all of them.
        tiles.forEach { it.performClick() }
        // With none left, Continue is refused.
        refuses(communities, R.id.community_button_continue, "Anda harus mengikuti minimal 1 komunitas!")
        // Joins Kommas Jakarta again.
        tiles[1].performClick()
        // A greyed cell that a scroll reuses for the kept community shows it kept.
        assertEquals(R.drawable.border_invitation_code_oval_active, recycled(grid, 0, 1, R.id.component_grid_view_community_layout))
        // With one community kept, Continue succeeds.
        communities.click(R.id.community_button_continue)
        opens(communities, DashboardActivity::class.java)
        // Only the kept community is sent to the backend.
        assertEquals("[\"2\"]", backend.user(email).getJSONArray("communities").toString())
    }

    /**
     * Refusals by the form and the server, then registration with the default gender, and the skip
     * buttons on the domicile and profession screens.
     */
    @Test
    fun formRulesRefusalsAndSkips() = withBackend { backend ->
        val reg = registrationForm("")
        // Two spaces between the names; the badge still has to read "RP".
        reg.type(R.id.register_fullname, "Rina  Putri")
        // The Continue button that every check below presses.
        val send = R.id.register_button_continue
        // All six boxes empty, so the code is missing.
        refuses(reg, send, "Kode undangan wajib diisi")
        // Five characters fill five boxes and empty the sixth, which is refused as invalid.
        reg.boxes(codeBoxes, "KOM12")
        refuses(reg, send, "Kode undangan tidak valid")
        // A full valid code, so each refusal below is due to the field being changed.
        reg.boxes(codeBoxes, "KOM123")
        // each field made wrong, refused, put back
        listOf(R.id.register_password_confirm to "rina124" to "Konfirmasi kata kunci tidak sama",
            R.id.register_password_confirm to "" to "Konfirmasi kata kunci wajib diisi",
            R.id.register_password to "rina1" to "Kata kunci terlalu pendek",
            R.id.register_email to "rina@" to "Format email tidak benar",
            R.id.register_mobile_number to "62" to "Nomor HP wajib diisi",
            R.id.register_fullname to "" to "Nama lengkap wajib diisi").forEach { (change, message) ->
            val good = reg.text(change.first)
            // Breaks one field.
            reg.type(change.first, change.second)
            // Each refusal comes from the app at once, so refuses can read the toast straight
            // away.
            refuses(reg, send, message)
            // Puts the good value back so the next field is checked alone.
            reg.type(change.first, good)
        }
        // No client-side refusal reached the backend: the first invitation is still not tied to a
        // user.
        assertFalse(backend.invitations().getJSONObject(0).has("user"))
        // Well formed but unknown, so only the server can refuse it.
        reg.boxes(codeBoxes, "ZZZ999")
        reg.click(send)
        // showedToast matches any toast shown so far, not only the latest one.
        waitFor("the server's refusal") { ShadowToast.showedToast("Unknown invitation code") }
        // The refused code must not have created the user.
        assertNull(backend.user(email))
        reg.boxes(codeBoxes, "KOM123")
        reg.click(send)
        val verify = opens(reg, VerificationActivity::class.java)
        // No gender was picked, so MALE is what gets sent.
        assertEquals("MALE", backend.user(email).getString("gender"))

        // Empty boxes are refused by the app.
        refuses(verify, R.id.verification_button_continue, "Kode verifikasi wajib diisi")
        // Three characters and three empty boxes are refused as too short.
        verify.boxes(verifyBoxes, "ABC")
        refuses(verify, R.id.verification_button_continue, "Kode verifikasi terlalu pendek")
        // The correct code from the backend lets the flow continue.
        verify.boxes(verifyBoxes, backend.verificationCode(email))
        verify.click(R.id.verification_button_continue)

        // initials despite the double space; skips send nothing; keeping every community sends no opt-outs
        val avatar = opens(verify, UpdateAvatarActivity::class.java)
        // The double space does not change the initials.
        assertEquals("RP", badge(avatar))
        val domicile = pickAvatar(avatar)
        // Skipping domicile moves straight on to profession.
        domicile.click(R.id.domicile_button_skip)
        val profession = opens(domicile, ProfessionActivity::class.java)
        // Skipping profession moves on to community choice.
        profession.click(R.id.profession_button_skip)
        val communities = opens(profession, CommunityInvitationActivity::class.java)
        // refuses only clicks and checks the latest toast, so it checks the success message here;
        // all communities are still joined.
        refuses(communities, R.id.community_button_continue, "Registrasi berhasil!")
        opens(communities, DashboardActivity::class.java)
        val user = backend.user(email)
        // The skips sent neither a domicile nor a profession.
        assertEquals(listOf(false, false), listOf("memberDomicile", "memberProfession").map { user.has(it) })
        // Keeping every community sends both of them.
        assertEquals("[\"1\",\"2\"]", user.getJSONArray("communities").toString())
    }
}
