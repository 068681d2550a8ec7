/*
 * Reads JSON out of Fuel responses, using lenient number conversions, getters that tolerate nulls,
 * and string checks. The two checkers validate in a fixed order: request error, missing data,
 * non-object body, missing key, then wrong value type. On the first failure they toast and return
 * null, so callers only need a null check.
 */
package com.zalveza.kommas.extension

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import org.jetbrains.anko.toast
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The bytes are parsed only when the body is non-empty and is a JSON object. A JSON array or plain
 * text gives null.
 */
val Response.jsonBody: JSONObject? get() = if (data.isNotEmpty() && String(data).isJSONObject) JSONObject(String(data)) else null

/**
 * Unparseable strings and other types, such as Long, give 0, so a failed conversion looks the same
 * as a real zero.
 */
fun float(variable: Any): Float = when (variable) {
    is Float -> variable
    is Double -> variable.toFloat()
    is String -> try { variable.toFloat() } catch(e: Exception) { 0f }
    is Int -> variable.toFloat()
    else -> 0f
}

fun double(variable: Any): Double = when (variable) {
    is Double -> variable
    is Float -> variable.toDouble()
    is String -> try { variable.toDouble() } catch(e: Exception) { 0.0 }
    is Int -> variable.toDouble()
    else -> 0.0
}

/**
 * Fractions truncate toward zero, so 3.9 gives 3. The string "3.9" fails toInt and gives 0.
 */
fun integer(variable: Any): Int = when (variable) {
    is Double -> variable.toInt()
    is Float -> variable.toInt()
    is String -> try { variable.toInt() } catch(e: Exception) { 0 }
    is Int -> variable
    else -> 0
}

/**
 * isNull is true for both a missing key and an explicit JSON null, and either case returns the
 * default. booleanFor can still throw if the value can't be read as a boolean.
 */
fun JSONObject.stringFor(key: String): String = if (!isNull(key)) getString(key) else ""
fun JSONObject.booleanFor(key: String): Boolean = if (!isNull(key)) getBoolean(key) else false
fun JSONObject.integerFor(key: String): Int = if (!isNull(key)) integer(get(key)) else 0
fun JSONObject.doubleFor(key: String): Double = if (!isNull(key)) double(get(key)) else 0.0
fun JSONObject.jsonObjectFor(key: String): JSONObject = if (!isNull(key)) getJSONObject(key) else JSONObject()
fun JSONObject.jsonArrayFor(key: String): JSONArray = if (!isNull(key)) getJSONArray(key) else JSONArray()

val String.isJSONObject get() = try { JSONObject(this); true } catch (e: JSONException) { false }
fun String.isJSONObject(handler: () -> Unit) {
    if (!isJSONObject) handler.invoke()
}
val String.isJSONArray get() = try { JSONArray(this); true } catch (e: JSONException) { false }
val String.isValidJSON get() = try { JSONObject(this).let { true } } catch (e: JSONException) {
    try { JSONArray(this).let { true } } catch (e: JSONException) { false }
}

/**
 * Example: with body {"items":[...]} and key "items", the array is returned. With {"items":"x"},
 * the array check fails and "#2" is toasted.
 */
fun Context.checkResultForJsonArray(neededFirstKey: String, response: Response, result: Result<Json, FuelError>) : JSONArray? {
    val (data, error) = result
    if (error != null) {
        // On a request error, the body is read for a server message, checking error, then message,
        // then detail. A body that is not an object gets the generic toast.
        val json = response.jsonBody ?: JSONObject()
        when {
            !json.isNull("error") -> toast(json.stringFor("error"))
            !json.isNull("message") -> toast(json.stringFor("message"))
            !json.isNull("detail") -> toast(json.stringFor("detail"))
            else -> toast("Internal Server Error or please check your connection")
        }
        return null
    }
    if (data == null) { toast("Failed to fetch data from server"); return null }
    if (!data.content.isJSONObject) {
        toast("Error reading data")
        return null
    }
    if (data.obj().isNull(neededFirstKey)) {
        toast("Error Response #1, response key not found")
        return null
    }
    // getString returns the value as text, so an array value is re-parsed here to confirm its type
    // before getJSONArray is called.
    if (!data.obj().getString(neededFirstKey).isJSONArray) {
        toast("Error Response #2, invalid response key")
        return null
    }
    return data.obj().getJSONArray(neededFirstKey)
}

fun Context.checkResultForJsonObject(neededFirstKey: String?, response: Response, result: Result<Json, FuelError>) : JSONObject? {
    val (data, error) = result
    if (error != null) {
        val json = response.jsonBody ?: JSONObject()
        when {
            !json.isNull("error") -> toast(json.stringFor("error"))
            !json.isNull("message") -> toast(json.stringFor("message"))
            !json.isNull("detail") -> toast(json.stringFor("detail"))
            else -> toast("Internal Server Error or please check your connection")
        }
        return null
    }
    if (data == null) { toast("Failed to fetch data from server"); return null }
    if (!data.content.isJSONObject) {
        toast("Error reading data")
        return null
    }
    // A null key skips the key checks and returns the whole top-level object.
    if (neededFirstKey == null) return data.obj()
    if (data.obj().isNull(neededFirstKey)) {
        toast("Error Response #1, response key not found")
        return null
    }
    if (!data.obj().getString(neededFirstKey).isJSONObject) {
        toast("Error Response #2, invalid response key")
        return null
    }
    return data.obj().getJSONObject(neededFirstKey)
}

/**
 * The extension above and this plain function would compile to the same static signature with
 * Context first, so this one needs a different JVM name.
 */
@JvmName("checkResultForJsonObjectOf")
fun checkResultForJsonObject(context: Context, neededFirstKey: String?, response: Response, result: Result<Json, FuelError>) =
    context.checkResultForJsonObject(neededFirstKey, response, result)

/**
 * Every element must be a JSON object, or getJSONObject throws. An empty array gives an empty
 * list.
 */
fun JSONArray.toList() = (0 until this.length()).map { this.getJSONObject(it) ?: JSONObject() }
fun JSONArray.toListString() = (0 until this.length()).map { this.getString(it) ?: "" }
