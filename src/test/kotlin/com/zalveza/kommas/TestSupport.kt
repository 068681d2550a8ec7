package com.zalveza.kommas

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.StandInBackend
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where Fuel and the upload stand-in deliver) until the condition holds. */
fun waitFor(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The next screen of this app that the given one starts, once it does (system requests are skipped). */
fun nextStarted(from: Activity): Intent {
    var intent: Intent? = null
    waitFor("an activity started by ${from.javaClass.simpleName}") {
        intent = shadowOf(from).nextStartedActivity
        intent != null && intent!!.component != null
    }
    return intent!!
}

/** Creates, starts and resumes the activity an Intent names, with that Intent. */
@Suppress("UNCHECKED_CAST")
fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

/** The splash screen run to its end against the stand-in: returns the screen it opens next. */
fun runSplash(): Activity = launch(nextStarted(Robolectric.buildActivity(MainActivity::class.java).setup().get()))

/** Splash, then the login form with the given account: returns the dashboard it opens. */
fun loginAs(email: String, password: String): Activity {
    val login = runSplash()
    login.findViewById<EditText>(R.id.login_email).setText(email)
    login.findViewById<EditText>(R.id.login_password).setText(password)
    login.findViewById<View>(R.id.login_button_login).performClick()
    return launch(nextStarted(login))
}

/** Starts the stand-in backend for one test and stops it afterwards. */
fun <T> withBackend(block: (StandInBackend) -> T): T {
    val backend = StandInBackend.start()
    try {
        return block(backend)
    } finally {
        backend.stop()
    }
}
