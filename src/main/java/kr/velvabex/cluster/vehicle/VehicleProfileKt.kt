/*
 * Pure functions that return new profile and garage copies, plus JSON settings for a SavedVehicle
 * list and the preferences store. retireIn archives or drops a VIN through upsert or filtering and
 * promotes a replacement when that VIN was active. All VIN matching ignores case.
 */
@file:JvmName("VehicleProfileKt")

package kr.velvabex.cluster.vehicle

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Decoding skips unknown keys, and encoding writes default-valued fields too.
 */
internal val garageJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
internal val garageSerializer = ListSerializer(SavedVehicle.serializer())

/**
 * VIN 를 폐차/중고양도 처리한다.
 * - [archive]=true : 창고에서 보류(archived) — 나중에 복원 가능.
 * - [archive]=false: 창고에서 완전 삭제 — 복원 불가.
 * 현재 활성 차량이면 보류후보 중 첫 활성차량을 새 대표로, 없으면 미연동 상태.
 */
fun retireIn(p: VehicleProfile, vin: String, archive: Boolean): Pair<VehicleProfile, SavedVehicle?> {
    // An unknown VIN returns the profile unchanged with null.
    val target = p.garage.firstOrNull { it.vin.equals(vin, ignoreCase = true) }
        ?: return p to null
    val localGarage = if (archive)
        // The entry stays at its position, only flagged archived.
        p.garage.upsert(target.copy(archived = true))
    else
        p.garage.filterNot { it.vin.equals(vin, ignoreCase = true) }

    // Retiring a non-active VIN never changes the active fields.
    if (!p.vin.equals(vin, ignoreCase = true)) {
        // 현재 활성 차량이 아니므로 창고만 갱신, 활성상태 유지.
        return p.copy(garage = localGarage) to null
    }

    // 활성 차량이었으면 새 대표를 고른다.
    val next = localGarage.firstOrNull { !it.archived && !it.vin.equals(vin, ignoreCase = true) }
    // Takes the first unarchived other entry: garage [A active, B archived, C] retiring A promotes
    // C. Readings reset to null, meaning not received.
    val promoted = next?.let {
        p.copy(
            vin = it.vin,
            nickname = it.nickname,
            linkMethod = it.method,
            tessieApiKey = it.tessieApiKey,
            lastBatteryPercent = null,
            lastRangeKm = null,
            garage = localGarage,
        )
    } ?: p.copy(
        vin = "",
        nickname = "",
        linkMethod = VehicleLinkMethod.NONE,
        tessieApiKey = "",
        lastBatteryPercent = null,
        lastRangeKm = null,
        garage = localGarage,
    )
    // The second value is the promoted entry, or null when the profile became unlinked.
    return promoted to next
}

/** 창고에 항목을 넣거나 같은 VIN 이면 덮어쓴다. */
fun List<SavedVehicle>.upsert(v: SavedVehicle): List<SavedVehicle> {
    // Stored VINs are normalized, so " abc " becomes "ABC".
    val clean = v.copy(vin = v.vin.trim().uppercase())
    val idx = indexOfFirst { it.vin.equals(clean.vin, ignoreCase = true) }
    // Replaces the first match in place, otherwise appends at the end.
    return if (idx >= 0) toMutableList().also { it[idx] = clean } else this + clean
}

/**
 * Preferences file named "vehicle_profile", shared through this Context extension.
 */
internal val Context.vehicleDataStore by preferencesDataStore(name = "vehicle_profile")
