package kr.velvabex.cluster.di

import kr.velvabex.cluster.vehicle.DecodedTeslaSpec
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot
import kr.velvabex.cluster.vehicle.TeslaVehicleSpecDecoder
import kr.velvabex.cluster.vehicle.VehicleProfile

/** 차량 프로필의 VIN 과 TeslaMate 스냅샷으로 Tesla 차량 사양을 디코딩한다. */
internal class TeslaSpecDecodeStep {
    /**
     * VIN 과 TeslaMate 스냅샷 값으로 Tesla 차량 사양을 디코딩한다.
     *
     * @param profile 현재 활성 차량 프로필 (VIN 포함).
     * @param tm      TeslaMate 스냅샷 (모델 코드·트림 배지·외장 색 코드·휠 타입).
     * @return        디코딩 결과.
     */
    suspend operator fun invoke(profile: VehicleProfile, tm: TeslaMateSnapshot): DecodedTeslaSpec =
        TeslaVehicleSpecDecoder.decode(
            vinRaw = profile.vin,
            tmModelCode = tm.carModelCode,
            tmTrimBadging = tm.trimBadging,
            tmExteriorColor = tm.exteriorColorCode,
            tmWheelType = tm.wheelType,
        )
}
