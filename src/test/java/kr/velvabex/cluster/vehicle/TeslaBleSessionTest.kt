/*
 * Checks the session protocol of TeslaTelemetryProto and TeslaSession against TeslaCarStandIn with
 * no radio involved: frames go straight into car.receive, and replies come back as lists of
 * frames. The handshake sends the phone's public key and reads the car's key, epoch, counter and
 * clock from the reply. A TeslaSession is built from those values, and every later command and
 * data request is encrypted with that session.
 */
package kr.velvabex.cluster.vehicle

import androidx.test.core.app.ApplicationProvider
import java.security.interfaces.ECPublicKey
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.vehicle.TeslaTelemetryProto.TeslaBleCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.car.TeslaCarStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeslaBleSessionTest {
    private val vin = "5YJ3E1EA7RF000001"
    /**
     * Drops the first two bytes of a frame, leaving the part that the extract and parse functions
     * take.
     */
    private fun routable(frame: ByteArray) = frame.copyOfRange(2, frame.size)

    @Test
    fun phoneKeyOpensASessionWhoseCommandsAndDataTheCarAnswers() {
        val car = TeslaCarStandIn(vin)
        val keys = TeslaBleCrypto.getOrCreateKeyPair(ApplicationProvider.getApplicationContext())
        // A second call yields the same public key, so the key pair persists rather than being
        // made anew.
        assertEquals(keys.public, TeslaBleCrypto.getOrCreateKeyPair(ApplicationProvider.getApplicationContext()).public)
        val pub65 = TeslaBleCrypto.uncompressedPublicKey65(keys.public as ECPublicKey)

        val (hello, helloUuid) = TeslaTelemetryProto.buildSessionInfoRequestFrame(pub65)
        val reply = routable(car.receive(hello).single())
        // The car's reply echoes the request UUID, which is how the reply is matched to the
        // request.
        assertEquals(helloUuid, TeslaTelemetryProto.extractRequestUuidHex(reply))
        val info = TeslaTelemetryProto.parseSessionInfoFromRoutable(reply)!!
        val session = TeslaSession.establish(vin, keys, info.publicKey, info.epoch, info.counter, info.clockTimeSec)

        TeslaTelemetryProto.buildEncryptedVehicleActionFrame(session, TeslaBleCommand.SENTRY_ON).let { car.receive(it.frame) }
        TeslaTelemetryProto.buildEncryptedVehicleActionFrame(session, TeslaBleCommand.CLIMATE_ON).let { car.receive(it.frame) }
        assertTrue(car.sentryOn && car.climateOn)
        // The car records action codes in the order it receives them, so this list pins both the
        // code each command encodes to and their order.
        assertEquals(listOf(37, 10), car.actionsReceived)

        // Only speed and gear are set here; the battery, range, climate and inside temperature
        // asserted below come from TeslaCarStandIn's own state.
        car.speedMph = 30f
        car.gearField = 5
        val snapshots = listOf(
            TeslaTelemetryProto.CATEGORY_CHARGE_STATE, TeslaTelemetryProto.CATEGORY_CLIMATE_STATE, TeslaTelemetryProto.CATEGORY_DRIVE_STATE,
        ).map { category ->
            val req = TeslaTelemetryProto.buildEncryptedGetVehicleDataFrame(session, category)
            val resp = routable(car.receive(req.frame).single())
            // The map from each request's uuidHex to its requestId is what lets the parser accept
            // the response as the answer to that request.
            TeslaTelemetryProto.parseEncryptedVehicleDataResponse(resp, session, mapOf(req.uuidHex to req.requestId), emptyList())
        }
        assertEquals(78, snapshots[0].batteryPercent)
        assertEquals(338, snapshots[0].rangeKm) // 210 mi
        assertEquals(true, snapshots[1].climateOn)
        assertEquals(21.5, snapshots[1].insideTempC!!, 0.01)
        assertEquals(Gear.D, snapshots[2].gear)
        // 30 mph is about 48.3 km/h, which the conversion reports as 48.
        assertEquals(48, snapshots[2].speedKmh)
        assertNull(snapshots.firstNotNullOfOrNull { it.errorDetail })

        // A reply tied to no request of ours is refused.
        val req = TeslaTelemetryProto.buildEncryptedGetVehicleDataFrame(session, TeslaTelemetryProto.CATEGORY_CHARGE_STATE)
        // An empty map ties the reply to no request, so the parser returns an errorDetail in place
        // of data.
        val stray = TeslaTelemetryProto.parseEncryptedVehicleDataResponse(routable(car.receive(req.frame).single()), session, emptyMap(), emptyList())
        assertTrue(stray.errorDetail!!.startsWith("복호화 실패"))
    }
}
