/*
 * Reads one style item of a style file: a JSON object with the level range ("minLevel",
 * "maxLevel"), the display layer id ("display", KNDisplayLayerType) and the style drawn while the
 * camera rests ("primary") and while it moves ("secondary", the primary one when left out). A style
 * is {"type": "polygon", "fill": [r, g, b, a]}, {"type": "line", "color": [r, g, b, a], "width": w},
 * {"type": "point", "icon": name} or {"type": "text", "size": s}.
 */
package com.brisavik.knsdk.converter

import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDisplayLayerType
import com.brisavik.knsdk.style.LineStyle
import com.brisavik.knsdk.style.PointStyle
import com.brisavik.knsdk.styleattr.PolygonStyle
import com.brisavik.knsdk.styleattr.TextStyle2
import com.brisavik.knsdk.styleinfo.BoundsInfo
import org.json.JSONArray
import org.json.JSONObject

object StyleConverter {
    /** Throws (JSONException) for an item that is not such an object. */
    fun convert(value: String?): BoundsInfo {
        val json = JSONObject(value ?: "")
        return BoundsInfo(json.getInt("minLevel"), json.getInt("maxLevel"), KNDisplayLayerType.fromId(json.optInt("display"))).apply {
            primaryAttr = attr(json.getJSONObject("primary"))
            secondaryAttr = json.optJSONObject("secondary")?.let { attr(it) } ?: primaryAttr
        }
    }

    private fun attr(json: JSONObject): Any = when (val type = json.getString("type")) {
        "polygon" -> PolygonStyle(color(json.getJSONArray("fill")))
        "line" -> LineStyle(color(json.getJSONArray("color")), json.getDouble("width").toFloat())
        "point" -> PointStyle(json.getString("icon"))
        "text" -> TextStyle2(0, json.getDouble("size").toFloat())
        else -> throw IllegalArgumentException("unknown style type $type")
    }

    private fun color(rgba: JSONArray): FloatArray = FloatArray(rgba.length()) { rgba.getDouble(it).toFloat() }
}
