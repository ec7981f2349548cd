/*
 * These tests check how AlertResolver.resolve turns a speed, a ProximityResult and optional
 * readings (tolerance, air temperature, battery) into one AlertState and message. Each case holds
 * the input fixed and changes one value across a boundary, so the asserted state shows which rule
 * won.
 */
package kr.velvabex.cluster.engine

import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Poi
import kr.velvabex.cluster.core.model.PoiType
import kr.velvabex.cluster.location.ProximityHit
import kr.velvabex.cluster.location.ProximityResult
import org.junit.Assert.assertEquals
import org.junit.Test

class AlertResolverTest {
    /**
     * Builds a ProximityHit at the given distance around a Poi at a fixed coordinate, with id "p-"
     * plus the type, the type's label as name, and the given speed limit, or none.
     */
    private fun hit(type: PoiType, distanceM: Int, limit: Int? = null) =
        ProximityHit(Poi("p-$type", type, type.label, 37.5, 127.0, limit, evTotalCount = 4, evAvailableCount = 2), distanceM)

    @Test
    fun speedingNearACameraTurnsRedOnlyInsideTheBrakingZone() {
        // 95 km/h against an 80 limit with a tolerance of 10 is 15 over. At 200 m that gives
        // SPEED_OVER, and the message reports the +15.
        val near = AlertResolver.resolve(95, null, ProximityResult(camera = hit(PoiType.SPEED_CAMERA, 200, 80)), overSpeedToleranceKmh = 10)
        assertEquals(AlertState.SPEED_OVER, near.state)
        assertEquals("제한속도 초과 +15km/h", near.message)
        // The same speed with the camera at 600 m only gives CAMERA_NEAR, so the overspeed rule
        // applies somewhere between 200 and 600 m.
        val far = AlertResolver.resolve(95, null, ProximityResult(camera = hit(PoiType.SPEED_CAMERA, 600, 80)), overSpeedToleranceKmh = 10)
        assertEquals(AlertState.CAMERA_NEAR, far.state)
        assertEquals("전방 80km/h 감속 준비", far.message)
    }

    @Test
    fun freezingZoneNeedsColdAndEvChargerNeedsLowBattery() {
        val both = ProximityResult(freezingZone = hit(PoiType.FREEZING_ZONE, 200), speedBump = hit(PoiType.SPEED_BUMP, 100))
        // The freezing zone wins over the nearer speed bump at 2.0 °C, and drops out at 10.0 °C.
        assertEquals(AlertState.FREEZING_ZONE_NEAR, AlertResolver.resolve(40, null, both, weatherTempC = 2.0).state)
        assertEquals(AlertState.SPEED_BUMP_NEAR, AlertResolver.resolve(40, null, both, weatherTempC = 10.0).state)
        val ev = ProximityResult(evCharger = hit(PoiType.EV_CHARGER, 900))
        // A 25 % battery raises the charger alert and 31 % does not, so the cut-off lies between
        // them.
        assertEquals(AlertState.EV_CHARGER_NEAR, AlertResolver.resolve(60, null, ev, batteryPercent = 25).state)
        assertEquals(AlertState.NORMAL, AlertResolver.resolve(60, null, ev, batteryPercent = 31).state)
    }
}
