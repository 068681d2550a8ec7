// Stand-in for Anko Commons' members that the app calls; Anko is not served.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.widget.Toast
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

interface AnkoLogger

fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(Intent(this, T::class.java).apply {
            params.forEach { (key, value) -> if (value is Parcelable) putExtra(key, value) else putExtra(key, value as Serializable?) }
        })

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

/** Runs the task on a background thread; an exception it throws is printed, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(WeakReference(this))
    backgroundExecutor.execute { try { context.task() } catch (e: Throwable) { e.printStackTrace() } }
}
