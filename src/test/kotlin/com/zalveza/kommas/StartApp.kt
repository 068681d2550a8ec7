package com.zalveza.kommas

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): runs the app from MainActivity against the stand-in backend and prints the
 * screen the splash reaches and the texts it shows. Not part of the test run; start it with
 * `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun run() = withBackend { backend ->
        println("Stand-in backend at ${backend.baseUrl()}")
        val screen = runSplash()
        println("Screen reached: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
    }
}
