/*
 * Holds trip and parking state and derives this month's totals from recentTrips. A trip counts
 * when its end time falls in the current year and month. Both getters recompute on every read.
 */
package kr.velvabex.cluster.trip

import java.util.Calendar

data class TripAndParkingState(
  val lastParking: ParkingRecord? = null,
  val recentTrips: List<TripRecord> = emptyList(),
  val isTripActive: Boolean = false,
  val activeDistanceKm: Double = 0.0,
  val activeDurationMin: Int = 0,
) {
  /** 이번 달 누적 거리 (종료 시각이 현재 연·월인 trip distance 합). */
  val thisMonthDistanceKm: Double
    get() {
      // Calendar.getInstance uses the default time zone, so month boundaries follow the device's
      // zone.
      val cal = Calendar.getInstance()
      val curYear = cal.get(Calendar.YEAR)
      val curMonth = cal.get(Calendar.MONTH)
      return recentTrips
        .filter { trip ->
          val tripCal = Calendar.getInstance().apply { timeInMillis = trip.endedAtMs }
          // The year is compared too, since the month alone would also match the same month of
          // other years.
          tripCal.get(Calendar.YEAR) == curYear && tripCal.get(Calendar.MONTH) == curMonth
        }
        .sumOf { it.distanceKm }
    }

  /** 이번 달 trip 수. */
  val thisMonthTripCount: Int
    get() {
      val cal = Calendar.getInstance()
      val curYear = cal.get(Calendar.YEAR)
      val curMonth = cal.get(Calendar.MONTH)
      // Only trips still held in recentTrips are counted.
      return recentTrips.count { trip ->
        val tripCal = Calendar.getInstance().apply { timeInMillis = trip.endedAtMs }
        tripCal.get(Calendar.YEAR) == curYear && tripCal.get(Calendar.MONTH) == curMonth
      }
    }
}
