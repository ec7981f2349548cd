/*
 * Imports TeslaMate charge sessions into the car book whenever a connected snapshot arrives and
 * TeslaMate is enabled with a base URL set. It first matches the profile VIN to a TeslaMate car
 * and saves that car's id, then fetches all of that car's charges. The three shared Ref holders
 * keep state across emits: the last matched base|VIN, the last imported base|carId, and the time
 * of the last import attempt.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

import kr.velvabex.cluster.vehicle.TeslaMateSnapshot

class TeslaMateSyncCollector(
    private val container: AppContainer,
    private val lastMatchedKey: Ref.ObjectRef<String?>,
    private val lastImportedKey: Ref.ObjectRef<String?>,
    private val lastImportAttemptMs: Ref.LongRef,
) : FlowCollector<TeslaMateSnapshot> {
    override suspend fun emit(value: TeslaMateSnapshot) {
        if (!value.connected) return
        val s = container.settingsRepo.settings.value
        if (!s.teslaMateEnabled || s.teslaMateBaseUrl.isBlank()) return
        val base = s.teslaMateBaseUrl.trim()
        val token = s.teslaMateApiToken.trim()
        val vin = container.vehicleRepository.profile.value.vin.trim()
        var carId = s.teslaMateCarId
        val matchKey = "$base|${vin.uppercase()}"
        // Matching runs once per base URL and uppercased VIN, and only for VINs of at least 8
        // characters. The key is recorded only after the car list is fetched, so a failed fetch
        // retries on the next emit.
        if (vin.length >= 8 && matchKey != lastMatchedKey.element) {
            container.teslaMateRepository.apiClient.fetchCars(base, token).getOrNull()?.let { cars ->
                lastMatchedKey.element = matchKey
                cars.firstOrNull { it.vin.equals(vin, ignoreCase = true) }?.let { car ->
                    if (car.carId != carId) {
                        carId = car.carId
                        container.settingsRepo.update { it.copy(teslaMateCarId = car.carId) }
                    }
                }
            }
        }
        // Uses the car id just matched, if any, so a newly matched car can be imported in the same
        // emit.
        val importKey = "$base|$carId"
        if (importKey == lastImportedKey.element) return
        val nowMs = System.currentTimeMillis()
        // Throttle import attempts to one every five minutes.
        if (nowMs - lastImportAttemptMs.element < 5 * 60 * 1000L) return
        // Set before the fetch, so a failed fetch also waits five minutes. On failure
        // lastImportedKey stays unchanged, so a later emit tries again.
        lastImportAttemptMs.element = nowMs
        container.teslaMateRepository.apiClient.fetchAllCharges(base, token, carId).onSuccess { sessions ->
            lastImportedKey.element = importKey
            if (sessions.isNotEmpty()) {
                container.carBookRepository.importTeslaMateCharges(sessions)
            }
        }
    }
}
