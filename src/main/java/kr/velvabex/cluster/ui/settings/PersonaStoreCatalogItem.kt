/*
 * Immutable store entry for one persona; data-class equality and copy cover every field, including
 * the owned flag.
 */
package kr.velvabex.cluster.ui.settings

data class PersonaStoreCatalogItem(
    val id: String,
    val title: String,
    val description: String,
    val tags: List<String>,
    val priceKrw: Int,
    val productId: String,
    val previewUrl: String,
    val clipCount: Int,
    val owned: Boolean,
)
