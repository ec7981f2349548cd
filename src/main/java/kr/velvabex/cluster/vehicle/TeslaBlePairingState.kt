package kr.velvabex.cluster.vehicle

/**
 * The state machine for the in-app Tesla BLE pairing flow.
 *
 * Sealed so the UI can `when` exhaustively and the transitions stay type-safe. Each
 * state carries only what its screen needs.
 *
 * This is a pure value type — no Android classes.
 */
sealed interface TeslaBlePairingState {

    /** Nothing in flight. */
    data object Idle : TeslaBlePairingState

    /** The required runtime permissions are not granted. */
    data object PermissionRequired : TeslaBlePairingState

    /** Bluetooth is off. */
    data object BluetoothOff : TeslaBlePairingState

    /** Scanning for the vehicle. [found] holds the matching candidates, [allDevices] every device seen. */
    data class Scanning(
        val expectedLocalName: String,
        val found: List<DiscoveredTeslaVehicle>,
        val totalBleSeen: Int = 0,
        val allDevices: List<DiscoveredTeslaVehicle> = emptyList(),
    ) : TeslaBlePairingState

    /** Connecting to [localName]. */
    data class Connecting(val localName: String) : TeslaBlePairingState

    /** The key request is being sent to [localName]. */
    data class SendingKeyRequest(val localName: String) : TeslaBlePairingState

    /** Pairing request was sent; the user must tap the key card in the car. */
    data class WaitingForCardTap(
        val localName: String,
        val detail: String,
    ) : TeslaBlePairingState

    /** Pairing finished. */
    data class Paired(
        val localName: String,
        val detail: String,
    ) : TeslaBlePairingState

    /** Failure with a human-readable [message]. */
    data class Error(val message: String) : TeslaBlePairingState
}
