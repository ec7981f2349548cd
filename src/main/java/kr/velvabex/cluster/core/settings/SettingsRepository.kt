/*
 * Stores and loads the app's settings as one AppSettings value in a Preferences DataStore, turning
 * each field into its own typed key and back. Reads go through settingsFlow, which maps every
 * stored snapshot through toSettings; the settings StateFlow shares that stream from the moment
 * the repository is built. Writes go through update, which rebuilds the current AppSettings from
 * the stored preferences, applies the caller's transform and writes every field back with write.
 * Both directions clamp and normalise values, so a value read back may differ from the one handed
 * in. Because update always passes through toSettings first, any migration done on read is saved
 * to disk by the next update.
 */
package kr.velvabex.cluster.core.settings

import android.content.Context
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kr.velvabex.cluster.core.model.ServiceMode
import java.io.IOException
import java.util.Locale
import java.util.UUID

/**
 * Constructing it starts collecting the store at once in the given scope, so the scope must
 * outlive every reader of settings. The constructor context is only used during initialisation and
 * is not kept as a field.
 */
class SettingsRepository(
    context: Context,
    scope: CoroutineScope,
) {
    /**
     * settingsDataStore is taken from the application context, so every instance built from any
     * Context of the same app reads and edits the same store.
     */
    private val store: DataStore<Preferences> = context.applicationContext.settingsDataStore
    /**
     * Fallback BLE device id, used when no non-blank id is stored. It is always eight characters:
     * the ANDROID_ID in upper case with everything but letters and digits removed. If reading
     * ANDROID_ID throws, runCatching switches to eight random hex characters instead.
     */
    private val defaultLocalDeviceId: String = runCatching {
        val seed = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .uppercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
        when {
            // A longer id keeps its last eight characters, for example "abc123def4567890" becomes
            // "ABC123DEF4567890" and then "F4567890". A shorter one is padded on the left with
            // 'A', so "a1b2c" becomes "AAAA1B2C".
            seed.length >= 8 -> seed.takeLast(8)
            else -> seed.padStart(8, 'A')
        }
    }.getOrElse {
        // This random fallback is computed anew for every repository instance. It only stays
        // stable once an update has saved it under BLE_LOCAL_DEVICE_ID, because write stores it
        // whenever the settings' own id is blank.
        UUID.randomUUID()
            .toString()
            .replace("-", "")
            .uppercase(Locale.ROOT)
            .take(8)
    }

    /**
     * Cold stream of decoded settings, one per DataStore snapshot. An IOException while reading is
     * replaced by a single empty snapshot, so collectors get all-default settings plus the
     * fallback device id instead of an error, and then the stream ends. Every other exception is
     * rethrown to the collector.
     */
    val settingsFlow: Flow<AppSettings> = store.data
        .catch { throwable ->
            if (throwable is IOException) {
                emit(emptyPreferences())
            } else {
                throw throwable
            }
        }
        .map(::toSettings)

    /**
     * Hot copy of settingsFlow, started eagerly so the latest decoded settings are available
     * without suspending. Until the first snapshot arrives it holds a plain AppSettings(), whose
     * device id is the class default and not defaultLocalDeviceId.
     */
    val settings: StateFlow<AppSettings> = settingsFlow.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = AppSettings(),
    )

    /**
     * DataStore에서 첫 설정값이 나올 때까지 기다립니다. [settings] StateFlow는 아직 디스크 저장값이
     * 아닌 [AppSettings] 초기값을 들고 있을 수 있습니다.
     */
    suspend fun awaitSettings(): AppSettings = settingsFlow.first()

    /**
     * DataStore's edit is an atomic read-modify-write, so concurrent updates are applied one after
     * another and none is lost. The transform sees the stored values already decoded and migrated
     * by toSettings, not the settings StateFlow, so it never works on the placeholder initial
     * value. If transform throws, edit fails and nothing is written.
     */
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        store.edit { prefs ->
            write(prefs, transform(toSettings(prefs)))
        }
    }

    /** 홈 충전기 단지 등록/해제. 빈 이름과 NaN 좌표는 미등록. */
    suspend fun updateHomeCharger(name: String, lat: Double, lon: Double, address: String) {
        update { it.copy(homeChargerName = name, homeChargerLat = lat, homeChargerLon = lon, homeChargerAddress = address) }
    }

    /**
     * Writes every field on every call, so any key that is not removed here ends up present after
     * the first update. Several fields are trimmed, clamped or reordered on the way in, and some
     * nullable or NaN fields remove their key instead of storing a value. toSettings reads each of
     * these keys back.
     */
    internal fun write(
        prefs: MutablePreferences,
        s: AppSettings,
    ) {
        // Enums are stored by name, so renaming an enum constant turns the stored value into an
        // unknown name, and toSettings then falls back to the default.
        prefs[SettingsKeys.PHONE_ROLE] = s.phoneRole.name
        prefs[SettingsKeys.BLE_PAIR_CODE] = s.blePairCode
        // A blank id is replaced by the fallback id before saving, so the stored id is never blank
        // after an update.
        prefs[SettingsKeys.BLE_LOCAL_DEVICE_ID] = s.bleLocalDeviceId.ifBlank { defaultLocalDeviceId }
        prefs[SettingsKeys.PAIRED_PEER_ID] = s.pairedPeerId
        prefs[SettingsKeys.PAIRED_PEER_NAME] = s.pairedPeerName
        // Blank ids are dropped and at most three are kept. Which three depends on the iteration
        // order of the set. The ids are joined with commas, so an id that contains a comma would
        // be split into two when read back.
        prefs[SettingsKeys.TRUSTED_PEER_IDS] =
            s.trustedPeerIds.filter { it.isNotBlank() }.take(3).joinToString(",")
        prefs[SettingsKeys.LAST_CLUSTER_PROMPT_DATE] = s.lastClusterUnlinkedPromptDate
        prefs[SettingsKeys.DUAL_AUDIO_TARGET] = s.dualAudioTarget.name
        prefs[SettingsKeys.CLUSTER_WAKE_TRIGGER] = s.clusterWakeTrigger.name
        prefs[SettingsKeys.SERVICE_MODE] = s.serviceMode.name
        prefs[SettingsKeys.ENDPOINT_MODE] = s.endpointMode.name
        // URLs are trimmed on write. On read, nasBaseUrl is only compared in trimmed form and is
        // otherwise returned as stored.
        prefs[SettingsKeys.NAS_URL] = s.nasBaseUrl.trim()
        prefs[SettingsKeys.LOCAL_URL] = s.localDevBaseUrl.trim()
        prefs[SettingsKeys.BLE_CODEC] = s.bleCodec.name
        // A null address removes the key instead of storing an empty string. toSettings reads a
        // missing key back as null without using a default.
        if (s.bleDeviceAddress != null) prefs[SettingsKeys.BLE_ADDRESS] = s.bleDeviceAddress
        else prefs.remove(SettingsKeys.BLE_ADDRESS)
        prefs[SettingsKeys.SOUND] = s.soundEnabled
        // Clamped on write and again on read, so an out-of-range value never reaches callers: 150
        // becomes 100 and -5 becomes 0.
        prefs[SettingsKeys.GUIDANCE_VOLUME] = s.guidanceVolumePct.coerceIn(0, 100)
        prefs[SettingsKeys.AUDIO_DUCKING] = s.audioDuckingEnabled
        prefs[SettingsKeys.MINIMAL_ALERT_ONLY] = s.minimalAlertOnly
        // All per-item alert channels go into one string under the alert_channels_v1 key. The
        // older per-item ON/OFF flags below are still written too, but toSettings only looks at
        // them when this string cannot be deserialized.
        prefs[SettingsKeys.ALERT_CHANNELS] = AlertItemKey.serialize(s.alertChannels)
        prefs[SettingsKeys.SHOW_SIGNAL_TIMER] = s.showTrafficSignalTimer
        prefs[SettingsKeys.SHOW_TRAFFIC_COLORS] = s.showRouteTrafficColors
        prefs[SettingsKeys.ALT_ROUTE_SUGGEST] = s.altRouteAutoSuggestEnabled
        prefs[SettingsKeys.AUTO_PIP_WIDGET] = s.autoPipWidgetEnabled
        prefs[SettingsKeys.FLOATING_OVERLAY] = s.floatingOverlayEnabled
        prefs[SettingsKeys.BABY_MODE] = s.babyModeEnabled
        prefs[SettingsKeys.OVERSPEED_FLASH_MODE] = s.overspeedFlashMode.name
        prefs[SettingsKeys.MUTE_OTHER_NAV] = s.muteWhenOtherNavSpeaking
        prefs[SettingsKeys.MUTE_WHEN_EXITED] = s.mutePhoneSpeakerWhenExited
        prefs[SettingsKeys.HUD_MIRROR_MODE] = s.hudMirrorModeEnabled
        prefs[SettingsKeys.AUDIO_MODE] = s.alertAudioMode.name
        prefs[SettingsKeys.VOICE_GENDER] = s.voiceGender.name
        prefs[SettingsKeys.TOLERANCE] = s.overSpeedToleranceKmh
        prefs[SettingsKeys.CAMERA_DIST] = s.cameraAlertDistanceM
        prefs[SettingsKeys.REST_DIST] = s.restAreaAlertDistanceM
        // These individual enable flags are still written and read as their own fields. They also
        // feed the alert channel migration in toSettings when no channel string can be used.
        prefs[SettingsKeys.CAM_EN] = s.cameraAlertEnabled
        prefs[SettingsKeys.SCHOOL_EN] = s.schoolZoneAlertEnabled
        prefs[SettingsKeys.BUMP_EN] = s.speedBumpAlertEnabled
        prefs[SettingsKeys.REST_EN] = s.restAreaAlertEnabled
        prefs[SettingsKeys.ACCIDENT_EN] = s.accidentZoneAlertEnabled
        prefs[SettingsKeys.FREEZING_EN] = s.freezingZoneAlertEnabled
        prefs[SettingsKeys.EV_EN] = s.evChargerAlertEnabled
        prefs[SettingsKeys.EV_LOW_PCT] = s.evChargerLowBatteryPct
        prefs[SettingsKeys.WEATHER_EN] = s.weatherDisplayEnabled
        prefs[SettingsKeys.AUTO_START_BT] = s.autoStartOnTeslaBt
        prefs[SettingsKeys.DEST_DIR_FILTER] = s.useDestinationDirectionFilter
        prefs[SettingsKeys.SHOW_NAV] = s.showNavDestination
        prefs[SettingsKeys.SHOW_GEAR] = s.showGearBar
        prefs[SettingsKeys.SHOW_LIMIT] = s.showSpeedLimitSign
        prefs[SettingsKeys.SHOW_BAT] = s.showBatteryRange
        prefs[SettingsKeys.SHOW_STATUS] = s.showStatusChips
        prefs[SettingsKeys.SHOW_TPMS] = s.showTpms
        prefs[SettingsKeys.TPMS_UNIT] = s.tirePressureUnit.name
        prefs[SettingsKeys.SHOW_CABIN_TEMP] = s.showCabinTemp
        prefs[SettingsKeys.SHOW_CLOSURE] = s.showClosureAlert
        prefs[SettingsKeys.SHOW_MEDIA_ODO] = s.showMediaAndOdo
        prefs[SettingsKeys.SHOW_MINI_MAP] = s.showMiniMap
        prefs[SettingsKeys.SHOW_CLOCK] = s.showClock
        prefs[SettingsKeys.SHOW_CHARGER_FAB] = s.showChargerFab
        prefs[SettingsKeys.SHOW_VOICE_FAB] = s.showVoiceFab
        prefs[SettingsKeys.DEFAULT_NAV_APP] = s.defaultNavApp.name
        prefs[SettingsKeys.FULL_RANGE_KM] = s.fullChargeRangeKm
        prefs[SettingsKeys.INPUT_SOURCE] = s.driveInputSource.name
        prefs[SettingsKeys.CLUSTER_THEME] = s.clusterThemeMode.name
        prefs[SettingsKeys.TESLA_CAR_MODEL] = s.teslaCarModel.name
        prefs[SettingsKeys.TESLA_CAR_COLOR] = s.teslaCarColor.name
        prefs[SettingsKeys.CUSTOM_COLOR_OVERRIDE] = s.userCustomColorOverride
        // A null wrap file name removes the key, so toSettings reads it back as null without using
        // a default.
        if (s.customWrapFileName != null) prefs[SettingsKeys.CUSTOM_WRAP_FILE] = s.customWrapFileName
        else prefs.remove(SettingsKeys.CUSTOM_WRAP_FILE)
        prefs[SettingsKeys.USE_REALTIME_3D] = s.useRealtime3dModel
        prefs[SettingsKeys.TM_ENABLED] = s.teslaMateEnabled
        prefs[SettingsKeys.TM_URL] = s.teslaMateBaseUrl.trim()
        // Keys and tokens are trimmed before saving, so surrounding whitespace from pasted input
        // is never stored.
        prefs[SettingsKeys.TM_TOKEN] = s.teslaMateApiToken.trim()
        prefs[SettingsKeys.TM_CAR_ID] = s.teslaMateCarId
        prefs[SettingsKeys.SHOW_TM_HUD] = s.showTeslaMateHud
        // Clamped to 5..40 here and again on read: 50 is stored as 40 and 0 as 5.
        prefs[SettingsKeys.MIN_ARRIVAL_BAT] = s.minArrivalBatteryPct.coerceIn(5, 40)
        // Stored as comma-joined enum names. On read, unknown names are dropped, and an empty
        // result falls back to the default set.
        prefs[SettingsKeys.PREF_CHARGERS] =
            s.preferredChargerTypes.joinToString(",") { it.name }
        prefs[SettingsKeys.CHARGER_PARKING_PREF] = s.chargerParkingPref.name
        // Grace minutes are kept within 0..120 and the detour within 2..25 km, on write and on
        // read. A detour of 1 is stored as 2.
        prefs[SettingsKeys.CHARGER_MIN_GRACE_MIN] = s.chargerMinGraceMinutes.coerceIn(0, 120)
        prefs[SettingsKeys.CHARGER_MAX_DETOUR_KM] = s.chargerMaxDetourKm.coerceIn(2, 25)
        prefs[SettingsKeys.AI_PROVIDER] = s.aiProviderMode.name
        prefs[SettingsKeys.AI_ROUTE_REASONING] = s.aiRouteReasoningEnabled
        prefs[SettingsKeys.AI_API_KEY] = s.aiApiKey.trim()
        // The model id goes through AppSettings.normalizeOpenRouterModelId on write, while
        // toSettings passes the stored id through AppSettings.normalizeGeminiModelId on every
        // read.
        prefs[SettingsKeys.AI_MODEL_ID] = AppSettings.normalizeOpenRouterModelId(s.aiModelId)
        prefs[SettingsKeys.AI_BASE_URL] = s.aiCustomBaseUrl.trim()
        prefs[SettingsKeys.AI_CUSTOM_MODEL_ID] = s.aiCustomModelId.trim()
        prefs[SettingsKeys.AI_CUSTOM_API_KEY] = s.aiCustomApiKey.trim()
        prefs[SettingsKeys.AI_PERSONA] = s.aiPersona.name
        // The persona id is trimmed and lower-cased on both write and read, so "  MyBot " is
        // stored and returned as "mybot".
        prefs[SettingsKeys.CUSTOM_PERSONA_ID] = s.customPersonaId.trim().lowercase()
        prefs[SettingsKeys.CUSTOM_PERSONA_LABEL] = s.customPersonaLabel.trim()
        prefs[SettingsKeys.CUSTOM_PERSONA_DESC] = s.customPersonaDesc.trim()
        // Ids are trimmed, lower-cased, stripped of empties and sorted, so the same set always
        // gives the same stored string: {" Foo", "bar"} is saved as "bar,foo".
        prefs[SettingsKeys.ENABLED_STORE_PERSONAS] = s.enabledStorePersonaIds
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .sorted()
            .joinToString(",")
        prefs[SettingsKeys.OR_AUDIO_TTS] = s.openRouterAudioTtsEnabled
        prefs[SettingsKeys.WAKE_WORD_EN] = s.wakeWordEnabled
        // 저장되는 값은 항상 비어 있지 않습니다. 비어 있으면 "라운"을 저장합니다.
        prefs[SettingsKeys.WAKE_WORD] = s.wakeWord.trim().ifBlank { "라운" }
        prefs[SettingsKeys.SHOW_INCOMING_NOTIF] = s.showIncomingNotifications
        prefs[SettingsKeys.READ_NOTIF_TTS] = s.readNotificationsTtsEnabled
        prefs[SettingsKeys.NOTIF_ALLOW_ALL] = s.notificationAllowAllApps
        // Package names are joined as given, with no trimming or blank filtering. toSettings trims
        // each entry and drops empty ones when reading.
        prefs[SettingsKeys.NOTIF_ALLOWED_PKGS] = s.notificationAllowedPackages.joinToString(",")
        prefs[SettingsKeys.TPMS_WARNING_ONLY] = s.tpmsShowWarningOnly
        prefs[SettingsKeys.PROFILE_AVATAR_PRESET] = s.profileAvatarPreset
        // A null photo file name removes the key, so the next read gives null.
        if (s.profilePhotoFileName != null) prefs[SettingsKeys.PROFILE_PHOTO_FILE] = s.profilePhotoFileName
        else prefs.remove(SettingsKeys.PROFILE_PHOTO_FILE)
        prefs[SettingsKeys.AMBIENT_FS_TARGET] = s.ambientFullscreenTarget.name
        prefs[SettingsKeys.DOG_MODE_FS_EN] = s.dogModeFullscreenEnabled
        prefs[SettingsKeys.CHARGING_FS_EN] = s.chargingFullscreenEnabled
        prefs[SettingsKeys.CLOSURE_OPEN_ALERT] = s.closureLeftOpenAlertEnabled
        prefs[SettingsKeys.HOME_CHARGER_NAME] = s.homeChargerName
        prefs[SettingsKeys.HOME_CHARGER_ADDR] = s.homeChargerAddress
        // NaN means the coordinate is not set: the key is removed, and the next read falls back to
        // the AppSettings default for it. The same rule applies to the longitude below.
        if (!s.homeChargerLat.isNaN()) prefs[SettingsKeys.HOME_CHARGER_LAT] = s.homeChargerLat
        else prefs.remove(SettingsKeys.HOME_CHARGER_LAT)
        if (!s.homeChargerLon.isNaN()) prefs[SettingsKeys.HOME_CHARGER_LON] = s.homeChargerLon
        else prefs.remove(SettingsKeys.HOME_CHARGER_LON)
        prefs[SettingsKeys.HOME_CHARGER_ZSCODE] = s.homeChargerZscode
        prefs[SettingsKeys.HOME_CHARGER_STAT_ID] = s.homeChargerStatId
        prefs[SettingsKeys.HOME_CHARGER_REGISTERED] = s.homeChargerRegistered
        prefs[SettingsKeys.UNDERGROUND_PARKING_OCR] = s.undergroundParkingOcrEnabled
        prefs[SettingsKeys.PREFER_MEMBERSHIP_CHARGERS] = s.preferMembershipChargers
        prefs[SettingsKeys.FEATURE_LEVEL] = s.featureLevel
        prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_1] = s.featureLevelAForcedFlag1
        prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_2] = s.featureLevelAForcedFlag2
        prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_3] = s.featureLevelAForcedFlag3
        prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_10] = s.featureLevelAForcedFlag10
        prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_11] = s.featureLevelAForcedFlag11
        prefs[SettingsKeys.TRAFFIC_DATA_SOURCE] = s.trafficDataSource.name
        prefs[SettingsKeys.BPM_ENABLED] = s.bpmEnabled
        prefs[SettingsKeys.ALERT_SECTION_CAM_ON] = s.alertSectionCamOn
        prefs[SettingsKeys.BRIGHTNESS_PERCENT] = s.brightnessPercent
        prefs[SettingsKeys.CAMERA_ENABLED] = s.cameraEnabled
        prefs[SettingsKeys.CHARGE_AUTOMATION_ENABLED] = s.chargeAutomationEnabled
        prefs[SettingsKeys.CHARGE_OTHER_APPS] = s.chargeOtherApps
        prefs[SettingsKeys.CUSTOM_ALERT_PRESET] = s.customAlertPreset
        prefs[SettingsKeys.ENABLE_DUAL_PHONE_UI] = s.enableDualPhoneUi
        prefs[SettingsKeys.GESTURE_ENABLED] = s.gestureEnabled
        prefs[SettingsKeys.KEEP_SCREEN_ON] = s.keepScreenOn
        prefs[SettingsKeys.NO_CHANGE_ENABLED] = s.noChangeEnabled
        prefs[SettingsKeys.NO_CHANGE_SKIP_ENABLED] = s.noChangeSkipEnabled
        prefs[SettingsKeys.NO_CHANGE_CORP_MATCH_ENABLED] = s.noChangeCorpMatchEnabled
        prefs[SettingsKeys.NO_CHANGE_PARKING_CONGESTION_ENABLED] = s.noChangeParkingCongestionEnabled
        prefs[SettingsKeys.REST_INTERVAL_MIN] = s.restIntervalMin
        prefs[SettingsKeys.RESTORE_LAST_MODE] = s.restoreLastMode
        prefs[SettingsKeys.SAFE_ZONE_ENABLED] = s.safeZoneEnabled
        prefs[SettingsKeys.SETTINGS_FLAG_FIRST] = s.settingsFlagFirst
        prefs[SettingsKeys.SETTINGS_FLAG_SECOND] = s.settingsFlagSecond
        prefs[SettingsKeys.SETUP_COMPLETE] = s.setupComplete
    }

    /**
     * Builds an AppSettings from a snapshot, taking each field from its key or, when the key is
     * missing, from a fresh AppSettings() built once per call. Besides plain lookups it clamps
     * numbers, drops unknown enum names, splits comma lists and migrates some older stored values.
     * Because update feeds its result back into write, each migration here is saved at the next
     * update.
     */
    internal fun toSettings(prefs: Preferences): AppSettings {
        val defaults = AppSettings()
        // Enum lookup pattern used throughout: a missing key or a name with no matching constant
        // both give the default. No exception is raised for corrupt or outdated names.
        val phoneRole = prefs[SettingsKeys.PHONE_ROLE]
            ?.let { n -> PhoneRole.entries.firstOrNull { it.name == n } }
            ?: defaults.phoneRole
        val blePairCode = prefs[SettingsKeys.BLE_PAIR_CODE] ?: defaults.blePairCode
        // A stored blank id counts as missing, so callers always see a non-blank device id.
        val bleLocalDeviceId = prefs[SettingsKeys.BLE_LOCAL_DEVICE_ID]
            ?.takeIf { it.isNotBlank() }
            ?: defaultLocalDeviceId
        val pairedPeerId = prefs[SettingsKeys.PAIRED_PEER_ID] ?: defaults.pairedPeerId
        val pairedPeerName = prefs[SettingsKeys.PAIRED_PEER_NAME] ?: defaults.pairedPeerName
        // Ids are trimmed and upper-cased on read, so " ab12,cd34," gives {"AB12","CD34"}. A key
        // holding an empty string gives an empty set, not the default; only a missing key uses
        // defaults.trustedPeerIds.
        val trustedPeerIds = prefs[SettingsKeys.TRUSTED_PEER_IDS]
            ?.split(",")
            ?.map { it.trim().uppercase() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: defaults.trustedPeerIds
        val lastClusterUnlinkedPromptDate =
            prefs[SettingsKeys.LAST_CLUSTER_PROMPT_DATE] ?: defaults.lastClusterUnlinkedPromptDate
        val dualAudioTarget = prefs[SettingsKeys.DUAL_AUDIO_TARGET]
            ?.let { n -> DualAudioTarget.entries.firstOrNull { it.name == n } }
            ?: defaults.dualAudioTarget
        val clusterWakeTrigger = prefs[SettingsKeys.CLUSTER_WAKE_TRIGGER]
            ?.let { n -> ClusterWakeTrigger.entries.firstOrNull { it.name == n } }
            ?: defaults.clusterWakeTrigger
        val serviceMode = prefs[SettingsKeys.SERVICE_MODE]
            ?.let { n -> ServiceMode.entries.firstOrNull { it.name == n } }
            ?: defaults.serviceMode
        // EndpointMode.parse receives the raw stored string, which may be null, together with the
        // default it should fall back to.
        val endpointMode =
            EndpointMode.parse(prefs[SettingsKeys.ENDPOINT_MODE], defaults.endpointMode)

        // The stored or default URL is trimmed and compared without regard to case against two
        // fixed base URLs. A match is replaced by a single newer base URL, and any other value is
        // returned exactly as stored, surrounding whitespace included.
        val nasBaseUrl = (prefs[SettingsKeys.NAS_URL] ?: defaults.nasBaseUrl).run {
            // 예전 주소가 저장돼 있으면 새 주소로 바꿉니다.
            val trimmed = trim()
            if (trimmed.equals("http://legacy-home.example:3090", ignoreCase = true) ||
                trimmed.equals("https://legacy-cloud.example", ignoreCase = true)
            ) "https://cloud.example"
            else this
        }
        val localDevBaseUrl = prefs[SettingsKeys.LOCAL_URL] ?: defaults.localDevBaseUrl
        val bleCodec = prefs[SettingsKeys.BLE_CODEC]
            ?.let { n -> BleCodecType.entries.firstOrNull { it.name == n } }
            ?: defaults.bleCodec
        // No default here: a missing key means no address, and the field is null.
        val bleDeviceAddress = prefs[SettingsKeys.BLE_ADDRESS]
        val soundEnabled = prefs[SettingsKeys.SOUND] ?: defaults.soundEnabled
        // Clamped again on read, so a value saved before write began clamping is still kept within
        // 0..100.
        val guidanceVolumePct =
            (prefs[SettingsKeys.GUIDANCE_VOLUME] ?: defaults.guidanceVolumePct).coerceIn(0, 100)
        val audioDuckingEnabled =
            prefs[SettingsKeys.AUDIO_DUCKING] ?: defaults.audioDuckingEnabled
        val minimalAlertOnly =
            prefs[SettingsKeys.MINIMAL_ALERT_ONLY] ?: defaults.minimalAlertOnly
        // 항목별 알림 채널. v1 블롭이 있으면 역직렬화하고, 없으면 기존 개별 키(ON/OFF)로
        // 마이그레이션 — OFF였던 항목은 채널 둘 다 끔, 나머지는 기본값 유지.
        val alertChannelsFromBlob =
            AlertItemKey.deserialize(prefs[SettingsKeys.ALERT_CHANNELS])
        // deserialize gives null when the channel string cannot be used, including when the key is
        // absent. In that case channels start from AlertItemKey.defaultMap and are only switched
        // off by legacy flags. For example, a stored rest-area flag of false turns off both
        // channels of REST_AREA and of DROWSY_SHELTER, and every other item keeps its default.
        val alertChannels = alertChannelsFromBlob ?: run {
            val base = AlertItemKey.defaultMap().toMutableMap()
            // Only ever disables. An enabled legacy flag leaves the default channel config as it
            // is, so it cannot turn on an item whose default is off.
            fun applyLegacy(key: AlertItemKey, enabled: Boolean) {
                if (!enabled) base[key] = AlertChannelConfig(false, false)
            }
            applyLegacy(AlertItemKey.SPEED_CAMERA, prefs[SettingsKeys.CAM_EN] ?: defaults.cameraAlertEnabled)
            applyLegacy(AlertItemKey.SCHOOL_ZONE, prefs[SettingsKeys.SCHOOL_EN] ?: defaults.schoolZoneAlertEnabled)
            applyLegacy(AlertItemKey.SPEED_BUMP, prefs[SettingsKeys.BUMP_EN] ?: defaults.speedBumpAlertEnabled)
            // One legacy rest-area flag drives two alert items, so it is read once and applied to
            // both.
            val legacyRestArea = prefs[SettingsKeys.REST_EN] ?: defaults.restAreaAlertEnabled
            applyLegacy(AlertItemKey.REST_AREA, legacyRestArea)
            applyLegacy(AlertItemKey.DROWSY_SHELTER, legacyRestArea)
            applyLegacy(AlertItemKey.ACCIDENT_ZONE, prefs[SettingsKeys.ACCIDENT_EN] ?: defaults.accidentZoneAlertEnabled)
            applyLegacy(AlertItemKey.FREEZING_ZONE, prefs[SettingsKeys.FREEZING_EN] ?: defaults.freezingZoneAlertEnabled)
            applyLegacy(AlertItemKey.EV_CHARGER, prefs[SettingsKeys.EV_EN] ?: defaults.evChargerAlertEnabled)
            base
        }
        val showTrafficSignalTimer =
            prefs[SettingsKeys.SHOW_SIGNAL_TIMER] ?: defaults.showTrafficSignalTimer
        val showRouteTrafficColors =
            prefs[SettingsKeys.SHOW_TRAFFIC_COLORS] ?: defaults.showRouteTrafficColors
        val altRouteAutoSuggestEnabled =
            prefs[SettingsKeys.ALT_ROUTE_SUGGEST] ?: defaults.altRouteAutoSuggestEnabled
        val autoPipWidgetEnabled =
            prefs[SettingsKeys.AUTO_PIP_WIDGET] ?: defaults.autoPipWidgetEnabled
        val floatingOverlayEnabled =
            prefs[SettingsKeys.FLOATING_OVERLAY] ?: defaults.floatingOverlayEnabled
        val babyModeEnabled = prefs[SettingsKeys.BABY_MODE] ?: defaults.babyModeEnabled
        val overspeedFlashMode = prefs[SettingsKeys.OVERSPEED_FLASH_MODE]
            ?.let { n -> OverspeedFlashMode.entries.firstOrNull { it.name == n } }
            ?: defaults.overspeedFlashMode
        val muteWhenOtherNavSpeaking =
            prefs[SettingsKeys.MUTE_OTHER_NAV] ?: defaults.muteWhenOtherNavSpeaking
        val mutePhoneSpeakerWhenExited =
            prefs[SettingsKeys.MUTE_WHEN_EXITED] ?: defaults.mutePhoneSpeakerWhenExited
        val hudMirrorModeEnabled =
            prefs[SettingsKeys.HUD_MIRROR_MODE] ?: defaults.hudMirrorModeEnabled
        val alertAudioMode = prefs[SettingsKeys.AUDIO_MODE]
            ?.let { n -> AlertAudioMode.entries.firstOrNull { it.name == n } }
            ?: defaults.alertAudioMode
        val voiceGender = prefs[SettingsKeys.VOICE_GENDER]
            ?.let { n -> VoiceGender.entries.firstOrNull { it.name == n } }
            ?: defaults.voiceGender
        val overSpeedToleranceKmh =
            prefs[SettingsKeys.TOLERANCE] ?: defaults.overSpeedToleranceKmh
        val cameraAlertDistanceM =
            prefs[SettingsKeys.CAMERA_DIST] ?: defaults.cameraAlertDistanceM
        val restAreaAlertDistanceM =
            prefs[SettingsKeys.REST_DIST] ?: defaults.restAreaAlertDistanceM
        // These flags are read on their own, separately from alertChannels, so a field and the
        // channel map can disagree once the channel string exists.
        val cameraAlertEnabled = prefs[SettingsKeys.CAM_EN] ?: defaults.cameraAlertEnabled
        val schoolZoneAlertEnabled = prefs[SettingsKeys.SCHOOL_EN] ?: defaults.schoolZoneAlertEnabled
        val speedBumpAlertEnabled = prefs[SettingsKeys.BUMP_EN] ?: defaults.speedBumpAlertEnabled
        val restAreaAlertEnabled = prefs[SettingsKeys.REST_EN] ?: defaults.restAreaAlertEnabled
        val accidentZoneAlertEnabled = prefs[SettingsKeys.ACCIDENT_EN] ?: defaults.accidentZoneAlertEnabled
        val freezingZoneAlertEnabled = prefs[SettingsKeys.FREEZING_EN] ?: defaults.freezingZoneAlertEnabled
        val evChargerAlertEnabled = prefs[SettingsKeys.EV_EN] ?: defaults.evChargerAlertEnabled
        val evChargerLowBatteryPct = prefs[SettingsKeys.EV_LOW_PCT] ?: defaults.evChargerLowBatteryPct
        val weatherDisplayEnabled = prefs[SettingsKeys.WEATHER_EN] ?: defaults.weatherDisplayEnabled
        val autoStartOnTeslaBt =
            prefs[SettingsKeys.AUTO_START_BT] ?: defaults.autoStartOnTeslaBt
        val useDestinationDirectionFilter =
            prefs[SettingsKeys.DEST_DIR_FILTER] ?: defaults.useDestinationDirectionFilter
        val showNavDestination = prefs[SettingsKeys.SHOW_NAV] ?: defaults.showNavDestination
        val showGearBar = prefs[SettingsKeys.SHOW_GEAR] ?: defaults.showGearBar
        val showSpeedLimitSign = prefs[SettingsKeys.SHOW_LIMIT] ?: defaults.showSpeedLimitSign
        val showBatteryRange = prefs[SettingsKeys.SHOW_BAT] ?: defaults.showBatteryRange
        val showStatusChips = prefs[SettingsKeys.SHOW_STATUS] ?: defaults.showStatusChips
        val showTpms = prefs[SettingsKeys.SHOW_TPMS] ?: defaults.showTpms
        val tirePressureUnit = prefs[SettingsKeys.TPMS_UNIT]
            ?.let { n -> TirePressureUnit.entries.firstOrNull { it.name == n } }
            ?: defaults.tirePressureUnit
        val showCabinTemp = prefs[SettingsKeys.SHOW_CABIN_TEMP] ?: defaults.showCabinTemp
        val showClosureAlert =
            prefs[SettingsKeys.SHOW_CLOSURE] ?: defaults.showClosureAlert
        val showMediaAndOdo = prefs[SettingsKeys.SHOW_MEDIA_ODO] ?: defaults.showMediaAndOdo
        val showMiniMap = prefs[SettingsKeys.SHOW_MINI_MAP] ?: defaults.showMiniMap
        val showClock = prefs[SettingsKeys.SHOW_CLOCK] ?: defaults.showClock
        val showChargerFab = prefs[SettingsKeys.SHOW_CHARGER_FAB] ?: defaults.showChargerFab
        val showVoiceFab = prefs[SettingsKeys.SHOW_VOICE_FAB] ?: defaults.showVoiceFab
        val defaultNavApp = prefs[SettingsKeys.DEFAULT_NAV_APP]
            ?.let { n -> DefaultNavApp.entries.firstOrNull { it.name == n } }
            ?: defaults.defaultNavApp
        val fullChargeRangeKm =
            prefs[SettingsKeys.FULL_RANGE_KM] ?: defaults.fullChargeRangeKm
        val driveInputSource = prefs[SettingsKeys.INPUT_SOURCE]
            ?.let { n -> DriveInputSource.entries.firstOrNull { it.name == n } }
            ?: defaults.driveInputSource
        val clusterThemeMode = prefs[SettingsKeys.CLUSTER_THEME]
            ?.let { n -> ClusterThemeMode.entries.firstOrNull { it.name == n } }
            ?: defaults.clusterThemeMode
        val teslaCarModel = prefs[SettingsKeys.TESLA_CAR_MODEL]
            ?.let { n -> TeslaCarModel.entries.firstOrNull { it.name == n } }
            ?: defaults.teslaCarModel
        val teslaCarColor = prefs[SettingsKeys.TESLA_CAR_COLOR]
            ?.let { n -> TeslaCarColor.entries.firstOrNull { it.name == n } }
            ?: defaults.teslaCarColor
        val userCustomColorOverride =
            prefs[SettingsKeys.CUSTOM_COLOR_OVERRIDE] ?: defaults.userCustomColorOverride
        // Like the other nullable file names, a missing key gives null without any default.
        val customWrapFile = prefs[SettingsKeys.CUSTOM_WRAP_FILE]
        val useRealtime3dModel =
            prefs[SettingsKeys.USE_REALTIME_3D] ?: defaults.useRealtime3dModel
        val teslaMateEnabled =
            prefs[SettingsKeys.TM_ENABLED] ?: defaults.teslaMateEnabled
        val teslaMateBaseUrl =
            prefs[SettingsKeys.TM_URL] ?: defaults.teslaMateBaseUrl
        val teslaMateApiToken =
            prefs[SettingsKeys.TM_TOKEN] ?: defaults.teslaMateApiToken
        val teslaMateCarId =
            prefs[SettingsKeys.TM_CAR_ID] ?: defaults.teslaMateCarId
        val showTeslaMateHud =
            prefs[SettingsKeys.SHOW_TM_HUD] ?: defaults.showTeslaMateHud
        // Clamped to 5..40 on read as well, so out-of-range values saved before clamping existed
        // are corrected: 3 reads as 5.
        val minArrivalBatteryPct =
            (prefs[SettingsKeys.MIN_ARRIVAL_BAT] ?: defaults.minArrivalBatteryPct).coerceIn(5, 40)
        // Entries are trimmed and matched to ChargerType names exactly. "A, B" keeps any entry
        // whose trimmed name matches a constant. If none match, or the string is empty, the
        // default set is used instead of an empty one.
        val preferredChargerTypes = prefs[SettingsKeys.PREF_CHARGERS]
            ?.split(",")
            ?.mapNotNull { raw -> ChargerType.entries.firstOrNull { it.name == raw.trim() } }
            ?.toSet()
            ?.takeIf { it.isNotEmpty() }
            ?: defaults.preferredChargerTypes
        val chargerParkingPref = prefs[SettingsKeys.CHARGER_PARKING_PREF]
            ?.let { n -> ChargerParkingPref.entries.firstOrNull { it.name == n } }
            ?: defaults.chargerParkingPref
        // Both charger limits are clamped on read, to the same bounds that write uses.
        val chargerMinGraceMinutes =
            (prefs[SettingsKeys.CHARGER_MIN_GRACE_MIN] ?: defaults.chargerMinGraceMinutes).coerceIn(0, 120)
        val chargerMaxDetourKm =
            (prefs[SettingsKeys.CHARGER_MAX_DETOUR_KM] ?: defaults.chargerMaxDetourKm).coerceIn(2, 25)
        // 저장된 OPENROUTER 값은 GEMINI_API로 옮기고, 나머지는 이름으로 찾습니다.
        val aiProviderMode = prefs[SettingsKeys.AI_PROVIDER]
            ?.let { n ->
                if (n == "OPENROUTER") AiProviderMode.GEMINI_API
                else AiProviderMode.entries.firstOrNull { it.name == n }
            }
            ?: defaults.aiProviderMode
        // Read with no migration; a missing key gives the default.
        val aiRouteReasoningEnabled =
            prefs[SettingsKeys.AI_ROUTE_REASONING] ?: defaults.aiRouteReasoningEnabled
        // `sk-or-`로 시작하는 키가 저장돼 있으면 비웁니다.
        val aiApiKeyRaw = prefs[SettingsKeys.AI_API_KEY] ?: defaults.aiApiKey
        // The prefix check uses the trimmed key, but a key without the prefix is returned
        // untrimmed. The next update saves the blank, so a key with the prefix does not survive on
        // disk after one update.
        val aiApiKey = if (aiApiKeyRaw.trim().startsWith("sk-or-")) "" else aiApiKeyRaw
        // The stored id, or the default id if none is stored, always goes through
        // normalizeGeminiModelId, so callers only ever see the normalised form.
        val aiModelId = AppSettings.normalizeGeminiModelId(
            prefs[SettingsKeys.AI_MODEL_ID] ?: defaults.aiModelId,
        )
        val aiCustomBaseUrl = prefs[SettingsKeys.AI_BASE_URL] ?: defaults.aiCustomBaseUrl
        val aiCustomModelId = prefs[SettingsKeys.AI_CUSTOM_MODEL_ID] ?: defaults.aiCustomModelId
        val aiCustomApiKey = prefs[SettingsKeys.AI_CUSTOM_API_KEY] ?: defaults.aiCustomApiKey
        val aiPersona = prefs[SettingsKeys.AI_PERSONA]
            ?.let { n -> AiPersona.entries.firstOrNull { it.name == n } }
            ?: defaults.aiPersona
        // Trimmed and lower-cased here too, so ids saved before write began normalising them still
        // come out in the same form.
        val customPersonaId = (prefs[SettingsKeys.CUSTOM_PERSONA_ID] ?: defaults.customPersonaId)
            .trim()
            .lowercase()
        val customPersonaLabel = prefs[SettingsKeys.CUSTOM_PERSONA_LABEL] ?: defaults.customPersonaLabel
        val customPersonaDesc = prefs[SettingsKeys.CUSTOM_PERSONA_DESC] ?: defaults.customPersonaDesc
        // Unlike write, this does not sort, because a set carries no order. An empty stored string
        // gives an empty set, not the default.
        val enabledStorePersonaIds = prefs[SettingsKeys.ENABLED_STORE_PERSONAS]
            ?.split(",")
            ?.map { it.trim().lowercase() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            ?: defaults.enabledStorePersonaIds
        // A plain lookup with a default; the stored key name is unaffected by the AI provider
        // migration above.
        val openRouterAudioTtsEnabled = prefs[SettingsKeys.OR_AUDIO_TTS] ?: defaults.openRouterAudioTtsEnabled
        val wakeWordEnabled = prefs[SettingsKeys.WAKE_WORD_EN] ?: defaults.wakeWordEnabled
        // 비어 있거나 예전 값 "테비"면 기본값을 쓰고, 그 밖의 값은 그대로 둡니다.
        val wakeWord = prefs[SettingsKeys.WAKE_WORD]
            ?.trim()
            ?.takeIf { it.isNotBlank() && it != "테비" }
            ?: defaults.wakeWord
        val showIncomingNotifications =
            prefs[SettingsKeys.SHOW_INCOMING_NOTIF] ?: defaults.showIncomingNotifications
        val readNotificationsTtsEnabled =
            prefs[SettingsKeys.READ_NOTIF_TTS] ?: defaults.readNotificationsTtsEnabled
        val notificationAllowAllApps =
            prefs[SettingsKeys.NOTIF_ALLOW_ALL] ?: defaults.notificationAllowAllApps
        // Entries are trimmed and blanks dropped on read, which covers blank entries that write
        // lets through. A present but empty string gives an empty set, not the default.
        val notificationAllowedPackages = prefs[SettingsKeys.NOTIF_ALLOWED_PKGS]
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            ?: defaults.notificationAllowedPackages
        val tpmsShowWarningOnly =
            prefs[SettingsKeys.TPMS_WARNING_ONLY] ?: defaults.tpmsShowWarningOnly
        val profileAvatarPreset =
            prefs[SettingsKeys.PROFILE_AVATAR_PRESET] ?: defaults.profileAvatarPreset
        // A missing key gives null, with no default.
        val profilePhotoFile = prefs[SettingsKeys.PROFILE_PHOTO_FILE]
        val ambientFullscreenTarget = prefs[SettingsKeys.AMBIENT_FS_TARGET]
            ?.let { n -> AmbientFullscreenTarget.entries.firstOrNull { it.name == n } }
            ?: defaults.ambientFullscreenTarget
        val dogModeFullscreenEnabled = prefs[SettingsKeys.DOG_MODE_FS_EN] ?: defaults.dogModeFullscreenEnabled
        val chargingFullscreenEnabled = prefs[SettingsKeys.CHARGING_FS_EN] ?: defaults.chargingFullscreenEnabled
        val closureLeftOpenAlertEnabled = prefs[SettingsKeys.CLOSURE_OPEN_ALERT] ?: defaults.closureLeftOpenAlertEnabled
        val homeChargerName = prefs[SettingsKeys.HOME_CHARGER_NAME] ?: defaults.homeChargerName
        val homeChargerAddress = prefs[SettingsKeys.HOME_CHARGER_ADDR] ?: defaults.homeChargerAddress
        // Coordinates removed by write because they were NaN come back as the AppSettings default
        // for that field.
        val homeChargerLat = prefs[SettingsKeys.HOME_CHARGER_LAT] ?: defaults.homeChargerLat
        val homeChargerLon = prefs[SettingsKeys.HOME_CHARGER_LON] ?: defaults.homeChargerLon
        val homeChargerZscode = prefs[SettingsKeys.HOME_CHARGER_ZSCODE] ?: defaults.homeChargerZscode
        val homeChargerStatId = prefs[SettingsKeys.HOME_CHARGER_STAT_ID] ?: defaults.homeChargerStatId
        val homeChargerRegistered = prefs[SettingsKeys.HOME_CHARGER_REGISTERED] ?: defaults.homeChargerRegistered
        val undergroundParkingOcrEnabled = prefs[SettingsKeys.UNDERGROUND_PARKING_OCR] ?: defaults.undergroundParkingOcrEnabled
        val preferMembershipChargers = prefs[SettingsKeys.PREFER_MEMBERSHIP_CHARGERS] ?: defaults.preferMembershipChargers
        val featureLevel = prefs[SettingsKeys.FEATURE_LEVEL] ?: defaults.featureLevel
        val featureLevelAForcedFlag1 = prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_1] ?: defaults.featureLevelAForcedFlag1
        val featureLevelAForcedFlag2 = prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_2] ?: defaults.featureLevelAForcedFlag2
        val featureLevelAForcedFlag3 = prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_3] ?: defaults.featureLevelAForcedFlag3
        val featureLevelAForcedFlag10 = prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_10] ?: defaults.featureLevelAForcedFlag10
        val featureLevelAForcedFlag11 = prefs[SettingsKeys.FEATURE_LEVEL_AFORCED_FLAG_11] ?: defaults.featureLevelAForcedFlag11
        val trafficDataSource = prefs[SettingsKeys.TRAFFIC_DATA_SOURCE]
            ?.let { v -> TrafficDataSource.entries.firstOrNull { it.name == v } }
            ?: defaults.trafficDataSource
        val bpmEnabled = prefs[SettingsKeys.BPM_ENABLED] ?: defaults.bpmEnabled
        val alertSectionCamOn = prefs[SettingsKeys.ALERT_SECTION_CAM_ON] ?: defaults.alertSectionCamOn
        val brightnessPercent = prefs[SettingsKeys.BRIGHTNESS_PERCENT] ?: defaults.brightnessPercent
        val cameraEnabled = prefs[SettingsKeys.CAMERA_ENABLED] ?: defaults.cameraEnabled
        val chargeAutomationEnabled = prefs[SettingsKeys.CHARGE_AUTOMATION_ENABLED] ?: defaults.chargeAutomationEnabled
        val chargeOtherApps = prefs[SettingsKeys.CHARGE_OTHER_APPS] ?: defaults.chargeOtherApps
        val customAlertPreset = prefs[SettingsKeys.CUSTOM_ALERT_PRESET] ?: defaults.customAlertPreset
        val enableDualPhoneUi = prefs[SettingsKeys.ENABLE_DUAL_PHONE_UI] ?: defaults.enableDualPhoneUi
        val gestureEnabled = prefs[SettingsKeys.GESTURE_ENABLED] ?: defaults.gestureEnabled
        val keepScreenOn = prefs[SettingsKeys.KEEP_SCREEN_ON] ?: defaults.keepScreenOn
        val noChangeEnabled = prefs[SettingsKeys.NO_CHANGE_ENABLED] ?: defaults.noChangeEnabled
        val noChangeSkipEnabled = prefs[SettingsKeys.NO_CHANGE_SKIP_ENABLED] ?: defaults.noChangeSkipEnabled
        val noChangeCorpMatchEnabled = prefs[SettingsKeys.NO_CHANGE_CORP_MATCH_ENABLED] ?: defaults.noChangeCorpMatchEnabled
        val noChangeParkingCongestionEnabled = prefs[SettingsKeys.NO_CHANGE_PARKING_CONGESTION_ENABLED] ?: defaults.noChangeParkingCongestionEnabled
        val restIntervalMin = prefs[SettingsKeys.REST_INTERVAL_MIN] ?: defaults.restIntervalMin
        val restoreLastMode = prefs[SettingsKeys.RESTORE_LAST_MODE] ?: defaults.restoreLastMode
        val safeZoneEnabled = prefs[SettingsKeys.SAFE_ZONE_ENABLED] ?: defaults.safeZoneEnabled
        val settingsFlagFirst = prefs[SettingsKeys.SETTINGS_FLAG_FIRST] ?: defaults.settingsFlagFirst
        val settingsFlagSecond = prefs[SettingsKeys.SETTINGS_FLAG_SECOND] ?: defaults.settingsFlagSecond
        val setupComplete = prefs[SettingsKeys.SETUP_COMPLETE] ?: defaults.setupComplete
        // Every field is passed by name. A new AppSettings field that has a default but is left
        // out here is never read back: it silently keeps its default after every load and every
        // update. New fields therefore need a key in SettingsKeys, a line in write and a line
        // here.
        return AppSettings(
            phoneRole = phoneRole,
            blePairCode = blePairCode,
            bleLocalDeviceId = bleLocalDeviceId,
            pairedPeerId = pairedPeerId,
            pairedPeerName = pairedPeerName,
            trustedPeerIds = trustedPeerIds,
            lastClusterUnlinkedPromptDate = lastClusterUnlinkedPromptDate,
            dualAudioTarget = dualAudioTarget,
            clusterWakeTrigger = clusterWakeTrigger,
            serviceMode = serviceMode,
            endpointMode = endpointMode,
            nasBaseUrl = nasBaseUrl,
            localDevBaseUrl = localDevBaseUrl,
            bleCodec = bleCodec,
            bleDeviceAddress = bleDeviceAddress,
            soundEnabled = soundEnabled,
            guidanceVolumePct = guidanceVolumePct,
            audioDuckingEnabled = audioDuckingEnabled,
            minimalAlertOnly = minimalAlertOnly,
            alertChannels = alertChannels,
            showTrafficSignalTimer = showTrafficSignalTimer,
            showRouteTrafficColors = showRouteTrafficColors,
            altRouteAutoSuggestEnabled = altRouteAutoSuggestEnabled,
            autoPipWidgetEnabled = autoPipWidgetEnabled,
            floatingOverlayEnabled = floatingOverlayEnabled,
            babyModeEnabled = babyModeEnabled,
            overspeedFlashMode = overspeedFlashMode,
            muteWhenOtherNavSpeaking = muteWhenOtherNavSpeaking,
            mutePhoneSpeakerWhenExited = mutePhoneSpeakerWhenExited,
            hudMirrorModeEnabled = hudMirrorModeEnabled,
            alertAudioMode = alertAudioMode,
            voiceGender = voiceGender,
            overSpeedToleranceKmh = overSpeedToleranceKmh,
            cameraAlertDistanceM = cameraAlertDistanceM,
            restAreaAlertDistanceM = restAreaAlertDistanceM,
            cameraAlertEnabled = cameraAlertEnabled,
            schoolZoneAlertEnabled = schoolZoneAlertEnabled,
            speedBumpAlertEnabled = speedBumpAlertEnabled,
            restAreaAlertEnabled = restAreaAlertEnabled,
            accidentZoneAlertEnabled = accidentZoneAlertEnabled,
            freezingZoneAlertEnabled = freezingZoneAlertEnabled,
            evChargerAlertEnabled = evChargerAlertEnabled,
            evChargerLowBatteryPct = evChargerLowBatteryPct,
            weatherDisplayEnabled = weatherDisplayEnabled,
            autoStartOnTeslaBt = autoStartOnTeslaBt,
            useDestinationDirectionFilter = useDestinationDirectionFilter,
            showNavDestination = showNavDestination,
            showGearBar = showGearBar,
            showSpeedLimitSign = showSpeedLimitSign,
            showBatteryRange = showBatteryRange,
            showStatusChips = showStatusChips,
            showTpms = showTpms,
            tirePressureUnit = tirePressureUnit,
            showCabinTemp = showCabinTemp,
            showClosureAlert = showClosureAlert,
            showMediaAndOdo = showMediaAndOdo,
            showMiniMap = showMiniMap,
            showClock = showClock,
            showChargerFab = showChargerFab,
            showVoiceFab = showVoiceFab,
            defaultNavApp = defaultNavApp,
            fullChargeRangeKm = fullChargeRangeKm,
            driveInputSource = driveInputSource,
            clusterThemeMode = clusterThemeMode,
            teslaCarModel = teslaCarModel,
            teslaCarColor = teslaCarColor,
            userCustomColorOverride = userCustomColorOverride,
            customWrapFileName = customWrapFile,
            useRealtime3dModel = useRealtime3dModel,
            teslaMateEnabled = teslaMateEnabled,
            teslaMateBaseUrl = teslaMateBaseUrl,
            teslaMateApiToken = teslaMateApiToken,
            teslaMateCarId = teslaMateCarId,
            showTeslaMateHud = showTeslaMateHud,
            minArrivalBatteryPct = minArrivalBatteryPct,
            preferredChargerTypes = preferredChargerTypes,
            chargerParkingPref = chargerParkingPref,
            chargerMinGraceMinutes = chargerMinGraceMinutes,
            chargerMaxDetourKm = chargerMaxDetourKm,
            aiProviderMode = aiProviderMode,
            aiRouteReasoningEnabled = aiRouteReasoningEnabled,
            aiApiKey = aiApiKey,
            aiModelId = aiModelId,
            aiCustomBaseUrl = aiCustomBaseUrl,
            aiCustomModelId = aiCustomModelId,
            aiCustomApiKey = aiCustomApiKey,
            aiPersona = aiPersona,
            customPersonaId = customPersonaId,
            customPersonaLabel = customPersonaLabel,
            customPersonaDesc = customPersonaDesc,
            enabledStorePersonaIds = enabledStorePersonaIds,
            openRouterAudioTtsEnabled = openRouterAudioTtsEnabled,
            wakeWordEnabled = wakeWordEnabled,
            wakeWord = wakeWord,
            showIncomingNotifications = showIncomingNotifications,
            readNotificationsTtsEnabled = readNotificationsTtsEnabled,
            notificationAllowAllApps = notificationAllowAllApps,
            notificationAllowedPackages = notificationAllowedPackages,
            tpmsShowWarningOnly = tpmsShowWarningOnly,
            profileAvatarPreset = profileAvatarPreset,
            profilePhotoFileName = profilePhotoFile,
            ambientFullscreenTarget = ambientFullscreenTarget,
            dogModeFullscreenEnabled = dogModeFullscreenEnabled,
            chargingFullscreenEnabled = chargingFullscreenEnabled,
            closureLeftOpenAlertEnabled = closureLeftOpenAlertEnabled,
            homeChargerName = homeChargerName,
            homeChargerAddress = homeChargerAddress,
            homeChargerLat = homeChargerLat,
            homeChargerLon = homeChargerLon,
            homeChargerZscode = homeChargerZscode,
            homeChargerStatId = homeChargerStatId,
            homeChargerRegistered = homeChargerRegistered,
            undergroundParkingOcrEnabled = undergroundParkingOcrEnabled,
            preferMembershipChargers = preferMembershipChargers,
            featureLevel = featureLevel,
            featureLevelAForcedFlag1 = featureLevelAForcedFlag1,
            featureLevelAForcedFlag2 = featureLevelAForcedFlag2,
            featureLevelAForcedFlag3 = featureLevelAForcedFlag3,
            featureLevelAForcedFlag10 = featureLevelAForcedFlag10,
            featureLevelAForcedFlag11 = featureLevelAForcedFlag11,
            trafficDataSource = trafficDataSource,
            bpmEnabled = bpmEnabled,
            alertSectionCamOn = alertSectionCamOn,
            brightnessPercent = brightnessPercent,
            cameraEnabled = cameraEnabled,
            chargeAutomationEnabled = chargeAutomationEnabled,
            chargeOtherApps = chargeOtherApps,
            customAlertPreset = customAlertPreset,
            enableDualPhoneUi = enableDualPhoneUi,
            gestureEnabled = gestureEnabled,
            keepScreenOn = keepScreenOn,
            noChangeEnabled = noChangeEnabled,
            noChangeSkipEnabled = noChangeSkipEnabled,
            noChangeCorpMatchEnabled = noChangeCorpMatchEnabled,
            noChangeParkingCongestionEnabled = noChangeParkingCongestionEnabled,
            restIntervalMin = restIntervalMin,
            restoreLastMode = restoreLastMode,
            safeZoneEnabled = safeZoneEnabled,
            settingsFlagFirst = settingsFlagFirst,
            settingsFlagSecond = settingsFlagSecond,
            setupComplete = setupComplete,
        )
    }

    /**
     * Keys on disk: the string names, not the Kotlin property names, identify stored values.
     * Renaming a string orphans existing data, and reading an existing name with a different value
     * type would not match what was written. The order of declarations here does not matter.
     */
    private object SettingsKeys {
        /**
         * The enum-valued settings are stored as string keys that hold the constant's name.
         */
        val PHONE_ROLE: Preferences.Key<String> = PreferencesKeys.stringKey("phone_role")
        val BLE_PAIR_CODE: Preferences.Key<String> = PreferencesKeys.stringKey("ble_pair_code")
        val SHOW_MINI_MAP: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_mini_map")
        val SHOW_CLOCK: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_clock")
        val SHOW_CHARGER_FAB: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_charger_fab")
        val SHOW_VOICE_FAB: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_voice_fab")
        val DEFAULT_NAV_APP: Preferences.Key<String> = PreferencesKeys.stringKey("default_nav_app")
        /**
         * Holds the BLE device id. write never stores a blank value here, replacing it with the
         * fallback id.
         */
        val BLE_LOCAL_DEVICE_ID: Preferences.Key<String> =
            PreferencesKeys.stringKey("ble_local_device_id")
        val PAIRED_PEER_ID: Preferences.Key<String> = PreferencesKeys.stringKey("paired_peer_id")
        val PAIRED_PEER_NAME: Preferences.Key<String> = PreferencesKeys.stringKey("paired_peer_name")
        /**
         * Holds at most three comma-separated ids, as limited by write.
         */
        val TRUSTED_PEER_IDS: Preferences.Key<String> =
            PreferencesKeys.stringKey("trusted_peer_ids")
        val LAST_CLUSTER_PROMPT_DATE: Preferences.Key<String> =
            PreferencesKeys.stringKey("last_cluster_prompt_date")
        val DUAL_AUDIO_TARGET: Preferences.Key<String> =
            PreferencesKeys.stringKey("dual_audio_target")
        val CLUSTER_WAKE_TRIGGER: Preferences.Key<String> =
            PreferencesKeys.stringKey("cluster_wake_trigger")
        val SERVICE_MODE: Preferences.Key<String> = PreferencesKeys.stringKey("service_mode")
        val ENDPOINT_MODE: Preferences.Key<String> = PreferencesKeys.stringKey("endpoint_mode")
        val NAS_URL: Preferences.Key<String> = PreferencesKeys.stringKey("nas_base_url")
        val LOCAL_URL: Preferences.Key<String> = PreferencesKeys.stringKey("local_base_url")
        val BLE_CODEC: Preferences.Key<String> = PreferencesKeys.stringKey("ble_codec")
        val BLE_ADDRESS: Preferences.Key<String> = PreferencesKeys.stringKey("ble_device_address")
        val SOUND: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("sound_enabled")
        /**
         * An int key whose value is always within 0..100 once written by this repository.
         */
        val GUIDANCE_VOLUME: Preferences.Key<Int> = PreferencesKeys.intKey("guidance_volume_pct")
        val AUDIO_DUCKING: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("audio_ducking_enabled")
        val MINIMAL_ALERT_ONLY: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("minimal_alert_only")
        /**
         * Single string that holds every alert item's channel config. When it cannot be
         * deserialized, the per-item boolean keys further down are used to rebuild the channels.
         */
        val ALERT_CHANNELS: Preferences.Key<String> = PreferencesKeys.stringKey("alert_channels_v1")
        val SHOW_SIGNAL_TIMER: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_traffic_signal_timer")
        val SHOW_TRAFFIC_COLORS: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_route_traffic_colors")
        val ALT_ROUTE_SUGGEST: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("alt_route_auto_suggest")
        val AUTO_PIP_WIDGET: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("auto_pip_widget_enabled")
        val FLOATING_OVERLAY: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("floating_overlay_enabled")
        val BABY_MODE: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("baby_mode_enabled")
        val OVERSPEED_FLASH_MODE: Preferences.Key<String> = PreferencesKeys.stringKey("overspeed_flash_mode")
        val MUTE_OTHER_NAV: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("mute_when_other_nav_speaking")
        val MUTE_WHEN_EXITED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("mute_phone_speaker_when_exited")
        val HUD_MIRROR_MODE: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("hud_mirror_mode_enabled")
        val AUDIO_MODE: Preferences.Key<String> = PreferencesKeys.stringKey("alert_audio_mode")
        val VOICE_GENDER: Preferences.Key<String> = PreferencesKeys.stringKey("voice_gender")
        val TOLERANCE: Preferences.Key<Int> = PreferencesKeys.intKey("over_speed_tolerance")
        val CAMERA_DIST: Preferences.Key<Int> = PreferencesKeys.intKey("camera_alert_distance")
        val REST_DIST: Preferences.Key<Int> = PreferencesKeys.intKey("rest_alert_distance")
        /**
         * Per-item enable flags. They are still written on every update and remain the source for
         * the channel migration.
         */
        val CAM_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("camera_alert_enabled")
        val SCHOOL_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("school_zone_alert_enabled")
        val BUMP_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("speed_bump_alert_enabled")
        val REST_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("rest_area_alert_enabled")
        val ACCIDENT_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("accident_zone_alert_enabled")
        val FREEZING_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("freezing_zone_alert_enabled")
        val EV_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("ev_charger_alert_enabled")
        val EV_LOW_PCT: Preferences.Key<Int> = PreferencesKeys.intKey("ev_charger_low_battery_pct")
        val WEATHER_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("weather_display_enabled")
        val AUTO_START_BT: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("auto_start_on_tesla_bt")
        val DEST_DIR_FILTER: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("use_dest_direction_filter")
        val SHOW_NAV: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_nav_destination")
        val SHOW_GEAR: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_gear_bar")
        val SHOW_LIMIT: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_speed_limit_sign")
        val SHOW_BAT: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_battery_range")
        val SHOW_STATUS: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_status_chips")
        val SHOW_TPMS: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_tpms")
        val TPMS_UNIT: Preferences.Key<String> = PreferencesKeys.stringKey("tire_pressure_unit")
        val CUSTOM_WRAP_FILE: Preferences.Key<String> = PreferencesKeys.stringKey("custom_wrap_file")
        val SHOW_CABIN_TEMP: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_cabin_temp")
        val SHOW_CLOSURE: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_closure_alert")
        val SHOW_MEDIA_ODO: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_media_odo")
        val FULL_RANGE_KM: Preferences.Key<Int> = PreferencesKeys.intKey("full_charge_range_km")
        val INPUT_SOURCE: Preferences.Key<String> = PreferencesKeys.stringKey("drive_input_source")
        val CLUSTER_THEME: Preferences.Key<String> = PreferencesKeys.stringKey("cluster_theme_mode")
        val TESLA_CAR_MODEL: Preferences.Key<String> = PreferencesKeys.stringKey("tesla_car_model")
        val TESLA_CAR_COLOR: Preferences.Key<String> = PreferencesKeys.stringKey("tesla_car_color")
        val CUSTOM_COLOR_OVERRIDE: Preferences.Key<Boolean> =
            PreferencesKeys.booleanKey("user_custom_color_override")
        val USE_REALTIME_3D: Preferences.Key<Boolean> =
            PreferencesKeys.booleanKey("use_realtime_3d_model")
        val TM_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("teslamate_enabled")
        val TM_URL: Preferences.Key<String> = PreferencesKeys.stringKey("teslamate_base_url")
        val TM_TOKEN: Preferences.Key<String> = PreferencesKeys.stringKey("teslamate_api_token")
        /**
         * An int key, unlike the other TeslaMate settings, which are strings or booleans.
         */
        val TM_CAR_ID: Preferences.Key<Int> = PreferencesKeys.intKey("teslamate_car_id")
        val SHOW_TM_HUD: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_teslamate_hud")
        /**
         * Int keys whose values are clamped by both write and toSettings.
         */
        val MIN_ARRIVAL_BAT: Preferences.Key<Int> = PreferencesKeys.intKey("min_arrival_battery_pct")
        val PREF_CHARGERS: Preferences.Key<String> = PreferencesKeys.stringKey("preferred_charger_types")
        val CHARGER_PARKING_PREF: Preferences.Key<String> = PreferencesKeys.stringKey("charger_parking_pref")
        val CHARGER_MIN_GRACE_MIN: Preferences.Key<Int> = PreferencesKeys.intKey("charger_min_grace_min")
        val CHARGER_MAX_DETOUR_KM: Preferences.Key<Int> = PreferencesKeys.intKey("charger_max_detour_km")
        /**
         * Holds an AiProviderMode name. The value "OPENROUTER" is read back as GEMINI_API.
         */
        val AI_PROVIDER: Preferences.Key<String> = PreferencesKeys.stringKey("ai_provider_mode")
        val AI_ROUTE_REASONING: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("ai_route_reasoning_enabled")
        val AI_API_KEY: Preferences.Key<String> = PreferencesKeys.stringKey("ai_api_key")
        val AI_BASE_URL: Preferences.Key<String> = PreferencesKeys.stringKey("ai_custom_base_url")
        val AI_MODEL_ID: Preferences.Key<String> = PreferencesKeys.stringKey("ai_model_id")
        val AI_CUSTOM_MODEL_ID: Preferences.Key<String> = PreferencesKeys.stringKey("ai_custom_model_id")
        val AI_CUSTOM_API_KEY: Preferences.Key<String> = PreferencesKeys.stringKey("ai_custom_api_key")
        val AI_PERSONA: Preferences.Key<String> = PreferencesKeys.stringKey("ai_persona")
        val CUSTOM_PERSONA_ID: Preferences.Key<String> = PreferencesKeys.stringKey("custom_persona_id")
        val CUSTOM_PERSONA_LABEL: Preferences.Key<String> = PreferencesKeys.stringKey("custom_persona_label")
        val CUSTOM_PERSONA_DESC: Preferences.Key<String> = PreferencesKeys.stringKey("custom_persona_desc")
        /**
         * Comma-joined, sorted, lower-case persona ids.
         */
        val ENABLED_STORE_PERSONAS: Preferences.Key<String> = PreferencesKeys.stringKey("enabled_store_persona_ids")
        val OR_AUDIO_TTS: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("openrouter_audio_tts_enabled")
        val WAKE_WORD_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("wake_word_enabled")
        /**
         * Never blank once written, because write substitutes a fixed word when the value is
         * blank.
         */
        val WAKE_WORD: Preferences.Key<String> = PreferencesKeys.stringKey("wake_word")
        val SHOW_INCOMING_NOTIF: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("show_incoming_notifications")
        val READ_NOTIF_TTS: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("read_notifications_tts_enabled")
        val NOTIF_ALLOW_ALL: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("notification_allow_all_apps")
        /**
         * Comma-joined package names, stored as given and cleaned only when read.
         */
        val NOTIF_ALLOWED_PKGS: Preferences.Key<String> = PreferencesKeys.stringKey("notification_allowed_packages")
        val TPMS_WARNING_ONLY: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("tpms_show_warning_only")
        val PROFILE_AVATAR_PRESET: Preferences.Key<String> = PreferencesKeys.stringKey("profile_avatar_preset")
        val PROFILE_PHOTO_FILE: Preferences.Key<String> = PreferencesKeys.stringKey("profile_photo_file")
        val AMBIENT_FS_TARGET: Preferences.Key<String> = PreferencesKeys.stringKey("ambient_fullscreen_target")
        val DOG_MODE_FS_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("dog_mode_fullscreen_enabled")
        val CHARGING_FS_EN: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("charging_fullscreen_enabled")
        val CLOSURE_OPEN_ALERT: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("closure_left_open_alert_enabled")
        val HOME_CHARGER_NAME: Preferences.Key<String> = PreferencesKeys.stringKey("home_charger_name")
        val HOME_CHARGER_ADDR: Preferences.Key<String> = PreferencesKeys.stringKey("home_charger_address")
        /**
         * Double keys for the coordinates; they are absent while the coordinate is NaN.
         */
        val HOME_CHARGER_LAT: Preferences.Key<Double> = PreferencesKeys.doubleKey("home_charger_lat")
        val HOME_CHARGER_LON: Preferences.Key<Double> = PreferencesKeys.doubleKey("home_charger_lon")
        val HOME_CHARGER_ZSCODE: Preferences.Key<String> = PreferencesKeys.stringKey("home_charger_zscode")
        val HOME_CHARGER_STAT_ID: Preferences.Key<String> = PreferencesKeys.stringKey("home_charger_stat_id")
        val HOME_CHARGER_REGISTERED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("home_charger_registered")
        val UNDERGROUND_PARKING_OCR: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("underground_parking_ocr_enabled")
        val PREFER_MEMBERSHIP_CHARGERS: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("prefer_membership_chargers")
        val FEATURE_LEVEL: Preferences.Key<String> = PreferencesKeys.stringKey("feature_level")
        val FEATURE_LEVEL_AFORCED_FLAG_1: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("feature_level_aforced_flag_1")
        val FEATURE_LEVEL_AFORCED_FLAG_2: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("feature_level_aforced_flag_2")
        val FEATURE_LEVEL_AFORCED_FLAG_3: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("feature_level_aforced_flag_3")
        val FEATURE_LEVEL_AFORCED_FLAG_10: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("feature_level_aforced_flag_10")
        val FEATURE_LEVEL_AFORCED_FLAG_11: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("feature_level_aforced_flag_11")
        val TRAFFIC_DATA_SOURCE: Preferences.Key<String> = PreferencesKeys.stringKey("traffic_data_source")
        val BPM_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("bpm_enabled")
        val ALERT_SECTION_CAM_ON: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("alert_section_cam_on")
        val BRIGHTNESS_PERCENT: Preferences.Key<Int> = PreferencesKeys.intKey("brightness_percent")
        val CAMERA_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("camera_enabled")
        val CHARGE_AUTOMATION_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("charge_automation_enabled")
        val CHARGE_OTHER_APPS: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("charge_other_apps")
        val CUSTOM_ALERT_PRESET: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("custom_alert_preset")
        val ENABLE_DUAL_PHONE_UI: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("enable_dual_phone_ui")
        val GESTURE_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("gesture_enabled")
        val KEEP_SCREEN_ON: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("keep_screen_on")
        val NO_CHANGE_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("no_change_enabled")
        val NO_CHANGE_SKIP_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("no_change_skip_enabled")
        val NO_CHANGE_CORP_MATCH_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("no_change_corp_match_enabled")
        val NO_CHANGE_PARKING_CONGESTION_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("no_change_parking_congestion_enabled")
        val REST_INTERVAL_MIN: Preferences.Key<Int> = PreferencesKeys.intKey("rest_interval_min")
        val RESTORE_LAST_MODE: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("restore_last_mode")
        val SAFE_ZONE_ENABLED: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("safe_zone_enabled")
        val SETTINGS_FLAG_FIRST: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("settings_flag_first")
        val SETTINGS_FLAG_SECOND: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("settings_flag_second")
        val SETUP_COMPLETE: Preferences.Key<Boolean> = PreferencesKeys.booleanKey("setup_complete")
    }
}
