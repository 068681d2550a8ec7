// Stand-in for fuel-android 1.x's Json, which the served Fuel 2.3.1 no longer has: the reply body as text.
package com.github.kittinunf.fuel.android.core

import org.json.JSONObject

class Json(val content: String) {
    fun obj(): JSONObject = JSONObject(content)
}
