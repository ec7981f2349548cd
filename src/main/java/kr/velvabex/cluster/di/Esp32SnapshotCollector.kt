/*
 * Sends each instrument snapshot to the ESP32 display while the service mode is ESP32 and the board
 * is connected, encoded with the codec the settings name, at most once per BleProtocol.MIN_INTERVAL_MS.
 * A charger the board asked for (CMD:FIND_CHARGER) goes as an EV charger alert until its result
 * time ends; a low-battery charger alert the board dismissed stays off until the battery falls
 * below the level it was dismissed at.
 */
package kr.velvabex.cluster.di

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.ble.BlePacketCodec
import kr.velvabex.cluster.ble.BleProtocol
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.BleLinkState
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.model.ServiceMode

internal class Esp32SnapshotCollector(private val container: AppContainer) : FlowCollector<InstrumentSnapshot> {
    private var seq = 0
    private var lastSentMs = 0L

    override suspend fun emit(snap: InstrumentSnapshot) {
        val settings = container.settingsRepo.settings.value
        val link = container.bleLink
        if (settings.serviceMode != ServiceMode.ESP32_BLE || link.state.value != BleLinkState.CONNECTED) return
        val now = System.currentTimeMillis()
        if (now - lastSentMs < BleProtocol.MIN_INTERVAL_MS) return
        val st = container.aiCopilot.uiState.value
        val charger = (st.cardCharger ?: st.lowArrivalAlertCharger)?.takeIf { now < container.esp32ChargerResultUntilMs }
        val lowBatDismissed = snap.alertState == AlertState.EV_CHARGER_NEAR && container.esp32LowBatDismissedAtMs > 0L &&
            (snap.batteryPercent ?: 0) >= container.esp32LowBatDismissedPct
        val out = when {
            charger != null -> snap.copy(
                alertState = AlertState.EV_CHARGER_NEAR, facilityName = charger.name,
                remainingDistanceM = (charger.distanceFromStartKm * 1000).roundToInt(), message = charger.availabilityLabel,
            )
            lowBatDismissed -> snap.copy(alertState = AlertState.NORMAL, facilityName = null, remainingDistanceM = null, message = "")
            else -> snap
        }
        if (link.send(BlePacketCodec.of(settings.bleCodec).encode(out, seq, link.maxPayload))) {
            seq = (seq + 1) and 0xFF
            lastSentMs = now
        }
    }
}
