package kr.velvabex.cluster.ble

import android.Manifest
import android.os.Build

/** BLE 스캔·연결에 필요한 런타임 권한 (API 31+ 주변 기기, 그 이전은 위치). */
fun requiredBlePermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
