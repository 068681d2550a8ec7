/*
 * Each test runs inside withBackend, drives the real screens with taps and typed text, and asserts
 * toasts, started intents, the stored user row and the backend's state. The private type extension
 * sets text in EditTexts by id. login combines type with a tap on the login button, passing an
 * expected message only when the login should be refused. Screens reached by an intent are brought
 * up with launch(nextStarted(...)), in the order the app starts them.
 */
package com.zalveza.kommas

import android.app.Activity
import android.content.Intent
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.EditText
import com.zalveza.kommas.activity.dashboard.DashboardActivity
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.database.table.UserTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Login, logout, forgot password, change password, through the app's own screens. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private val budi = "budi@kommas.example"

    /**
     * Pairs are view id to text; each field gets its text before the next is set.
     */
    private fun Activity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

    private fun Activity.login(password: String, toast: String? = null) {
        type(R.id.login_email to budi, R.id.login_password to password)
        tap(R.id.login_button_login, toast)
    }

    @Test
    fun loginChecksFieldsRefusesWrongPasswordAndStoresTheUser() = withBackend { backend ->
        val login = runSplash()
        // The empty email is reported first; once an email is filled, the empty password is
        // reported.
        login.tap(R.id.login_button_login, "Email wajib diisi")
        login.type(R.id.login_email to budi)
        login.tap(R.id.login_button_login, "Kata kunci wajib diisi!")
        // The field checks must not leave a progress dialog showing.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)

        // A refusal from the server keeps the login screen open.
        login.login("wrong-password", "Wrong email or password")
        assertFalse(login.isFinishing)

        login.login("budi123")
        assertEquals(DashboardActivity::class.java.name, nextStarted(login).component!!.className)
        // After a good login the user row holds the server's profile fields and a token that the
        // backend still accepts.
        assertEquals("1", userRow(UserTable.ID_USER))
        assertEquals("Budi Santoso", userRow(UserTable.FULL_NAME))
        assertEquals("358240051111110", userRow(UserTable.IMEI))
        assertEquals("Jawa Barat", userRow(UserTable.DOMICILE_PROVINCE))
        assertEquals("RS Hasan Sadikin", userRow(UserTable.OPTION))
        assertTrue(backend.tokenValid(userRow(UserTable.TOKEN)))
    }

    @Test
    fun logoutEndsTheSession() = withBackend { backend ->
        val dashboard = loginAs(budi, "budi123")
        val token = userRow(UserTable.TOKEN)
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        assertEquals(LoginActivity::class.java.name, nextStarted(dashboard).component!!.className)
        // Logout writes "-" into the row's token and id, and the backend then refuses the old
        // token.
        assertEquals("-", userRow(UserTable.TOKEN))
        assertEquals("-", userRow(UserTable.ID_USER))
        assertFalse(backend.tokenValid(token))
    }

    @Test
    fun forgotPasswordSetsTheNewPassword() = withBackend { backend ->
        val login = runSplash()
        login.tap(R.id.login_forgot_password)
        val forgot = launch(nextStarted(login))

        // An empty email fails the format check. An unknown address passes it but gets the
        // send-failure message.
        forgot.tap(R.id.send_email_button_submit, "Format email tidak benar")
        forgot.type(R.id.send_email_form_email to "nobody@kommas.example")
        forgot.tap(R.id.send_email_button_submit, "Pengiriman kode gagal, coba ulangi lagi!")
        forgot.type(R.id.send_email_form_email to budi)
        forgot.tap(R.id.send_email_button_submit, "Cek email untuk melihat kode!")
        assertEquals(View.VISIBLE, forgot.findViewById<View>(R.id.layout_send_new_password).visibility)

        val boxes = listOf(R.id.change_password_code_1, R.id.change_password_code_2, R.id.change_password_code_3,
            R.id.change_password_code_4, R.id.change_password_code_5, R.id.change_password_code_6)
        // Each of the six boxes gets one character of the code the backend issued for this email,
        // in order.
        boxes.zip(backend.resetCode(budi).toList()).forEach { (box, c) -> forgot.type(box to c.toString()) }
        forgot.type(R.id.send_new_password_password to "baru123", R.id.send_new_password_password_confirm to "baru124")
        forgot.tap(R.id.send_new_password_button_submit, "Kata kunci tidak cocok")
        // On a mismatch, focus goes to the password field, not to the confirmation.
        assertTrue(forgot.findViewById<View>(R.id.send_new_password_password).isFocused)
        // The two fields match but are five characters long, so only the length check fails.
        forgot.type(R.id.send_new_password_password to "baru1", R.id.send_new_password_password_confirm to "baru1")
        forgot.tap(R.id.send_new_password_button_submit, "Kata kunci terlalu pendek")

        forgot.type(R.id.send_new_password_password to "baru123", R.id.send_new_password_password_confirm to "baru123")
        forgot.tap(R.id.send_new_password_button_submit, "Perubahan kata kunci berhasil!")
        val again = launch(nextStarted(forgot))
        // Afterwards the old password is refused and the new one logs in.
        again.login("budi123", "Wrong email or password")
        again.login("baru123")
        assertEquals(DashboardActivity::class.java.name, nextStarted(again).component!!.className)
    }

    @Test
    fun changePasswordFromTheProfile() = withBackend { backend ->
        val dashboard = loginAs(budi, "budi123")
        dashboard.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.text_nav_header).performClick()
        val profile = launch(nextStarted(dashboard))
        profile.tap(R.id.profile_change_password)
        val change = launch(nextStarted(profile))

        // Each step clears the previous failure so that the next check shows: empty field, then
        // mismatch, then four characters being too short.
        change.tap(R.id.change_password_button_send, "Kata kunci wajib diisi")
        change.type(R.id.change_password_new to "ganti1", R.id.change_password_confirm to "ganti2")
        change.tap(R.id.change_password_button_send, "Konfirmasi kata kunci tidak sama")
        change.type(R.id.change_password_new to "gant", R.id.change_password_confirm to "gant")
        change.tap(R.id.change_password_button_send, "Kata kunci terlalu pendek")
        change.type(R.id.change_password_new to "ganti1", R.id.change_password_confirm to "ganti1")
        change.tap(R.id.change_password_button_send, "Perubahan kata kunci berhasil!")
        // Success finishes the change screen. A fresh LoginActivity then proves the new password
        // works.
        assertTrue(change.isFinishing)

        val login = launch(Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java))
        login.login("ganti1")
        assertEquals(DashboardActivity::class.java.name, nextStarted(login).component!!.className)
    }
}
