/*
 * Downloads the persona store catalog and returns it keyed by normalized id, or null when the
 * request or JSON parsing throws.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer
import org.json.JSONObject

internal suspend fun fetchPersonaCatalog(container: AppContainer): Map<String, OwnedStorePersona>? {
    return runCatching {
        val raw = container.httpClient.getRaw("/api/v1/persona-store/catalog")
        val root = JSONObject(raw)
        // A missing items array yields an empty map, not null.
        val arr = root.optJSONArray("items")
        buildMap<String, OwnedStorePersona> {
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    // Ids are trimmed and lowercased, so " Foo" and "foo" share a key and the
                    // later entry wins.
                    val id = obj.optString("id", "").trim().lowercase()
                    if (id.isBlank()) continue
                    // A blank title falls back to the id.
                    put(id, OwnedStorePersona(id=id, title=obj.optString("title", "").trim().ifBlank { id }, description=obj.optString("description", "").trim(), previewUrl=obj.optString("previewUrl", "").trim()))
                }
            }
        }
    }.getOrNull()
}
