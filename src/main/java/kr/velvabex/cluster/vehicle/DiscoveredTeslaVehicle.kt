package kr.velvabex.cluster.vehicle

import android.bluetooth.BluetoothDevice

/** A vehicle found by Bluetooth scanning. */
data class DiscoveredTeslaVehicle(
    val device: BluetoothDevice,
    /** Advertised Bluetooth name; may be blank. */
    val localName: String,
    val address: String,
    val rssi: Int,
    /** Whether this vehicle matches a VIN. */
    val matchesVin: Boolean,
)
