/*
 * Wraps a data map and an optional args map. Each map is turned into a JSONObject lazily, on first
 * use, for key lookups.
 */
package com.zalveza.kommas.helper

import org.json.JSONObject

data class DataBuilderHelper (
    val data: MutableMap<String, Any>,
    val args: Map<String, Any>?,
) {
    /**
     * Built once, on first access, and then reused.
     */
    private val dataJson: JSONObject by lazy {
        JSONObject(data)
    }

    private val argsJson: JSONObject? by lazy {
        if (args != null) {
            JSONObject(args)
        } else {
            null
        }
    }

    operator fun get(key: String): Any {
        val json = this.dataJson[key]?: throw IllegalAccessException("")
        return json
    }

    fun getArgs(key: String): Any? {
        // Throws when args is null.
        val json = this.argsJson?.get(key)?: throw IllegalAccessException("")
        return json
    }
}
