/*
 * Tells the car book repository which VIN to select as the main vehicle.
 */
package kr.velvabex.cluster.di

// 대표 차량 선택
internal class VehicleSelector(
    private val container: AppContainer,
    private val vin: String,
) {
    suspend fun select() {
        container.carBookRepository.selectVehicle(vin)
    }
}
