/*
 * Removes a saved vehicle's data, first moving the selection away if that vehicle was the current
 * one.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.vehicle.SavedVehicle

/** 차량 검사 결과 처리: 선택 차량을 바꾸고 해당 VIN 의 차량 데이터를 삭제한다. */
internal class VehicleCheckAction(
    private val wasCurrent: Boolean,
    private val container: AppContainer,
    private val replacement: SavedVehicle?,
    private val vin: String,
) {
    /**
     * 동작:
     *  1) 현재 vehicle 이면 selectVehicle(replacement?.vin ?: "NONE") 로 다른 차량을 선택.
     *  2) deleteVehicleData(vin) 로 해당 VIN 의 차량 데이터 삭제.
     *
     * @return [Unit] 반환값 없음 (suspend fun sink).
     */
    suspend fun run() {
        if (wasCurrent) {
            // Selects the replacement's VIN, or the literal "NONE" when there is no replacement.
            container.carBookRepository.selectVehicle(replacement?.vin ?: "NONE")
        }
        container.carBookRepository.deleteVehicleData(vin)
    }
}
