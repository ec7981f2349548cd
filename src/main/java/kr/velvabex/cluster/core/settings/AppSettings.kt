/*
 * The app's settings as one immutable value, with its role, service-mode and alert-channel
 * helpers. Also derives persona decisions from AppSettings: whether persona voices are allowed, whether the
 * current persona has to be reset, and which id and label to show.
 */
package kr.velvabex.cluster.core.settings

import kr.velvabex.cluster.core.model.ServiceMode

data class AppSettings(
    val phoneRole: PhoneRole = PhoneRole.STANDALONE,
    val blePairCode: String = "",
    /** 이 폰의 BLE 로컬 기기 ID */
    val bleLocalDeviceId: String = "",
    /** 페어링된 상대 폰 ID (역할에 따라 주폰/보조 중 상대) */
    val pairedPeerId: String = "",
    val pairedPeerName: String = "",
    /**
     * pairedPeerId 와 별개로, 추가 신뢰할 peerId 목록.
     * 비어있으면 pairedPeerId 만 사용 (단일 페어링).
     */
    val trustedPeerIds: Set<String> = emptySet(),
    /** 클러스터 연결 해제 안내를 마지막으로 띄운 날짜 */
    val lastClusterUnlinkedPromptDate: String = "",
    val dualAudioTarget: DualAudioTarget = DualAudioTarget.MAIN_PHONE,
    val clusterWakeTrigger: ClusterWakeTrigger = ClusterWakeTrigger.TESLA_UNLOCK_OR_SCREEN,
    val serviceMode: ServiceMode = ServiceMode.STANDALONE,
    val endpointMode: EndpointMode = EndpointMode.parse("MOCK"),
    val nasBaseUrl: String = "https://nas.example",
    val localDevBaseUrl: String = "http://10.0.2.2:3090",
    val bleCodec: BleCodecType = BleCodecType.BINARY,
    val bleDeviceAddress: String? = null,
    // 공통 알림 — 전역 음성/비프 마스터 (audioEnabledFor 는 이 값과 채널 audio 를 모두 요구)
    val soundEnabled: Boolean = true,

    // ── 경로 안내 TBT TTS 볼륨 (0~100) ──
    val guidanceVolumePct: Int = 100,
    val audioDuckingEnabled: Boolean = true,
    /**
     * 최소 알림 모드 — ESSENTIAL 이 아닌 항목은 시각/음성 모두 끔.
     * AlertItemKey.isEssential 로 구분.
     */
    val minimalAlertOnly: Boolean = false,
    /**
     * 항목별 시각/음성 채널. AlertItemKey 전 항목 매핑.
     * 기본값은 AlertItemKey.defaultMap() 의 권장 ON/OFF 매핑.
     * withAlertChannel 로 갱신하면 관련 마스터 플래그도 같이 sync.
     */
    val alertChannels: Map<AlertItemKey, AlertChannelConfig> = AlertItemKey.defaultMap(),

    // ── 교통신호 신호등 카운트다운 표시 ──
    val showTrafficSignalTimer: Boolean = true,

    // ── 경로 안내 라인에 혼잡도 색상 반영 ──
    val showRouteTrafficColors: Boolean = true,
    // ── 우회 후보 자동 표시 ──
    val altRouteAutoSuggestEnabled: Boolean = true,

    // ── Android PiP 위젯 자동 진입 ──
    val autoPipWidgetEnabled: Boolean = false,

    // ── 폰 화면 위 플로팅 미니 오버레이 ──
    val floatingOverlayEnabled: Boolean = false,

    // ── 베이비 모드 (기본 OFF) ──
    val babyModeEnabled: Boolean = false,

    // ── 과속 시 빨강 강조 모드 ──
    val overspeedFlashMode: OverspeedFlashMode = OverspeedFlashMode.ALWAYS,

    // ── 다른 내비 음성 중 우리 TBT 음성 mute ──
    val muteWhenOtherNavSpeaking: Boolean = true,

    // ── 앱을 벗어났을 때 폰 스피커 음성 mute ──
    val mutePhoneSpeakerWhenExited: Boolean = true,

    // ── HUD 미러 모드 (좌우 반전) ──
    val hudMirrorModeEnabled: Boolean = false,

    // ── 음성/비프 채널 선택 ──
    val alertAudioMode: AlertAudioMode = AlertAudioMode.VOICE_AND_BEEP,

    // ── 음성 안내 성별 ──
    val voiceGender: VoiceGender = VoiceGender.FEMALE,

    // ── 단속 카메라 과속 경고 기준 — 제한속도 초과 허용치(km/h) ──
    //  · 0: 초과 즉시 경고. 기본값.
    //  · N>0: 제한속도 +N km/h 를 넘겨야 경고. 예) 50 구간에서 3이면 53km/h 부터 경고.
    val overSpeedToleranceKmh: Int = 0,

    // ── 카메라 / 휴게소 알림 거리(m) ──
    val cameraAlertDistanceM: Int = 1000,
    val restAreaAlertDistanceM: Int = 2000,
    val cameraAlertEnabled: Boolean = true,             // 과속단속 — ON
    val schoolZoneAlertEnabled: Boolean = true,         // 어린이보호구역 — ON
    val speedBumpAlertEnabled: Boolean = true,          // 과속방지턱 — ON
    val restAreaAlertEnabled: Boolean = true,           // 졸음쉼터 — ON
    val accidentZoneAlertEnabled: Boolean = true,       // 사고다발구간 — ON
    val freezingZoneAlertEnabled: Boolean = true,       // 결빙 — ON
    val evChargerAlertEnabled: Boolean = true,          // 전기차 충전소 — ON
    // 전기차 저배터리 임계 (%)
    val evChargerLowBatteryPct: Int = 30,
    val weatherDisplayEnabled: Boolean = true,          // 날씨 — ON
    // ── Tesla 블루투스 연결 시 자동 시작 (기본 ON) ──
    val autoStartOnTeslaBt: Boolean = true,

    // 진행 방향 안전경보만 — 기본 ON.
    val useDestinationDirectionFilter: Boolean = true,

    // ── HUD 보이기 토글 — 기본 ON. 필요한 것만 끄고 싶을 때 사용. ──
    val showNavDestination: Boolean = true,    // 목적지
    val showGearBar: Boolean = true,           // 기어바 (P/R/N/D)
    val showSpeedLimitSign: Boolean = true,    // 제한속도 표지
    val showBatteryRange: Boolean = true,      // 배터리 게이지 + 잔여 km
    val showStatusChips: Boolean = true,       // 상태 칩
    val showTpms: Boolean = true,              // 타이어 공기압
    val tirePressureUnit: TirePressureUnit = TirePressureUnit.PSI,
    val showCabinTemp: Boolean = true,         // 실내온도
    val showClosureAlert: Boolean = true,      // 문/트렁크 열림 경고
    val showMediaAndOdo: Boolean = true,       // 미디어 / 누적주행
    val showMiniMap: Boolean = true,           // 미니맵
    val showClock: Boolean = true,             // 시계
    // 확장 패널의 "충전소" 버튼 표시 — 기본 ON.
    val showChargerFab: Boolean = true,
    // 확장 패널의 "음성가이드" 버튼 표시 — 기본 ON.
    val showVoiceFab: Boolean = true,

    // ── 기본 내비 앱 (폰 라우팅 폴백) ──
    val defaultNavApp: DefaultNavApp = DefaultNavApp.TESLA,

    // ── 만충 주행가능거리(km) — 기본 모델Y LR 프리셋 ──
    val fullChargeRangeKm: Int = TeslaRangePreset.MODEL_Y_LR.fullRangeKm,

    // ── 주행 데이터 소스 (기본 GPS) ──
    val driveInputSource: DriveInputSource = DriveInputSource.GPS,

    // ── 클러스터 테마 모드 (기본 AUTO) ──
    val clusterThemeMode: ClusterThemeMode = ClusterThemeMode.AUTO,

    // ── HUD 차량 3D 모델 종류 ──
    val teslaCarModel: TeslaCarModel = TeslaCarModel.MODEL_Y,
    // 차량 색상 (기본 펄 화이트).
    val teslaCarColor: TeslaCarColor = TeslaCarColor.PEARL_WHITE,
    // ── 사용자 색상 고정 (기본 OFF=자동) ──
    val userCustomColorOverride: Boolean = false,

    // ── 외부 랩 스킨 로컬 파일명 (null=없음) ──
    val customWrapFileName: String? = null,
    val useRealtime3dModel: Boolean = true,

    // ── TeslaMate 연동 ──
    val teslaMateEnabled: Boolean = false,
    val teslaMateBaseUrl: String = "",
    val teslaMateApiToken: String = "",
    val teslaMateCarId: Int = 1,
    val showTeslaMateHud: Boolean = true,

    // ── 충전소 추천 정책 ──
    // minArrivalBatteryPct: 도착 최소 배터리(%).
    // preferredChargerTypes: 선호 충전기 타입.
    // chargerParkingPref: 주차 요금 선호.
    // chargerMinGraceMinutes: 최소 무료 주차 시간(분).
    // chargerMaxDetourKm: 경로 대비 최대 우회 거리(km).
    val minArrivalBatteryPct: Int = 10,
    val preferredChargerTypes: Set<ChargerType> = setOf(
        ChargerType.SUPERCHARGER,
        ChargerType.DC_COMBO,
    ),
    val chargerParkingPref: ChargerParkingPref = ChargerParkingPref.FREE_OR_GRACE,
    val chargerMinGraceMinutes: Int = 20,
    val chargerMaxDetourKm: Int = 5,

    // AI 제공자 선택.
    val aiProviderMode: AiProviderMode = AiProviderMode.ON_DEVICE_SMART,
    // 경로 AI 요약 사용 여부.
    val aiRouteReasoningEnabled: Boolean = true,
    // 직접 입력 API 키.
    val aiApiKey: String = "",
    // Gemini 모델 ID.
    val aiModelId: String = "gemini-3.5-flash",
    // 사용자 지정 OpenAI 호환 엔드포인트 (로컬 LLM 등).
    val aiCustomBaseUrl: String = "http://192.168.0.50:11434/v1",
    val aiCustomModelId: String = "qwen2.5:7b",
    val aiCustomApiKey: String = "",

    // ── AI 캐릭터 페르소나 ──
    val aiPersona: AiPersona = AiPersona.DEFAULT,
    // 사용자 직접 등록 페르소나. 빈 문자열 = 미사용.
    val customPersonaId: String = "",
    val customPersonaLabel: String = "",
    val customPersonaDesc: String = "",
    // 상점에서 설치한 페르소나 ID 모음.
    val enabledStorePersonaIds: Set<String> = emptySet(),

    // ── OpenRouter 오디오 TTS ──
    val openRouterAudioTtsEnabled: Boolean = false,
    // 호출어 리스너 마스터. 기본 OFF.
    val wakeWordEnabled: Boolean = false,
    // 사용자 지정 호출어. 빈 문자열 = 미설정.
    val wakeWord: String = DEFAULT_WAKE_WORD,

    // ── 수신 알림 배너 표시 ──
    val showIncomingNotifications: Boolean = true,
    // 알림 TTS 읽기.
    val readNotificationsTtsEnabled: Boolean = false,
    // OFF 면 notificationAllowedPackages 에 있는 앱만.
    val notificationAllowAllApps: Boolean = false,
    val notificationAllowedPackages: Set<String> = emptySet(),

    // ── TPMS 이상 시에만 표시 ──
    val tpmsShowWarningOnly: Boolean = true,

    // ── 프로필 꾸미기 ─────────────────────────────────
    // 아바타 프리셋. 빈값=자동.
    val profileAvatarPreset: String = "",
    val profilePhotoFileName: String? = null,

    // ── 정차 시 풀스크린 화면 대상 (기본 OFF) ──
    val ambientFullscreenTarget: AmbientFullscreenTarget = AmbientFullscreenTarget.OFF,
    // 도그모드 풀스크린. 기본 OFF.
    val dogModeFullscreenEnabled: Boolean = false,
    // 충전 시 풀스크린 자동전환. 기본 OFF.
    val chargingFullscreenEnabled: Boolean = false,

    // ── 문/트렁크 열림 경고 — 기본 ON ──
    val closureLeftOpenAlertEnabled: Boolean = true,

    // ── 홈 충전기 ──
    val homeChargerName: String = "",
    val homeChargerAddress: String = "",
    val homeChargerLat: Double = Double.NaN,
    val homeChargerLon: Double = Double.NaN,
    val homeChargerZscode: String = "", // 충전기 zscode
    val homeChargerStatId: String = "",
    val homeChargerRegistered: Boolean = false,

    // ── 지하주차장 OCR (기본 OFF) ──
    val undergroundParkingOcrEnabled: Boolean = false,

    // ── 멤버십 충전소 우선 추천 (기본 ON) ──
    val preferMembershipChargers: Boolean = true,

    // ── 기능 레벨 A/B/C ──
    val featureLevel: String = "A",

    // ── 레벨 A 강제 허용 플래그 (디버그) ──
    val featureLevelAForcedFlag1: Boolean = false,
    val featureLevelAForcedFlag2: Boolean = false,
    val featureLevelAForcedFlag3: Boolean = false,
    val featureLevelAForcedFlag10: Boolean = false,
    val featureLevelAForcedFlag11: Boolean = false,

    // ── 교통 정보 소스 ──
    val trafficDataSource: TrafficDataSource = TrafficDataSource.AUTO,

    // ── 기타 화면 토글 ──
    val bpmEnabled: Boolean = false,
    val alertSectionCamOn: Boolean = true,
    val brightnessPercent: Int = 100,
    val cameraEnabled: Boolean = false,
    val chargeAutomationEnabled: Boolean = false,
    val chargeOtherApps: Boolean = false,
    val customAlertPreset: Boolean = false,
    val enableDualPhoneUi: Boolean = false,
    val gestureEnabled: Boolean = false,
    val keepScreenOn: Boolean = true,
    val noChangeEnabled: Boolean = false,
    val noChangeSkipEnabled: Boolean = false,
    val noChangeCorpMatchEnabled: Boolean = false,
    val noChangeParkingCongestionEnabled: Boolean = false,
    val restIntervalMin: Int = 0,
    val restoreLastMode: Boolean = false,
    val safeZoneEnabled: Boolean = false,
    val settingsFlagFirst: Boolean = false,
    val settingsFlagSecond: Boolean = false,
    val setupComplete: Boolean = false,
) {
    /** 호출어가 곧 비서 이름. 비어 있으면 기본 호출어. */
    val assistantName: String
        get() = wakeWord.trim().ifBlank { "라운" }

    val activeBaseUrl: String?
        get() = when (endpointMode) {
            EndpointMode.LOCAL_DEV -> localDevBaseUrl.trimEnd(*charArrayOf())
            EndpointMode.NAS -> nasBaseUrl.trimEnd(*charArrayOf())
            EndpointMode.MOCK -> null
        }

    fun withPhoneRole(role: PhoneRole): AppSettings {
        if (role == phoneRole) return this
        // 역할 전환 시 페어링 관련 값(PIN, 상대 ID/이름, 신뢰 목록) 초기화.
        val baseTransition = copy(
            phoneRole = role,
            blePairCode = "",
            pairedPeerId = "",
            pairedPeerName = "",
            trustedPeerIds = emptySet(),
        )
        // 역할별 권장 기본값은 그 role 진입 시에만 적용한다.
        return when (role) {
            // 클러스터(HUD) 전용 폰: 단독 서비스 모드 + 오버레이/자동시작/TeslaMate 끔.
            PhoneRole.CLUSTER_DISPLAY -> baseTransition.copy(
                serviceMode = ServiceMode.STANDALONE,
                floatingOverlayEnabled = false,
                autoStartOnTeslaBt = false,
                teslaMateEnabled = false,
            )
            PhoneRole.MAIN_SENDER -> baseTransition.copy(serviceMode = ServiceMode.STANDALONE)
            PhoneRole.STANDALONE -> baseTransition
        }
    }

    fun withServiceMode(mode: ServiceMode): AppSettings =
        when (mode) {
            ServiceMode.STANDALONE -> copy(serviceMode = mode)
            ServiceMode.ESP32_BLE -> copy(
                phoneRole = PhoneRole.STANDALONE,
                blePairCode = "",
                pairedPeerId = "",
                pairedPeerName = "",
                trustedPeerIds = emptySet(),
                serviceMode = mode,
                // ESP32 전환 시 codec 강제 BINARY.
                bleCodec = BleCodecType.BINARY,
            )
        }

    /**
     * 이 폰이 BLE 연결을 받아들일 peerId 전체 집합 (대문자 정규화).
     * - pairedPeerId (페어링 주력 상대)
     * - trustedPeerIds (추가 신뢰된 peer)
     * pairedPeerId 가 비어있으면 emptySet → 현재 페어링 상태 없음.
     */
    fun allTrustedPeerIds(): Set<String> {
        if (pairedPeerId.isBlank()) return emptySet()
        return buildSet {
            add(pairedPeerId.trim().uppercase())
            for (id in trustedPeerIds) {
                if (id.isNotBlank()) add(id.trim().uppercase())
            }
        }
    }

    // ── 채널 조회/변경 헬퍼 ──
    fun channelFor(key: AlertItemKey): AlertChannelConfig {
        if (minimalAlertOnly && !key.isEssential) return AlertChannelConfig(visual = false, audio = false)
        return alertChannels[key] ?: AlertChannelConfig(
            visual = key.defaultVisual,
            audio = key.defaultAudio,
        )
    }

    fun anyEnabledFor(key: AlertItemKey): Boolean = channelFor(key).isAnyEnabled

    fun visualEnabledFor(key: AlertItemKey): Boolean = channelFor(key).visual

    fun audioEnabledFor(key: AlertItemKey): Boolean = soundEnabled && channelFor(key).audio

    /**
     * 채널 업데이트 + 관련 마스터 플래그 sync.
     */
    fun withAlertChannel(key: AlertItemKey, visual: Boolean, audio: Boolean): AppSettings {
        val newMap = alertChannels.toMutableMap().apply {
            put(key, AlertChannelConfig(visual = visual, audio = audio))
        }
        val anyOn = visual || audio
        return copy(
            alertChannels = newMap,
            cameraAlertEnabled = if (key == AlertItemKey.SPEED_CAMERA) anyOn else cameraAlertEnabled,
            schoolZoneAlertEnabled = if (key == AlertItemKey.SCHOOL_ZONE) anyOn else schoolZoneAlertEnabled,
            speedBumpAlertEnabled = if (key == AlertItemKey.SPEED_BUMP) anyOn else speedBumpAlertEnabled,
            // 휴게소 + 졸음쉼터 둘 다 같은 restAreaAlertEnabled 마스터 사용 —
            // 둘 중 하나라도 ON 이면 ON.
            restAreaAlertEnabled = when (key) {
                AlertItemKey.REST_AREA, AlertItemKey.DROWSY_SHELTER -> {
                    val restOn = newMap[AlertItemKey.REST_AREA]?.isAnyEnabled == true
                    val restStopOn = newMap[AlertItemKey.DROWSY_SHELTER]?.isAnyEnabled == true
                    restOn || restStopOn
                }
                else -> restAreaAlertEnabled
            },
            accidentZoneAlertEnabled = if (key == AlertItemKey.ACCIDENT_ZONE) anyOn else accidentZoneAlertEnabled,
            freezingZoneAlertEnabled = if (key == AlertItemKey.FREEZING_ZONE) anyOn else freezingZoneAlertEnabled,
            evChargerAlertEnabled = if (key == AlertItemKey.EV_CHARGER) anyOn else evChargerAlertEnabled,
        )
    }

    /** 알림 관련 설정(안내 음량/ducking/채널/마스터 플래그)을 권장값으로 재설정. */
    fun resetAlertPreferences(): AppSettings = copy(
        // ── 안내 음량 100% + ducking ──
        guidanceVolumePct = 100,
        audioDuckingEnabled = true,
        minimalAlertOnly = false,
        alertChannels = AlertItemKey.defaultMap(),
        // ── 교통신호 신호등 카운트다운 (기본 켜짐) ──
        showTrafficSignalTimer = true,
        // ── 경로 안내 라인 혼잡도 색상 (기본 켜짐) ──
        showRouteTrafficColors = true,
        // ── 우회 후보 자동 표시 (기본 켜짐) ──
        altRouteAutoSuggestEnabled = true,
        // ── 안전 경고 마스터: 과속단속/과속방지턱/전기차 충전소 ON, 나머지 OFF ──
        cameraAlertEnabled = true,
        schoolZoneAlertEnabled = false,
        speedBumpAlertEnabled = true,
        restAreaAlertEnabled = false,
        accidentZoneAlertEnabled = false,
        freezingZoneAlertEnabled = false,
        evChargerAlertEnabled = true,
    )

    companion object {
        // 빈 문자열 = 기본 호출어 없음.
        const val DEFAULT_WAKE_WORD = ""

        const val DEFAULT_GEMINI_MODEL = "gemini-3.5-flash"
        const val DEFAULT_OPENROUTER_MODEL = DEFAULT_GEMINI_MODEL

        fun normalizeGeminiModelId(raw: String?): String {
            val id = raw?.trim().orEmpty()
            return when {
                id.isBlank() -> DEFAULT_GEMINI_MODEL
                // 구 2.5 계열 id 는 3.x 계열로 매핑.
                id == "gemini-2.5-flash" -> "gemini-3.5-flash"
                id == "gemini-2.5-flash-lite" -> "gemini-3.5-flash-lite"
                id == "gemini-2.5-pro" -> "gemini-3.6-flash"
                id.startsWith("gemini-") -> id
                id.contains("flash-lite", ignoreCase = true) -> "gemini-3.5-flash-lite"
                id.contains("", ignoreCase = true) -> "gemini-3.6-flash"
                else -> DEFAULT_GEMINI_MODEL
            }
        }

        /**
         * 정규화된 기본 모델부터 시작하는 중복 없는 폴백 모델 목록.
         */
        fun geminiFallbackChain(primaryModel: String?): List<String> {
            val primary = normalizeGeminiModelId(primaryModel)
            return listOf(
                primary,
                "gemini-3.5-flash",
                "gemini-3.6-flash",
                "gemini-3.5-flash-lite",
                "gemini-3-flash-preview",
                "gemini-flash-lite-latest",
                "gemini-2.5-flash",
            ).distinct()
        }

        fun normalizeOpenRouterModelId(raw: String?): String =
            normalizeGeminiModelId(raw)

        // 알림 허용 기본 패키지 목록 (메신저 앱).
        val DEFAULT_NOTIFICATION_ALLOWED_PACKAGES: Set<String> = setOf(
            "",
            "com.samsung.android.messaging",        // Samsung Messages
            "com.google.android.apps.messaging",    // Google Messages
            "org.telegram.messenger",               // Telegram
            "jp.naver.line.android",    // LINE
            "com.nhn.android.band",     // BAND
            "com.whatsapp",             // WhatsApp
            "com.discord",              // Discord
            "com.Slack",                // Slack
            "com.microsoft.teams",      // Microsoft Teams
        )
    }
}

