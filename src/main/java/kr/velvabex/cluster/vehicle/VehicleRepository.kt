package kr.velvabex.cluster.vehicle

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Persists the [VehicleProfile] locally (DataStore preferences).
 */
class VehicleRepository(context: Context, scope: CoroutineScope) {

    /**
     * Taken from the application context, so the repository keeps no reference to the context
     * passed in.
     */
    private val store = context.applicationContext.vehicleDataStore

    /** Live vehicle profile; read errors fall back to empty preferences. */
    val profileFlow: Flow<VehicleProfile> = store.data
        .catch { emit(emptyPreferences()) }
        .map { it.toProfile() }

    /** Eagerly-shared snapshot for synchronous reads. */
    val profile: StateFlow<VehicleProfile> = profileFlow
        .stateIn(scope, SharingStarted.Eagerly, VehicleProfile())

    /** The current profile, awaited from disk. */
    suspend fun awaitProfile(): VehicleProfile = profileFlow.first()

    /** Atomically update the profile fields you care about. */
    suspend fun save(transform: (VehicleProfile) -> VehicleProfile) {
        // DataStore runs each edit block as a serialized read-modify-write, so the transform sees
        // the latest stored values rather than the cached StateFlow, and concurrent saves cannot
        // overwrite each other's changes.
        store.edit { prefs ->
            val next = transform(prefs.toProfile())
            prefs[Keys.ONBOARDING_DONE] = next.onboardingCompleted
            prefs[Keys.NICKNAME] = next.nickname.trim()
            // The VIN is stored trimmed and upper-cased, so " 5yj3abc " is saved as "5YJ3ABC";
            // garage lookups compare case-insensitively anyway.
            prefs[Keys.VIN] = next.vin.trim().uppercase()
            // The link method is stored by enum name; toProfile maps it back and falls back to
            // NONE for an unknown name.
            prefs[Keys.METHOD] = next.linkMethod.name
            prefs[Keys.TESSIE_KEY] = next.tessieApiKey.trim()
            // A null value removes the key, so toProfile reads null again instead of a stale
            // number.
            if (next.lastBatteryPercent != null) prefs[Keys.LAST_BAT] = next.lastBatteryPercent
            else prefs.remove(Keys.LAST_BAT)
            if (next.lastRangeKm != null) prefs[Keys.LAST_RANGE] = next.lastRangeKm
            else prefs.remove(Keys.LAST_RANGE)
            // Keep the garage list in step with the paired car (upsert by VIN).
            val garage = if (next.isPaired) {
                // Matches the active car's VIN against garage entries ignoring case.
                val existing = next.garage.find { it.vin.equals(next.vin, true) }
                // A car new to the garage gets the current time as addedAtMs. An existing entry
                // keeps its timestamp and other fields, and only its nickname, method and key are
                // refreshed from the profile.
                val updated = (existing ?: SavedVehicle(
                    vin = next.vin, addedAtMs = System.currentTimeMillis()
                )).copy(
                    nickname = next.nickname.trim(),
                    linkMethod = next.linkMethod.name,
                    tessieApiKey = next.tessieApiKey.trim()
                )
                next.garage.upsert(updated)
            } else next.garage
            // The whole garage is stored as one JSON string under a single key.
            prefs[Keys.GARAGE] = garageJson.encodeToString(garageSerializer, garage)
        }
    }

    // ---- garage / multi-car --------------------------------------------------

    /** Switch active vehicle to a saved car. Returns the activated entry (or null). */
    suspend fun switchTo(vin: String): SavedVehicle? {
        // Captured inside the transform. It stays null when the VIN is not in the garage, and then
        // the profile is written back unchanged.
        var target: SavedVehicle? = null
        save { p ->
            val e = p.garage.find { it.vin.equals(vin, true) } ?: return@save p
            target = e
            // Battery and range are cleared because they describe the previously active car.
            p.copy(onboardingCompleted = true, nickname = e.nickname, vin = e.vin,
                linkMethod = e.method, tessieApiKey = e.tessieApiKey,
                lastBatteryPercent = null, lastRangeKm = null)
        }
        return target
    }

