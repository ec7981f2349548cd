/*
 * Holds one persona store request: its texts, a status string, done/total progress counts and
 * nullable reject and error messages.
 */
package kr.velvabex.cluster.ui.settings

data class PersonaStoreRequestItem(
    val id: String,
    val desiredTitle: String,
    val prompt: String,
    val status: String,
    val done: Int,
    val total: Int,
    val rejectReason: String?,
    val error: String?,
)
