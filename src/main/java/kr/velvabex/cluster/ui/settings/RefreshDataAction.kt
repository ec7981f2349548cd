/*
 * Exposes refreshData under another name, passing the client and the four UI states through
 * unchanged and in the same order.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.core.network.NasHttpClient

internal suspend fun refreshDataAction(httpClient: NasHttpClient, loading: MutableState<Boolean>, catalog: MutableState<List<PersonaStoreCatalogItem>>, requests: MutableState<List<PersonaStoreRequestItem>>, statusMsg: MutableState<String>) = refreshData(httpClient, loading, catalog, requests, statusMsg)
