/*
 * Checks where the splash screen leads under Robolectric with the backend running. On a first
 * start it must open login and fill the location and profession tables, with the user row's token
 * set to "-". With a logged-in user it goes to the dashboard while the backend's token check
 * passes, and back to login when that check answers with a false status.
 */
package com.zalveza.kommas

import android.graphics.Typeface
import android.widget.TextView
import com.zalveza.kommas.activity.dashboard.DashboardActivity
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.LocationTable
import com.zalveza.kommas.database.table.ProfessionTable
import com.zalveza.kommas.database.table.UserTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    /**
     * Counts rows in a table of the app's own database.
     */
    private fun count(table: String) =
        KommasDatabaseModule.readableDatabase!!.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun freshInstallFillsTablesAndOpensLogin() = withBackend {
        // The application Robolectric creates must be the app's MainApp class.
        assertTrue(RuntimeEnvironment.getApplication() is MainApp)
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = splash.findViewById<TextView>(R.id.welcome_textview_komunitas_masyarakat)
        // The title must use a font other than the default.
        assertNotEquals(Typeface.DEFAULT, title.typeface)
        assertNotNull(splash.findViewById(R.id.welcome_progress_bar))

        // The splash must start the login screen.
        assertEquals(LoginActivity::class.java.name, nextStarted(splash).component!!.className)
        // The seed has 3 provinces with 7 cities and 4 professions with 8 institutions.
        assertEquals(7, count(LocationTable.TABLE_NAME))
        assertEquals(8, count(ProfessionTable.TABLE_NAME))
        // A fresh user row holds "-" as its token.
        assertEquals("-", userRow(UserTable.TOKEN))
    }

    @Test
    fun acceptedTokenOpensDashboardAndARefusedOneLogin() = withBackend {
        // Logging in stores a token for the next splash to check.
        loginAs("budi@kommas.example", "budi123")
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the backend accepting that token, the splash goes to the dashboard.
        assertEquals(DashboardActivity::class.java.name, nextStarted(splash).component!!.className)
        // A check that answers with a false status, as for an expired token.
        val refused = answering("/auth/check", "{\"status\":false}") { nextStarted(Robolectric.buildActivity(MainActivity::class.java).setup().get()) }
        // The same token refused by the check sends a new splash to login.
        assertEquals(LoginActivity::class.java.name, refused.component!!.className)
    }
}