/** Gemini API 모드이고 API 키가 있을 때만 페르소나 음성 사용 가능 */
fun AppSettings.canUsePersonaVoices(): Boolean =
    aiProviderMode == AiProviderMode.GEMINI_API && aiApiKey.isNotBlank()

/**
 * A persona other than the default must be reverted when voices are unavailable, except on a
 * cluster-display phone, which never reverts.
 */
fun AppSettings.mustRevertPersona(): Boolean {
    if (phoneRole == PhoneRole.CLUSTER_DISPLAY) return false
    return !isDefaultPersona() && !canUsePersonaVoices()
}

/** 커스텀 id가 비어 있고 기본 페르소나일 때 */
fun AppSettings.isDefaultPersona(): Boolean =
    customPersonaId.isBlank() && aiPersona == AiPersona.DEFAULT

/** 커스텀 페르소나 id, 없으면 AiPersona 이름 (소문자) */
fun AppSettings.effectivePersonaId(): String =
    customPersonaId.trim().lowercase().ifBlank { aiPersona.name.lowercase() }

/**
 * A custom label falls back to the custom id, and the mask emoji is added only if it is not
 * already there, so it is never doubled.
 */
fun AppSettings.effectivePersonaLabel(): String = when {
    customPersonaId.isNotBlank() -> {
        val base = customPersonaLabel.trim().ifBlank { customPersonaId.trim() }
        if (base.startsWith("🎭")) base else "🎭 $base"
    }
    else -> aiPersona.label
}
