/*
 * Immutable value pairing an app package name with its label and category.
 */
package kr.velvabex.cluster.carbook

data class PaymentAppPreset(
    val packageName: String,
    val label: String,
    val category: String,
)