    /** Upsert an entry into the garage; it becomes the active car when none is paired yet. */
    suspend fun addVehicle(v: SavedVehicle) = save { p ->
        // A just-added (or re-added) car gets its archive flag cleared.
        val prepared = (if (v.addedAtMs == 0L) v.copy(addedAtMs = System.currentTimeMillis()) else v)
            .copy(archived = false)
        // An addedAtMs of 0 is treated as unset and replaced with the current time. Archived is
        // always reset to false before the upsert.
        val garage = p.garage.upsert(prepared)
        // When a car is already paired, only the garage changes. Otherwise the added car also
        // becomes the active profile and onboarding is marked complete.
        if (p.isPaired) p.copy(garage = garage) else {
            p.copy(garage = garage, onboardingCompleted = true, nickname = prepared.nickname,
                vin = prepared.vin, linkMethod = prepared.method, tessieApiKey = prepared.tessieApiKey)
        }
    }

    /** Modify one garage entry in place. */
    suspend fun updateVehicle(vin: String, change: (SavedVehicle) -> SavedVehicle) = save { p ->
        val e = p.garage.find { it.vin.equals(vin, true) } ?: return@save p
        // An unknown VIN leaves the profile unchanged.
        p.copy(garage = p.garage.upsert(change(e)))
    }

    /**
     * Retire a car (archive=true → archive, readable later; archive=false → remove).
     * Returns the now-active vehicle (or null).
     */
    suspend fun retireVehicle(vin: String, archive: Boolean): SavedVehicle? {
        var nextActive: SavedVehicle? = null
        // retireIn returns a pair: the first element is the profile to store, and the second is
        // handed back as the next active vehicle.
        save { p -> retireIn(p, vin, archive).also { nextActive = it.second }.first }
        return nextActive
    }

    /** Remember the rendered look (model and color) for a car. */
    suspend fun rememberLook(vin: String, carModel: String, carColor: String) {
        // A blank VIN returns early without opening an edit.
        if (vin.isBlank()) return
        save { p ->
            val e = p.garage.find { it.vin.equals(vin, true) } ?: return@save p
            p.copy(garage = p.garage.upsert(e.copy(carModel = carModel, carColor = carColor)))
        }
    }

    /** Forget the current VIN / reset onboarding (e.g. "이 차 해지"). */
    suspend fun resetPairing() {
        // Clearing removes every key, then the garage list is written back without the current
        // car. After that, toProfile yields a default profile that keeps the other saved cars.
        store.edit { prefs ->
            val current = prefs.toProfile()
            val others = current.garage.filterNot { it.vin.equals(current.vin, true) }
            prefs.clear()
            prefs[Keys.GARAGE] = garageJson.encodeToString(garageSerializer, others)
        }
    }

    private fun Preferences.toProfile(): VehicleProfile {
        // A missing method key also falls back to NONE.
        val method = this[Keys.METHOD]
            ?.let { name -> VehicleLinkMethod.entries.firstOrNull { it.name == name } }
            ?: VehicleLinkMethod.NONE
        return VehicleProfile(
            onboardingCompleted = this[Keys.ONBOARDING_DONE] ?: false,
            nickname = this[Keys.NICKNAME].orEmpty(),
            vin = this[Keys.VIN].orEmpty(),
            linkMethod = method,
            tessieApiKey = this[Keys.TESSIE_KEY].orEmpty(),
            lastBatteryPercent = this[Keys.LAST_BAT],
            lastRangeKm = this[Keys.LAST_RANGE],
            garage = this[Keys.GARAGE]?.let {
                // Unreadable garage JSON decodes to an empty list instead of throwing. Any later
                // save then stores that list under the garage key.
                runCatching { garageJson.decodeFromString(garageSerializer, it) }.getOrNull()
            } ?: emptyList()
        )
    }

    /**
     * These key names are what is written on disk, so renaming one leaves values saved under the
     * old name unread.
     */
    private object Keys {
        val ONBOARDING_DONE = booleanPreferencesKey("onboarding_completed")
        val NICKNAME = stringPreferencesKey("nickname")
        val VIN = stringPreferencesKey("vin")
        val METHOD = stringPreferencesKey("link_method")
        val TESSIE_KEY = stringPreferencesKey("tessie_api_key")
        val LAST_BAT = intPreferencesKey("last_battery_percent")
        val LAST_RANGE = intPreferencesKey("last_range_km")
        val GARAGE = stringPreferencesKey("garage_json")
    }
}
