package kr.velvabex.cluster.trip

import kotlinx.serialization.Serializable

/** 영속 저장용 마지막 주차 기록과 최근 trip 목록. */
@Serializable
data class PersistedTripParking(
  val lastParking: ParkingRecord? = null,
  val recentTrips: List<TripRecord> = emptyList(),
)
