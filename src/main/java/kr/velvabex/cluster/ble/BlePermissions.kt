/*
 * Runtime permissions a BLE central needs on this Android version.
 */
package kr.velvabex.cluster.ble

import android.Manifest
import android.os.Build

/** Android 12 이상은 SCAN·CONNECT, 그 이전은 정밀 위치 권한. */
fun requiredBlePermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
