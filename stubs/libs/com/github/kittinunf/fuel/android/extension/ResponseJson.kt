// Stand-in for fuel-android 1.x's responseJson, handed on to the served Fuel 2.3.1. Fuel's callback
// executor (fuel-android's AndroidEnvironment, a main-looper Handler) delivers the handler on the main
// thread. On a non-2xx reply the handler gets Fuel 2's FuelError and the reply, body bytes in its data.
package com.github.kittinunf.fuel.android.extension

import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result

private object JsonDeserializer : Deserializable<Json> {
    override fun deserialize(response: Response) = Json(String(response.data))
}

fun Request.responseJson(handler: (Request, Response, Result<Json, FuelError>) -> Unit) =
        response(JsonDeserializer, handler)
