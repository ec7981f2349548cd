/*
 * Hands each VIN it receives to the container's car-model lookup, which runs on the IO dispatcher.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class VinLookupCollector(private val container: AppContainer) : FlowCollector<String> {
    override suspend fun emit(vin: String) {
        // Only full-length (17 character) VINs are looked up.
        if (vin.length != 17) return
        // This suspends until the lookup returns, so VINs are handled one at a time, in order.
        withContext(Dispatchers.IO) { container.applyVinCarModelFromNhtsa(vin = vin) }
    }
}
