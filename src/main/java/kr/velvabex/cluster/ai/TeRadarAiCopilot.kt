/*
 * Holds the copilot's UI state as a StateFlow of CopilotUiState that observers collect, and
 * replaces it with copies when listening starts or stops or the card is dismissed. Snapshot and
 * coordinates come from lambdas that are read only when called. The volatile fields hold values
 * that several threads may read.
 */
package kr.velvabex.cluster.ai

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.trip.TripAndParkingRepository
import kr.velvabex.cluster.vehicle.VehicleRepository
import okhttp3.OkHttpClient

class TeRadarAiCopilot(
    private val context: Context,
    private val scope: CoroutineScope,
    private val settingsRepo: SettingsRepository,
    private val vehicleRepo: VehicleRepository,
    private val tripRepo: TripAndParkingRepository,
    private val soundPlayer: AlertSoundPlayer,
    private val snapshotProvider: () -> InstrumentSnapshot?,
    private val currentCoordsProvider: () -> Pair<Double?, Double?>?,
    private val destCoordsProvider: () -> Pair<Double, Double>?,
    /** 로컬 경로 선택 시 호출 — (routeId, dLat, dLng). */
    private val onLocalRouteSelected: (routeId: String, destLat: Double, destLng: Double) -> Unit = { _, _, _ -> },
) {
    @Volatile
    private var lastAutoCheckMs: Long = 0L

    // A connection fails after 12 seconds, and a read fails after 28 seconds with no data.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(28, TimeUnit.SECONDS)
        .build()

    private val _uiState = MutableStateFlow(CopilotUiState())
    val uiState: StateFlow<CopilotUiState> = _uiState.asStateFlow()

    @Volatile
    private var lastAlertedDestKey: String = ""

    fun setListening(listening: Boolean) {
        // Starting to listen shows the card, but stopping leaves it as it is, so only dismissCard
        // hides it. Visible false with listening true gives visible true, and listening false then
        // keeps it true.
        _uiState.value = _uiState.value.copy(
            isListening = listening,
            isCardVisible = listening || _uiState.value.isCardVisible,
        )
    }

    fun dismissCard() {
        // Clears every transient flag at once, so a card shown again starts with no error or
        // pending action.
        _uiState.value = _uiState.value.copy(
            isListening = false,
            isThinking = false,
            error = null,
            pendingAction = null,
            isCardVisible = false,
        )
    }
}
