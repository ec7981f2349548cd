/*
 * Holds one process-wide cached result of automatic theme resolution.
 */
package kr.velvabex.cluster.ui.theme

/**
 * Last automatically resolved dark/light choice, shared across [rememberResolvedDarkTheme] instances.
 */
internal object AmbientThemeCache {
    /**
     * Volatile makes a write visible to readers on any thread.
     */
    @Volatile
    var lastAutoDark: Boolean? = null
}
