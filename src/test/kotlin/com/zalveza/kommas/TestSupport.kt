package com.zalveza.kommas

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.StandInBackend
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Collections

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

/** A column of the app's user row `_id` 1. */
fun userRow(column: String): String =
    KommasDatabaseModule.readableDatabase!!.rawQuery("SELECT $column FROM ${UserTable.TABLE_NAME} WHERE ${UserTable.ID} = 1", null)
        .use { it.moveToFirst(); it.getString(0) }

/** The requests made in the running test, in order, as they were sent. */
val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())

/** Starts the stand-in backend for one test and stops it afterwards; every request must have used https. */
fun <T> withBackend(block: (StandInBackend) -> T): T {
    requests.clear()
    val plain = Collections.synchronizedList(mutableListOf<String>())
    // Added before the stand-in's own, so it sees each address as the app wrote it.
    val https: ((Request) -> Request) -> ((Request) -> Request) = { next -> { request ->
        requests += request
        if (request.url.protocol != "https") plain += request.url.toString()
        next(request)
    } }
    FuelManager.instance.addRequestInterceptor(https)
    val backend = StandInBackend.start()
    try {
        return block(backend).also { assertEquals("requests over plain http", listOf<String>(), plain) }
    } finally {
        backend.stop()
        FuelManager.instance.removeRequestInterceptor(https)
    }
}

/** Runs the block while the replies to paths ending in [path] carry this body instead. */
fun <T> answering(path: String, body: String, block: () -> T): T {
    val bytes = body.toByteArray()
    val swap: ((Request, Response) -> Response) -> ((Request, Response) -> Response) = { next -> { request, response ->
        next(request, if (!request.url.path.endsWith(path)) response else
            Response(response.url, 200, "OK", response.headers, bytes.size.toLong(), DefaultBody.from({ bytes.inputStream() }, { bytes.size.toLong() })))
    } }
    FuelManager.instance.addResponseInterceptor(swap)
    try {
        return block()
    } finally {
        FuelManager.instance.removeResponseInterceptor(swap)
    }
}

/** The background of [view] in the cell shown for [from] once a scroll reuses it for [to]; the cell is then bound back. */
@Suppress("UNCHECKED_CAST")
fun recycled(list: RecyclerView, from: Int, to: Int, view: Int): Int {
    val holder = list.findViewHolderForAdapterPosition(from)!!
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    adapter.bindViewHolder(holder, to)
    return shadowOf(holder.itemView.findViewById<View>(view).background).createdFromResId.also { adapter.bindViewHolder(holder, from) }
}

/** The next screen the activity starts: its class's simple name, then the intent's extras of these names. */
fun opened(from: Activity, vararg extras: String): List<String?> =
    nextStarted(from).let { i -> listOf(i.component!!.shortClassName.substringAfterLast('.')) + extras.map { i.getStringExtra(it) } }

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Taps the view, then waits for the given toast when one is named. */
fun Activity.tap(id: Int, toast: String? = null) {
    ShadowToast.reset()
    findViewById<View>(id).performClick()
    if (toast != null) waitFor("toast \"$toast\"") { ShadowToast.showedToast(toast) }
}

/** The texts of the TextViews with these ids under root. */
fun texts(root: View, vararg ids: Int) = ids.map { root.findViewById<TextView>(it).text.toString() }

/** The item views a RecyclerView shows, laid out on a 1080 x 1920 screen. */
fun items(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { list.getChildAt(it) }
}
