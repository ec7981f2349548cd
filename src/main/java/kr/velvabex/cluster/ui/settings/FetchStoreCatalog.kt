/*
 * Loads the store persona catalog on the IO dispatcher and stores it in Compose state.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.di.AppContainer

private suspend fun fetchStoreCatalog(
    container: AppContainer,
    storeCatalogById: MutableState<Map<String, OwnedStorePersona>>,
) {
    // A null result leaves the previous map in place.
    val byId = withContext(Dispatchers.IO) {
        fetchPersonaCatalog(container)
    } ?: return
    storeCatalogById.value = byId
}
