package com.brisavik.knsdk.util

import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    /** The JSON object in [data] (UTF-8), or null when it holds none. */
    fun toJsonObject(data: ByteArray): JSONObject? = try {
        JSONObject(String(data, Charsets.UTF_8))
    } catch (e: JSONException) {
        null
    }
}
