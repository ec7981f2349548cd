/*
 * Turns each InstrumentSnapshot into at most a few sounds per frame. It uses spoken cues through
 * VoiceSoundOutput when voice is requested and the output supports it, and AlertSound beeps
 * through SoundOutput otherwise. onSnapshot is the only per-frame entry point. It runs fixed
 * stages in order: test cues, drive-care and seasonal voices, door, TPMS, TPEG, accident zone,
 * Hi-Pass and section enforcement. It then takes either the voice path (alert state plus
 * turn-by-turn guidance) or the beep-only path. All stages share mutable edge-detection fields and
 * voiceLockUntilMs, so a cue spoken early in a frame can silence lock-checking cues after it. The
 * class holds no locks, so frames must be fed one at a time in time order.
 */
package kr.velvabex.cluster.alert

import java.util.Calendar
import java.util.Locale
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot

/**
 * cameraThresholdsM are remaining distances in metres at which the beep-only path plays
 * CAMERA_CLOSE once per camera. overSpeedRepeatMs is the minimum gap between repeated SPEED_OVER
 * beeps on both paths. clock supplies every "now", and all cooldowns and locks are differences of
 * its millisecond values.
 */
class AlertNotifier(
    private val output: SoundOutput,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val cameraThresholdsM: List<Int> = listOf(500, 300, 100),
    private val overSpeedRepeatMs: Long = 1300L
) {
    // Alert state of the previous frame. It is written only at the very end of onSnapshot, so
    // every handler compares the current state against the last frame's state.
    private var lastState: AlertState = AlertState.NORMAL
    // Facility name seen in the last camera or advisory frame. Within one alert state, a different
    // name counts as a new target and re-triggers the cue.
    private var lastFacility: String? = null
    // Facility of the last spoken camera alert, stored as "CAMERA" when the name is blank. Null
    // means no camera has been spoken since the last NORMAL frame.
    private var lastVoiceCameraFacility: String? = null
    // Smallest remaining camera distance seen since the last camera voice. Int.MAX_VALUE means
    // nothing has been tracked yet.
    private var lastAnnouncedCameraDistM: Int = Int.MAX_VALUE
    // Keeps only the six most recent spoken camera labels, trimmed in markCameraSpoken.
    private val recentCameraVoiceHistory = ArrayDeque<String>()
    // Camera thresholds already beeped for the current camera in beep-only mode.
    private val announcedThresholds = mutableSetOf<Int>()
    // Rest area name last announced. It is tracked separately from lastFacility because the
    // rest-area branches update it only after an announcement passes its checks.
    private var lastRestFacility: String? = null
    // Time of the last SPEED_OVER cue. It is shared by the voice and beep paths so the repeat
    // interval holds across both.
    private var lastOverBeepAt = 0L
    // Time of the last camera voice. It enforces the 3.5 s minimum gap in shouldSpeakCameraNow.
    private var lastCameraVoiceAtMs = 0L
    // Until this time, cues that check the lock (accident zone, section end approach, repeat
    // beeps, TBT, rest and greeting voices) stay silent. Each spoken cue sets it to now plus
    // roughly its own length.
    private var voiceLockUntilMs = 0L
    // Last non-blank test cue handled. Only a different cue plays again.
    private var lastTestVoiceCue: String? = null
    // Start of the current door-open-while-not-in-P episode. 0 means no episode is running.
    private var doorOpenInDriveSinceMs = 0L
    // True once the current door-open episode has been announced. It is cleared only when the
    // episode ends.
    private var announcedDoorOpenInDrive = false
    // Accident zone id last spoken, kept for at least 20 s after the id disappears.
    private var lastAccidentVoiceId: String? = null
    private var lastAccidentVoiceAtMs = 0L
    // Last Hi-Pass message spoken. It is cleared when no Hi-Pass alert is present, so the same
    // message can play again later.
    private var lastHiPassAlertKey: String? = null
    private var announcedTpmsWarning = false
    // Section state from the previous frame. The following flags detect entry, exit and the first
    // overshoot inside a section.
    private var wasSectionActive = false
    private var lastSectionOverBeepAt = 0L
    private var wasSectionEndInstantOver = false
    private var wasSectionAvgOver = false
    private var announcedSectionEndApproach = false
    // Date keys ("yyyy-MM-dd") limit the holiday greeting and the weather brief to once per
    // calendar day each.
    private var lastHolidayGreetingDateKey: String? = null
    private var lastWeatherBriefDateKey: String? = null
    // Continuous-drive timer state for the two-hour rest reminder. A start of 0 means the timer is
    // not running.
    private var announcedTwoHourRest = false
    private var continuousDriveStartMs = 0L
    private var parkedSinceMs = 0L
    // Gear from the previous frame. It exists only to detect the P-to-D transition.
    private var lastGearForDriveCare: Gear = Gear.P
    // Type|message key of the current TPEG incident. A new key triggers speech, and a null key
    // clears it.
    private var lastTpegAlertKey: String? = null
    private var lastTpegAlertAtMs = 0L
    // Maneuver|road signature of the current turn step. A change clears announcedTbtStages.
    private var lastTbtStepSignature: String? = null
    /** 한 안내 단계(예: 1km·500m·…80m)에서 한 번만 TTS */
    private val announcedTbtStages = mutableSetOf<Int>()
    // Time of the last TBT utterance. Guidance needs at least 3.2 s since then.
    private var lastTbtSpokenAtMs: Long = 0L
    /** 경로 재탐색 시퀀스 — 재탐색 시 중복 음성 방지 */
    private var lastRerouteAnnouncedSeq: Int = 0
    // Time of the last spoken reroute notice. It enforces a 12 s gap between reroute
    // announcements.
    private var lastRerouteAnnouncedAtMs: Long = 0L
    // Per-type and per-"type:facility" spoken times used by shouldSpeakAdvisory. Entries are only
    // added or overwritten, never removed.
    private val lastAdvisoryTypeSpokenAtMs = mutableMapOf<String, Long>()
    private val lastAdvisoryFacilitySpokenAtMs = mutableMapOf<String, Long>()

    // Processes one frame; soundEnabled false still advances all edge-detection state, so muted
    // cues are not replayed when sound returns. useVoice only takes effect when output is a
    // VoiceSoundOutput, and voicePrefix and personaId select voice files and TTS wording.
    fun onSnapshot(
        s: InstrumentSnapshot,
        soundEnabled: Boolean,
        useVoice: Boolean = false,
        voicePrefix: String = "f",
        personaId: String = ""
    ) {
        // Time is read once so that every stage of the frame sees the same now.
        val now = clock()
        // Null both when voice is off and when output lacks voice support. Every later stage
        // treats null as beep mode.
        val voiceOutput = if (useVoice) output as? VoiceSoundOutput else null
        // A null or blank cue does not reset lastTestVoiceCue, so sending the same cue again after
        // a gap plays nothing.
        s.testVoiceCue?.trim()?.takeIf { it.isNotBlank() }?.let { cue ->
            if (cue != lastTestVoiceCue) {
                lastTestVoiceCue = cue
                if (soundEnabled && voiceOutput != null) {
                    // Only the text before the first ':' selects the cue, case-insensitively. For
                    // example, "rain_brief:test" becomes "RAIN_BRIEF" and plays weather_rain with
                    // a 3.5 s lock.
                    when (cue.substringBefore(':').uppercase()) {
                        "HOLIDAY" -> voiceOutput.playVoice("holiday_greeting", voicePrefix)
                            .also { voiceLockUntilMs = now + 3500L }
                        "WIND_BRIEF" -> voiceOutput.playVoice("weather_wind", voicePrefix)
                            .also { voiceLockUntilMs = now + 3500L }
                        "RAIN_BRIEF" -> voiceOutput.playVoice("weather_rain", voicePrefix)
                            .also { voiceLockUntilMs = now + 3500L }
                        "ICY_BRIEF" -> voiceOutput.playVoice("weather_icy", voicePrefix)
                            .also { voiceLockUntilMs = now + 3500L }
                        "NEWYEAR" -> voiceOutput.playVoice("newyear_greeting", voicePrefix)
                            .also { voiceLockUntilMs = now + 3500L }
                        "XMAS" -> voiceOutput.playVoice("xmas_greeting", voicePrefix)
                            .also { voiceLockUntilMs = now + 3500L }
                        "REST_2H" -> voiceOutput.playVoice("rest_2h", voicePrefix)
                            .also { voiceLockUntilMs = now + 3500L }
                        else -> Unit
                    }
                }
            }
        }
        // Runs before the other stages, so a rest reminder or greeting spoken here sets the lock
        // that later lock-checking stages honour this frame.
        handleSeasonalAndCareVoices(s, now, soundEnabled, voiceOutput, voicePrefix)
        // Any gear other than P counts, including R and N.
        val drivingDoorOpen = s.gear != Gear.P && s.anyDoorOrTrunkOpen
        if (drivingDoorOpen) {
            if (doorOpenInDriveSinceMs == 0L) doorOpenInDriveSinceMs = now
            // Confirmed at once when the frame is simulated or the speed is at least 5 km/h.
            // Otherwise the door must stay open 1.5 s, for example from t=1000 to t=2500 ms at
            // standstill in D.
            val confirmed = s.simulated || s.speedKmh >= 5 || now - doorOpenInDriveSinceMs >= 1_500L
            // Announced once per episode. The flag is set even when muted, and it is reset only
            // when the episode ends.
            if (confirmed && !announcedDoorOpenInDrive) {
                announcedDoorOpenInDrive = true
                if (soundEnabled) {
                    if (voiceOutput != null) voiceOutput.playVoice("door_open", voicePrefix)
                    else output.play(AlertSound.SPEED_OVER)
                    voiceLockUntilMs = now + 2800L
                }
            }
        } else {
            // Closing every door or shifting to P ends the episode, so the next opening is
            // announced afresh.
            doorOpenInDriveSinceMs = 0L
            announcedDoorOpenInDrive = false
        }
        // Edge-triggered: one cue per warning episode, and the flag is cleared only when the
        // warning goes away.
        if (s.tpmsWarning && !announcedTpmsWarning) {
            announcedTpmsWarning = true
            if (soundEnabled) {
                if (voiceOutput != null) voiceOutput.playVoice("tpms_low", voicePrefix)
                else output.play(AlertSound.CAMERA_NEAR)
            }
        } else if (!s.tpmsWarning) {
            announcedTpmsWarning = false
        }
        val tpegMsg = s.tpegAlertMsg?.trim()?.takeIf { it.isNotBlank() }
        val tpegType = s.tpegAlertType?.trim()?.takeIf { it.isNotBlank() }
        // Blank parts become empty strings. For example, type "공사" with no message gives key
        // "공사|".
        val tpegKey = if (tpegMsg == null && tpegType == null) null else "${tpegType ?: ""}|${tpegMsg ?: ""}"
        when {
            // A repeated key stays silent. A null key (branch below) forgets the incident, so the
            // same incident is announced again if it reappears.
            tpegKey != null && tpegKey != lastTpegAlertKey -> {
                lastTpegAlertKey = tpegKey
                lastTpegAlertAtMs = now
                if (soundEnabled) {
                    if (voiceOutput != null) {
                        // The spoken text comes from buildTpegSpeech using distance, type and
                        // message.
                        val speech = buildTpegSpeech(
                            distM = s.tpegAlertDistM,
                            type = tpegType,
                            msg = tpegMsg
                        )
                        voiceOutput.speakText(speech, fallbackClipKey = "accident_zone", voicePrefix)
                    }
                    else output.play(AlertSound.CAMERA_NEAR)
                    // The lock is set on both the voice and the beep paths whenever sound is
                    // enabled.
                    voiceLockUntilMs = now + 3_200L
                }
            }
            tpegKey == null -> lastTpegAlertKey = null
        }
        s.accidentZoneVoiceId?.let { zid ->
            if (zid != lastAccidentVoiceId) {
                // A new id is accepted only 20 s after the previous accident voice and once the
                // lock has expired. Otherwise the id is not recorded and is retried on the next
                // frame.
                if (now - lastAccidentVoiceAtMs >= 20_000L && now >= voiceLockUntilMs) {
                    lastAccidentVoiceId = zid
                    lastAccidentVoiceAtMs = now
                    // The id is recorded even when the voice is skipped, for example while
                    // SPEED_OVER is active.
                    if (soundEnabled && voiceOutput != null && s.alertState != AlertState.SPEED_OVER) {
                        voiceOutput.playVoice("accident_zone", voicePrefix)
                    }
                }
            }
        } ?: run {
            // An absent id is forgotten only after the 20 s window, so a brief dropout does not
            // cause the same zone to be repeated.
            if (lastAccidentVoiceId != null && now - lastAccidentVoiceAtMs >= 20_000L) {
                lastAccidentVoiceId = null
            }
        }
        // The message text itself is the dedupe key. Only a HIPASS context type (any case) with a
        // non-blank message counts.
        val hipassKey = if (s.contextAlertType.equals("HIPASS", ignoreCase = true)) {
            s.contextAlertMsg?.trim()?.takeIf { it.isNotBlank() }
        } else null
        // A repeated message stays silent, and it is re-armed once the Hi-Pass alert disappears.
        if (hipassKey != null && hipassKey != lastHiPassAlertKey) {
            lastHiPassAlertKey = hipassKey
            if (soundEnabled) {
                if (voiceOutput != null) {
                    voiceOutput.speakText(buildHiPassSpeech(hipassKey), fallbackClipKey = "rest_area", voicePrefix)
                } else {
                    output.play(AlertSound.REST_AREA)
                }
                voiceLockUntilMs = now + 3_200L
            }
        } else if (hipassKey == null) {
            lastHiPassAlertKey = null
        }
        val sa = s.sectionSpeedActive
        // The limit falls back to the posted limit and then to 100, and the average falls back to
        // the current speed. An unknown remainder becomes 9999, so it never counts as ending soon.
        val sl = s.sectionLimitKmh ?: s.speedLimitKmh ?: 100
        val avg = s.sectionAvgSpeedKmh ?: s.speedKmh
        val rem = s.sectionRemainM ?: 9999
        // Example: rem 400, limit 80, speed 85, avg 78 gives endingSoon true, avgOver false and
        // endInstantOver true.
        val endingSoon = sa && rem in 1..500
        val avgOver = sa && avg > sl
        val endInstantOver = sa && endingSoon && s.speedKmh > sl
        
        // On entry, a driver already over the average hears section_avg_over instead of
        // section_start. The beep timer is also set so repeat beeps wait overSpeedRepeatMs.
        if (sa && !wasSectionActive) {
            wasSectionActive = true
            wasSectionAvgOver = avgOver
            wasSectionEndInstantOver = false
            announcedSectionEndApproach = false
            if (soundEnabled) {
                val key = if (avgOver) "section_avg_over" else "section_start"
                if (avgOver) lastSectionOverBeepAt = now
                if (voiceOutput != null) voiceOutput.playVoice(key, voicePrefix)
                else output.play(if (avgOver) AlertSound.SPEED_OVER else AlertSound.CAMERA_NEAR)
                voiceLockUntilMs = now + 2600L
            }
        } else if (!sa && wasSectionActive) {
            wasSectionActive = false
            wasSectionAvgOver = false
            wasSectionEndInstantOver = false
            announcedSectionEndApproach = false
            if (soundEnabled && s.gear != Gear.P) {
                if (voiceOutput != null) voiceOutput.playVoice("section_pass", voicePrefix)
                else output.play(AlertSound.REST_AREA)
                voiceLockUntilMs = now + 2400L
            }
        }
        if (sa) {
            // Marked as announced even when the lock blocks the voice, so this cue is never
            // retried within the same section.
            if (endingSoon && !announcedSectionEndApproach) {
                announcedSectionEndApproach = true
                if (soundEnabled && now >= voiceLockUntilMs) {
                    if (voiceOutput != null) voiceOutput.playVoice("section_end_approach", voicePrefix)
                    else output.play(AlertSound.CAMERA_NEAR)
                    voiceLockUntilMs = now + 2400L
                }
            }
            // The first overshoot gets a voice. While it lasts, beeps repeat every
            // overSpeedRepeatMs once the lock has expired. Example with 1300 ms: voice at t=0
            // locks until 2600, then beeps at 2600, 3900 and so on.
            if (avgOver) {
                if (!wasSectionAvgOver) {
                    wasSectionAvgOver = true
                    lastSectionOverBeepAt = now
                    if (soundEnabled) {
                        if (voiceOutput != null) voiceOutput.playVoice("section_avg_over", voicePrefix)
                        else output.play(AlertSound.SPEED_OVER)
                        voiceLockUntilMs = now + 2600L
                    }
                } else if (now >= voiceLockUntilMs && now - lastSectionOverBeepAt >= overSpeedRepeatMs) {
                    lastSectionOverBeepAt = now
                    // output.play is used even in voice mode, because output and voiceOutput are
                    // the same object.
                    if (soundEnabled) output.play(AlertSound.SPEED_OVER)
                }
            } else {
                // Dropping back under the average re-arms the voice for the next overshoot.
                wasSectionAvgOver = false
                // The end-of-section instant check applies only while the average is within the
                // limit.
                if (endInstantOver) {
                    if (!wasSectionEndInstantOver) {
                        wasSectionEndInstantOver = true
                        lastSectionOverBeepAt = now
                        if (soundEnabled) {
                            if (voiceOutput != null) voiceOutput.playVoice("section_end_over", voicePrefix)
                            else output.play(AlertSound.SPEED_OVER)
                            voiceLockUntilMs = now + 2400L
                        }
                    } else if (now >= voiceLockUntilMs && now - lastSectionOverBeepAt >= overSpeedRepeatMs) {
                        lastSectionOverBeepAt = now
                        if (soundEnabled) output.play(AlertSound.SPEED_OVER)
                    }
                } else {
                    wasSectionEndInstantOver = false
                }
            }
        }
        // The voice path returns early and skips the beep decision. Both paths store lastState
        // only after their handlers have read it.
        if (voiceOutput != null) {
            handleWithVoice(s, now, soundEnabled, voiceOutput, voicePrefix)
            handleTbtVoiceGuidance(s, now, soundEnabled, voiceOutput, voicePrefix, personaId)
            lastState = s.alertState
            return
        }
        // decideBeepOnly runs for its state updates even when muted, so muted frames still advance
        // thresholds and facilities.
        // While the section block owns over-speed beeps, the state's SPEED_OVER beep is dropped.
        val sound = decideBeepOnly(s, now)
            .takeUnless { it == AlertSound.SPEED_OVER && (avgOver || endInstantOver) }
        lastState = s.alertState
        if (sound != null && soundEnabled) {
            output.play(sound)
        }
    }

    // Speaks turn-by-turn guidance at fixed distance stages. It announces reroutes and arrival
    // once each and honours the lock, the 3.2 s gap and SPEED_OVER.
    private fun handleTbtVoiceGuidance(
        snapshot: InstrumentSnapshot,
        now: Long,
        soundEnabled: Boolean,
        voiceOutput: VoiceSoundOutput,
        voicePrefix: String,
        personaId: String = ""
    ) {
        // When muted it returns before any tracking, so reroute sequence numbers and stages stay
        // unchanged until sound returns.
        if (!soundEnabled) return

        // 페르소나 ID가 비어 있으면 음성 접두어로 대체
        val personaKey = personaId.ifBlank { voicePrefix }.lowercase()

        // 후진(R) 시에는 음성 안내 완전 중단
        if (snapshot.gear == Gear.R) {
            // In reverse, all stage history is dropped, so guidance restarts fully when driving
            // resumes.
            announcedTbtStages.clear()
            lastTbtStepSignature = null
            return
        }

        // 주차(P) 상태에서 목적지가 없으면 안내 상태 초기화 후 중단
        if (snapshot.gear == Gear.P && snapshot.routeDestination.isNullOrBlank()) {
            announcedTbtStages.clear()
            lastTbtStepSignature = null
            return
        }

        // 경로 재탐색 감지 → 재탐색 안내 멘트 1회
        if (snapshot.tbtRerouteSeq > lastRerouteAnnouncedSeq) {
            // The sequence number is recorded even when the notice is skipped, so a skipped
            // reroute is never spoken later. A sequence that restarts lower stays silent until it
            // exceeds the stored maximum.
            val prev = lastRerouteAnnouncedSeq
            lastRerouteAnnouncedSeq = snapshot.tbtRerouteSeq
            // seq 증가 후 12초 이내 중복 방지, 과속 중엔 생략
            if (prev >= 0 && snapshot.tbtRerouteSeq > 0 &&
                now - lastRerouteAnnouncedAtMs >= 12_000L &&
                snapshot.alertState != AlertState.SPEED_OVER
            ) {
                // Stages are cleared only when the notice is spoken. A skipped reroute keeps the
                // old stage history.
                lastRerouteAnnouncedAtMs = now
                // 새 경로로 TBT 스테이지 히스토리 초기화 — 재탐색 이후 단계부터 새로 시작
                announcedTbtStages.clear()
                
                val reroutePhrase = when (personaKey) {
                    "f1_engineer", "p_f1_engineer" -> "코스 이탈 감지! 즉시 최적 경로 재계산한다!"
                    "p_friendly", "friendly" -> "길을 조금 벗어났어요. 바로 새 경로로 다시 안내해 드릴게요!"
                    "jarvis", "p_jarvis" -> "보스, 경로 이탈이 감지되어 최적 경로를 재탐색합니다."
                    "grumpy_granny", "p_grumpy_granny" -> "어허, 길을 잘못 들었구먼! 할미가 다시 길 찾아줄 테니께 정신 똑바로 차려!"
                    "p_busan", "busan" -> "행님, 길 놓쳤데이! 금방 새 길 다시 잡아줄게 쪼매만 기다리이소!"
                    else -> "경로를 재탐색합니다."
                }
                voiceOutput.speakText(
                    text = reroutePhrase,
                    fallbackClipKey = "rest_area",
                    voicePrefix = voicePrefix
                )
                voiceLockUntilMs = now + 2_400L
                // Returns so that no maneuver is spoken in the same frame as the reroute notice.
                return
            }
        }

        // Guidance waits for SPEED_OVER to end, for the lock to expire and for 3.2 s since the
        // previous TBT utterance.
        if (snapshot.alertState == AlertState.SPEED_OVER || now < voiceLockUntilMs) return
        if (now - lastTbtSpokenAtMs < 3200L) return

        // Both a maneuver code and a distance are required, otherwise the frame is silent.
        val rawType = snapshot.tbtManeuver?.trim()?.uppercase()?.takeIf { it.isNotBlank() } ?: return
        val dist = snapshot.tbtDistanceM ?: return
        
        // 직진(STRAIGHT) 구간은 음성 안내 건너뛰기
        if (rawType == "STRAIGHT") return

        val road = snapshot.tbtRoadName?.trim().orEmpty()
        // A new maneuver or road name starts a fresh step, so each step gets its own set of
        // stages.
        val sig = "$rawType|$road"
        if (sig != lastTbtStepSignature) {
            lastTbtStepSignature = sig
            announcedTbtStages.clear()
        }
        // Unknown codes are silent, but the signature above has already been updated for them.
        val action = tbtManeuverToKorean(rawType) ?: return

        // Arrival has a single stage keyed 50 and is spoken once when 15 to 80 m remain.
        if (rawType == "ARRIVE") {
            val stage = 50
            if (dist in 15..80 && stage !in announcedTbtStages) {
                announcedTbtStages.add(stage)
                lastTbtSpokenAtMs = now
                
                val destClean = snapshot.routeDestination?.trim()?.takeIf { it.isNotBlank() }
                val destinationLabel = destClean ?: "목적지"
                val arrivePhrase = when (personaKey) {
                    "f1_engineer", "p_f1_engineer" -> "체커 플래그! 잠시 후 $destinationLabel 도착이야! 굿 드라이브!"
                    "p_friendly", "friendly" -> "잠시 후 $destinationLabel 부근에 도착해요! 오늘도 안전운전 수고하셨어요!"
                    "jarvis", "p_jarvis" -> "보스, 잠시 후 $destinationLabel 부근에 도착합니다. 수고하셨습니다."
                    "grumpy_granny", "p_grumpy_granny" -> "어이구, $destinationLabel 다 왔구먼! 내 강아지 운전하느라 고생했어!"
                    "p_busan", "busan" -> "행님, $destinationLabel 다 왔다 아이가! 주차 깔끔하게 대고 쉬이소!"
                    else -> destClean?.let { "잠시 후 목적지, $it 부근에 도착합니다." } 
                           ?: "잠시 후 목적지 부근에 도착합니다."
                }
                voiceOutput.speakText(arrivePhrase, fallbackClipKey = "rest_area", voicePrefix = voicePrefix)
                voiceLockUntilMs = now + 2_800L
            }
            return
        }

        val speedKmh = snapshot.speedKmh
        // Highway mode applies at 72 km/h or more, or for highway entry and exit maneuvers, and it
        // uses longer announcement distances.
        val isHighway = speedKmh >= 72 || rawType.startsWith("EXIT_") || rawType.startsWith("HWY_IN_")
        // Distance windows are disjoint and each stage speaks once per step. Highway uses 1000
        // (900..1080), 500 (260..580) and 150 (105..220); otherwise 300 (240..360) and 80
        // (50..120). Example: city frames at 330 m and then 100 m speak stages 300 and 80. A
        // distance between windows is silent, and a step first seen inside a later window skips
        // the earlier stages.
        val stage: Int = (if (isHighway) {
            when {
                dist in 900..1080 && 1000 !in announcedTbtStages -> 1000
                dist in 260..580 && 500 !in announcedTbtStages -> 500
                dist in 105..220 && 150 !in announcedTbtStages -> 150
                else -> null
            }
        } else {
            when {
                dist in 240..360 && 300 !in announcedTbtStages -> 300
                dist in 50..120 && 80 !in announcedTbtStages -> 80
                else -> null
            }
        }) ?: return
        announcedTbtStages.add(stage)
        lastTbtSpokenAtMs = now

        // A road name that is blank, repeats the action, or contains turn or destination words
        // adds no road phrase.
        val genericRoad = road.isBlank() || road == action || road.contains("좌회전") ||
            road.contains("우회전") || road.contains("유턴") || road.contains("목적지")
        // Suffix handling examples: "X방면" is kept as "X방면, "; "X진입" and "X진출" become "X 방면, ";
        // "X출구" becomes "X 방면, " only when the action mentions an exit. Any other name gets " 방면,
        // " appended.
        val roadPart = when {
            genericRoad -> ""
            road.endsWith("방면") || road.endsWith("방향") -> "$road, "
            road.endsWith("진입") || road.endsWith("진출") ->
                road.removeSuffix("진입").removeSuffix("진출").trim().takeIf { it.isNotBlank() }?.let { "$it 방면, " } ?: ""
            road.endsWith("출구") && action.contains("출구") ->
                road.removeSuffix("출구").trim().takeIf { it.isNotBlank() }?.let { "$it 방면, " } ?: ""
            else -> "$road 방면, "
        }

        // At stage 500, distances of 300 to 420 m are floored to 50 m, for example 380 becomes
        // "350미터 앞". Stages 150 and 80 say "잠시 후".
        val distChunk = when (stage) {
            1000 -> "1킬로미터 앞, "
            500 -> {
                if (dist in 300..420) "${dist / 50 * 50}미터 앞, "
                else "500미터 앞, "
            }
            300 -> "300미터 앞, "
            else -> "잠시 후, "
        }

        val nextManeuver = snapshot.nextTbtManeuver
        val nextActionStr = nextManeuver?.let { tbtManeuverToKorean(it.trim().uppercase()) }
        val nextDist = snapshot.nextTbtDistanceM ?: 0

        // Chaining needs stage 300 or 500, a known next maneuver and a next distance of 15 to 160
        // m. A missing next distance becomes 0 and fails the range.
        val useChainedPhrase = (stage == 300 || stage == 500) &&
            nextActionStr != null &&
            nextDist in 15..160 &&
            snapshot.nextTbtManeuver != "STRAIGHT"

        // Example: next RIGHT at 120 m appends " 이어서 120미터 앞 우회전입니다.".
        val finalPhraseSuffix = if (useChainedPhrase) {
            " ${"이어서 $nextDist"}미터 앞 ${nextActionStr}입니다."
        } else {
            ""
        }

        // 페르소나 문체 반영 TBT 단계별 발화 구성
        val text = when (personaKey) {
            "f1_engineer", "p_f1_engineer" -> {
                "$distChunk$roadPart$action! 라인 미리 잡아!$finalPhraseSuffix"
            }
            "p_friendly", "friendly" -> {
                "$distChunk$roadPart${action}이에요! 여유 있게 준비해요!$finalPhraseSuffix"
            }
            "jarvis", "p_jarvis" -> {
                "보스, $distChunk$roadPart${action}입니다.$finalPhraseSuffix"
            }
            "grumpy_granny", "p_grumpy_granny" -> {
                "이놈아, $distChunk$roadPart${action}이여! 깜빡이 켜고 살살 꺾어!$finalPhraseSuffix"
            }
            "p_busan", "busan" -> {
                "행님, $distChunk$roadPart${action}이다! 미리 차선 맞추이소!$finalPhraseSuffix"
            }
            else -> {
                "$distChunk$roadPart${action}입니다.$finalPhraseSuffix"
            }
        }

        // TBT utterances lock other voices for 2.6 s.
        voiceOutput.speakText(text, fallbackClipKey = "rest_area", voicePrefix = voicePrefix)
        voiceLockUntilMs = now + 2600L
    }
    // Maps maneuver codes to Korean action phrases. Null means the maneuver is not voiced.
    private fun tbtManeuverToKorean(code: String): String? = when (code) {
        "LEFT" -> "좌회전"
        "RIGHT" -> "우회전"
        "SLIGHT_LEFT" -> "왼쪽 방향"
        "SLIGHT_RIGHT" -> "오른쪽 방향"
        "SHARP_LEFT" -> "왼쪽 급회전"
        "SHARP_RIGHT" -> "오른쪽 급회전"
        "UTURN" -> "유턴"
        "ROUNDABOUT" -> "회전교차로 진입"
        "HWY_IN_LEFT" -> "왼쪽 고속도로 진입"
        "HWY_IN_RIGHT" -> "고속도로 진입"
        "EXIT_LEFT" -> "왼쪽 출구 진출"
        "EXIT_RIGHT" -> "오른쪽 출구 진출"
        "OVERPASS" -> "고가도로 진입"
        "UNDERPASS" -> "지하차도 진입"
        "ARRIVE" -> "목적지 도착"
        else -> null
    }

    // ─── 공휴일·날씨브리핑·2시간 휴식 멘트 ──────────────────────────
    private fun handleSeasonalAndCareVoices(
        snapshot: InstrumentSnapshot,
        now: Long,
        soundEnabled: Boolean,
        voiceOutput: VoiceSoundOutput?,
        voicePrefix: String
    ) {
        // ── 2시간 운전 휴식 권고 ──────────────────────────────────────────
        val nowDriving = snapshot.gear == Gear.D || snapshot.speedKmh >= 5
        // A frame counts as driving in gear D or at 5 km/h or more. The P-to-D flag is true only
        // for one frame, because the stored gear is overwritten right after.
        val justStartedDriving = lastGearForDriveCare == Gear.P && snapshot.gear == Gear.D
        lastGearForDriveCare = snapshot.gear

        // The timer starts on the first driving frame and speaks rest_2h once after two hours,
        // returning so no greeting follows in that frame. If the lock is active it waits, and if
        // muted the flag is still set. Example: 90 min driving, 5 min parked, then 30 min more
        // gives the reminder at the two-hour mark, because parking under 10 min does not reset the
        // timer.
        if (nowDriving) {
            parkedSinceMs = 0L
            if (continuousDriveStartMs == 0L) {
                continuousDriveStartMs = now
                announcedTwoHourRest = false
            } else if (!announcedTwoHourRest && now - continuousDriveStartMs >= 2 * 60 * 60 * 1000L &&
                now >= voiceLockUntilMs
            ) {
                announcedTwoHourRest = true
                if (soundEnabled && voiceOutput != null) {
                    voiceOutput.playVoice("rest_2h", voicePrefix)
                    voiceLockUntilMs = now + 4000L
                    return
                }
            }
        } else if (snapshot.gear == Gear.P && snapshot.speedKmh == 0) {
            // Only P at 0 km/h counts as parked. After 10 minutes the drive timer resets, so the
            // next drive starts a new two-hour count.
            if (parkedSinceMs == 0L) parkedSinceMs = now
            else if (now - parkedSinceMs >= 10 * 60 * 1000L) {
                // 10분 이상 정차 → 다음 주행에서 두 번째 타이머 시작 가능
                continuousDriveStartMs = 0L
                announcedTwoHourRest = false
            }
        }

        // Greetings and briefs need voice, sound and an expired lock. A P-to-D frame lost here
        // misses that day's weather brief until the next P-to-D.
        if (!soundEnabled || voiceOutput == null || now < voiceLockUntilMs) return

        // ── 한국 공휴일 인사 멘트 ─────────────────────────────────────────
        val cal = Calendar.getInstance()
        // The date comes from the device calendar and time zone, not from clock(), so date keys
        // follow the wall clock even when clock is injected.
        val todayY = cal.get(Calendar.YEAR)
        val todayM = cal.get(Calendar.MONTH) + 1
        val todayD = cal.get(Calendar.DAY_OF_MONTH)
        // Locale.US keeps the key's digits ASCII whatever the device locale.
        val todayKey = "%04d-%02d-%02d".format(Locale.US, todayY, todayM, todayD)

        // 공휴일이면서 주행 중 — 날짜별 1회
        if ((justStartedDriving || nowDriving) && lastHolidayGreetingDateKey != todayKey) {
            // Spoken on any driving frame, not only at start. The day is recorded only when a
            // greeting exists, so non-holidays are re-checked each frame.
            val holidayKey = resolveKoreanHolidayGreetingKey(todayY, todayM, todayD)
            if (holidayKey != null) {
                lastHolidayGreetingDateKey = todayKey
                voiceOutput.playVoice(holidayKey, voicePrefix)
                voiceLockUntilMs = now + 4000L
                return
            }
        }

        // ── 날씨 가변 브리핑 ─────────────────────────────────────────────
        // 주행 시작 (P → D 전환) 시 날짜별 1회
        if (justStartedDriving && lastWeatherBriefDateKey != todayKey) {
            // The brief chooses the first match: icy risk or snow, then rain, then strong wind.
            // With no match the day is not recorded, so a later P-to-D the same day can still
            // brief.
            val wLabel = snapshot.weatherLabel.orEmpty()
            val wWarn  = snapshot.weatherWarn.orEmpty()
            val briefKey: String? = when {
                snapshot.weatherIcyRisk || wLabel.contains("눈") || wLabel.contains("진눈") ->
                    "weather_icy"
                wLabel.contains("비") || wLabel.contains("소나기") ->
                    "weather_rain"
                wWarn.contains("강풍") || wLabel.contains("바람") ->
                    "weather_wind"
                else -> null
            }
            if (briefKey != null) {
                lastWeatherBriefDateKey = todayKey
                voiceOutput.playVoice(briefKey, voicePrefix)
                voiceLockUntilMs = now + 3800L
            }
        }
    }

    // Returns a greeting key for the given date, or null. The fixed-date greetings are checked
    // first, then the per-year table of lunar holidays.
    private fun resolveKoreanHolidayGreetingKey(y: Int, m: Int, d: Int): String? {
        // 신정 (12/31, 1/1)
        if (m == 12 && d == 31 || m == 1 && d == 1) return "newyear_greeting"
        // 성탄절
        if (m == 12 && d in 23..25) return "xmas_greeting"
        // 설날 (구정) + 추석
        val md = m * 100 + d
        // Dates are encoded as month*100+day, for example month 3, day 7 becomes 307. Each year
        // concatenates two ranges into one list, and years not listed have no lunar holiday
        // greeting.
        val holidays = when (y) {
            2026 -> (215..218) + (923..926)
            2027 -> (205..208) + (913..916)
            2028 -> (125..128) + (1001..1004)
            2029 -> (211..214) + (920..923)
            2030 -> (201..204) + (910..913)
            else -> emptyList()
        }
        if (holidays.contains(md)) return "holiday_greeting"
        return null
    }

    // Counts lanes after the pipe from 1 and lists those marked H or HI. Example: "게이트|n, H, hi"
    // gives lanes 2 and 3. A message with no text before the pipe or no marked lane gets the
    // generic sentence.
    private fun buildHiPassSpeech(msg: String): String {
        // "<앞부분>|차로1,차로2,…" 형식에서 H/HI 로 표시된 차로 번호를 안내
        val pipeIdx = msg.indexOf('|')
        if (pipeIdx > 0) {
            // Empty tokens are dropped before numbering, so "a|H,,H" yields lanes 1 and 2.
            val tokens = msg.substring(pipeIdx + 1).split(",")
                .map { it.trim().uppercase() }
                .filter { it.isNotEmpty() }
            val lanes = tokens
                .mapIndexedNotNull { index, lane -> if (lane == "H" || lane == "HI") index + 1 else null }
            if (lanes.isNotEmpty()) {
                return "전방에 톨게이트입니다. 하이패스 차로는 ${lanes.joinToString(", ")}차로입니다."
            }
        }
        return "전방에 톨게이트입니다. 하이패스 차로를 이용하세요."
    }

    private fun buildTpegSpeech(distM: Int?, type: String?, msg: String?): String {
        // Distance wording: null or non-positive gives a plain "전방에", under 1000 gives metres,
        // otherwise kilometres truncated to one decimal.
        val distPart = when {
            distM == null || distM <= 0 -> "전방에 "
            distM < 1000 -> "전방 ${distM}미터 앞, "
            else -> {
                // Integer division truncates first: 1250 becomes 12 and then 1.2, and 2000 becomes
                // 2.0, which prints as "2킬로미터".
                val km = distM / 100 / 10.0
                if (km % 1.0 == 0.0) "전방 ${km.toInt()}킬로미터 앞, " else "전방 ${km}킬로미터 앞, "
            }
        }
        // Trailing periods, exclamation marks and spaces are removed before the endings are
        // examined.
        val rawMsg = msg.orEmpty().trim().trimEnd('.', '!', ' ')
        val typeHint = type.orEmpty().trim()

        // 한국어 명사형 종결 → 명령형 변환
        val msgPolite = when {
            // Already-polite endings are kept. For example, "결빙 주의" becomes "결빙 주의하세요" and "공사 서행"
            // becomes "공사 서행하세요".
            rawMsg.endsWith("주의하세요") || rawMsg.endsWith("서행하세요") ||
            rawMsg.endsWith("바랍니다") || rawMsg.endsWith("입니다") -> rawMsg
            rawMsg.endsWith("주의 요망") -> rawMsg.removeSuffix("주의 요망").trim() + " 주의하세요"
            rawMsg.endsWith("주의요망")  -> rawMsg.removeSuffix("주의요망").trim()   + " 주의하세요"
            rawMsg.endsWith("주의")      -> rawMsg.removeSuffix("주의").trim()       + " 주의하세요"
            rawMsg.endsWith("서행")      -> rawMsg.removeSuffix("서행").trim()       + " 서행하세요"
            else -> rawMsg
        }

        val msgHasCommand = msgPolite.endsWith("하세요") || msgPolite.endsWith("바랍니다") || msgPolite.endsWith("입니다")

        // Assembly order: a message with a command is used as is, a type not already in the
        // message is appended as a 구간 phrase, and a bare message or bare type becomes a 구간
        // sentence. Nothing at all gives a fixed sentence without the distance.
        return when {
            msgPolite.isNotBlank() && msgHasCommand ->
                "${distPart}${msgPolite}."
            msgPolite.isNotBlank() && typeHint.isNotBlank() && !msgPolite.contains(typeHint) ->
                "${distPart}${msgPolite}, ${typeHint} 구간입니다. 주의하세요."
            msgPolite.isNotBlank() ->
                "${distPart}${msgPolite} 구간입니다. 주의하세요."
            typeHint.isNotBlank() ->
                "${distPart}${typeHint} 구간입니다. 주의하세요."
            else -> "전방에 도로 돌발 상황이 있습니다. 주의하세요."
        }
    }

    /** advisory 발화 쿨다운 체크 — 유형별 + 시설명별 중복 방지. 시뮬레이션 때는 유형별 2초 쿨다운만 적용 */
    private fun shouldSpeakAdvisory(
        subTypeKey: String,
        facilityName: String?,
        now: Long,
        simulated: Boolean = false,
        typeCooldownMs: Long = 45_000L
    ): Boolean {
        // Returns true and records the time when an advisory may speak now. Simulated frames use a
        // 2 s type cooldown and skip the per-facility check.
        val effectiveTypeCooldownMs = if (simulated) 2_000L else typeCooldownMs
        // 유형별 쿨다운
        val lastSubType = lastAdvisoryTypeSpokenAtMs[subTypeKey] ?: 0L
        // The type cooldown is checked first. A rejection here updates neither timestamp.
        if (now - lastSubType < effectiveTypeCooldownMs) return false
        // 시설명 개별 쿨다운 (3분) — 같은 시설 반복 발화 차단 (시뮬레이션 제외)
        val fac = facilityName?.trim().orEmpty()
        if (fac.isNotBlank() && !simulated) {
            val facKey = "$subTypeKey:$fac"
            val lastFacSpoken = lastAdvisoryFacilitySpokenAtMs[facKey] ?: 0L
            // The same named facility stays silent for 3 minutes. Example with REST_AREA and 60 s:
            // "A" at 0 s speaks, and "A" at 70 s passes the type check but fails here.
            if (now - lastFacSpoken < 180_000L) return false
            lastAdvisoryFacilitySpokenAtMs[facKey] = now
        }
        // Both timestamps are written only when the advisory will speak, so rejected attempts
        // never extend a cooldown.
        lastAdvisoryTypeSpokenAtMs[subTypeKey] = now
        return true
    }

    // Voice-mode handling of the alert state. Camera and speed states use shouldSpeakCameraNow,
    // and the advisory states use the facility-change and cooldown checks.
    private fun handleWithVoice(
        snapshot: InstrumentSnapshot,
        now: Long,
        soundEnabled: Boolean,
        voiceOutput: VoiceSoundOutput,
        voicePrefix: String
    ) {
        when (snapshot.alertState) {
            // NORMAL clears all camera and facility memory, so the next camera or advisory is
            // treated as fresh.
            AlertState.NORMAL -> {
                announcedThresholds.clear()
                lastFacility = null
                lastVoiceCameraFacility = null
                lastAnnouncedCameraDistM = Int.MAX_VALUE
                lastRestFacility = null
            }
            AlertState.CAMERA_NEAR -> {
                // Clears announcedThresholds so the beep path starts clean if voice is later
                // turned off.
                if (shouldSpeakCameraNow(snapshot, now)) {
                    markCameraSpoken(snapshot, now)
                    announcedThresholds.clear()
                    if (soundEnabled) {
                        speakCameraAlert(snapshot, voiceOutput, voicePrefix)
                        voiceLockUntilMs = now + 2600L
                    }
                }
            }
            // Over-speed reuses the camera policy when a new enforcement point is due. Otherwise
            // it repeats beeps, except inside a section, which beeps from its own block above.
            AlertState.SPEED_OVER -> {
                // 속도 초과가 "단속" 형태로 들어오면 동일 음성 정책(같은 단속 반복 X)을 적용한다.
                if (shouldSpeakCameraNow(snapshot, now)) {
                    markCameraSpoken(snapshot, now)
                    if (soundEnabled) {
                        speakCameraAlert(snapshot, voiceOutput, voicePrefix)
                        voiceLockUntilMs = now + 2600L
                        lastOverBeepAt = now
                    }
                } else {
                    // 구간단속 중이 아니고 음성 잠금이 없을 때만 비프로 반복 경고한다.
                    if (
                        !snapshot.sectionSpeedActive &&
                        now >= voiceLockUntilMs &&
                        now - lastOverBeepAt >= overSpeedRepeatMs
                    ) {
                        lastOverBeepAt = now
                        if (soundEnabled) voiceOutput.play(AlertSound.SPEED_OVER)
                    }
                }
            }
            AlertState.SCHOOL_ZONE_NEAR -> {
                // Shared advisory pattern: the same state with the same facility stays silent.
                // lastFacility is updated before the cooldown check, so a facility rejected by
                // cooldown counts as seen and is not retried.
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.SCHOOL_ZONE_NEAR && !changed) return
                if (!shouldSpeakAdvisory("SCHOOL_ZONE", snapshot.facilityName, now, snapshot.simulated)) return
                if (soundEnabled) voiceOutput.playVoice("school_zone", voicePrefix)
            }
            AlertState.SPEED_BUMP_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.SPEED_BUMP_NEAR && !changed) return
                if (!shouldSpeakAdvisory("SPEED_BUMP", snapshot.facilityName, now, snapshot.simulated, typeCooldownMs = 35_000L)) return
                if (soundEnabled) voiceOutput.playVoice("speed_bump", voicePrefix)
            }
            AlertState.FREEZING_ZONE_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.FREEZING_ZONE_NEAR && !changed) return
                if (!shouldSpeakAdvisory("FREEZING_ZONE", snapshot.facilityName, now, snapshot.simulated)) return
                if (soundEnabled) voiceOutput.playVoice("freezing_zone", voicePrefix)
            }
            AlertState.ACCIDENT_ZONE_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.ACCIDENT_ZONE_NEAR && !changed) return
                if (!shouldSpeakAdvisory("ACCIDENT_ZONE", snapshot.facilityName, now, snapshot.simulated)) return
                if (soundEnabled) voiceOutput.playVoice("accident_zone", voicePrefix)
            }
            AlertState.REST_AREA_NEAR -> {
                // Unlike the other advisories, lastRestFacility is updated only after the cooldown
                // passes. A rejected rest area therefore keeps counting as changed and speaks once
                // its cooldown expires.
                val changed = snapshot.facilityName != lastRestFacility
                // A drowsiness shelter is detected by "졸음" in the name or message, and it has its
                // own cooldown key separate from rest areas.
                val isShelter = snapshot.facilityName?.contains("졸음") == true ||
                    snapshot.message.contains("졸음")
                val subTypeKey = if (isShelter) "DROWSY_SHELTER" else "REST_AREA"
                if (lastState == AlertState.REST_AREA_NEAR && !changed) return
                if (!shouldSpeakAdvisory(subTypeKey, snapshot.facilityName, now, snapshot.simulated, typeCooldownMs = 60_000L)) return
                lastRestFacility = snapshot.facilityName
                if (soundEnabled) {
                    val voiceKey = if (isShelter) "drowsy_shelter" else "rest_area"
                    voiceOutput.playVoice(voiceKey, voicePrefix)
                }
            }
            AlertState.EV_CHARGER_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.EV_CHARGER_NEAR && !changed) return
                if (!shouldSpeakAdvisory("EV_CHARGER", snapshot.facilityName, now, snapshot.simulated, typeCooldownMs = 60_000L)) return
                if (soundEnabled) voiceOutput.playVoice("ev_charger", voicePrefix)
            }
            AlertState.ROAD_HAZARD_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                // The first matching keyword in name plus message picks the hazard voice. Each
                // hazard voice has its own cooldown key.
                val msgLower = ((snapshot.facilityName ?: "") + " " + snapshot.message)
                val voiceKey = when {
                    msgLower.contains("급회전") || msgLower.contains("커브") -> "sharp_turn"
                    msgLower.contains("급경사") || msgLower.contains("오르막") || msgLower.contains("내리막") -> "steep_slope"
                    msgLower.contains("안개") -> "fog_zone"
                    msgLower.contains("침수") -> "flood_zone"
                    else -> "accident_zone"
                }
                if (lastState == AlertState.ROAD_HAZARD_NEAR && !changed) return
                if (!shouldSpeakAdvisory("HAZARD_$voiceKey", snapshot.facilityName, now, snapshot.simulated)) return
                if (soundEnabled) voiceOutput.playVoice(voiceKey, voicePrefix)
            }
            AlertState.CONGESTION_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.CONGESTION_NEAR && !changed) return
                if (!shouldSpeakAdvisory("CONGESTION", snapshot.facilityName, now, snapshot.simulated, typeCooldownMs = 60_000L)) return
                if (soundEnabled) voiceOutput.playVoice("congestion_near", voicePrefix)
            }
        }
    }

    // Decides whether a camera voice is due. It is due on state entry, on a new facility, on a
    // distance jump or when no camera is remembered, but never within 3.5 s of the last one.
    private fun shouldSpeakCameraNow(snapshot: InstrumentSnapshot, now: Long): Boolean {
        val dist = snapshot.remainingDistanceM ?: 500
        // Tracks the closest distance reached since the last voice. This runs even on frames that
        // end up returning false.
        if (lastVoiceCameraFacility != null && dist < lastAnnouncedCameraDistM) {
            lastAnnouncedCameraDistM = dist
        }
        val stateEntered = lastState != AlertState.CAMERA_NEAR && lastState != AlertState.SPEED_OVER
        val facilityChanged = !snapshot.facilityName.isNullOrBlank() && snapshot.facilityName != lastVoiceCameraFacility
        // A jump of more than 90 m above the tracked minimum signals a farther, new camera.
        // Example: announced at 120 m and tracked down to 60 m, a frame at 400 m gives 400 > 150,
        // which is true.
        val approachingFromFar = dist > (lastAnnouncedCameraDistM + 90)
        val elapsed = now - lastCameraVoiceAtMs
        if (elapsed < 3_500L) return false
        return stateEntered || facilityChanged || approachingFromFar || lastVoiceCameraFacility == null
    }

    private fun markCameraSpoken(snapshot: InstrumentSnapshot, now: Long) {
        // Must run before the voice so that the next frame sees this camera as already spoken.
        val facility = snapshot.facilityName?.takeIf { it.isNotBlank() } ?: "CAMERA"
        lastVoiceCameraFacility = facility
        lastFacility = snapshot.facilityName
        lastCameraVoiceAtMs = now
        lastAnnouncedCameraDistM = snapshot.remainingDistanceM ?: 500
        recentCameraVoiceHistory.addLast(facility)
        // Keeps the history at six entries by dropping the oldest ones.
        while (recentCameraVoiceHistory.size > 6) recentCameraVoiceHistory.removeFirst()
    }

    // Chooses camera wording. Section cameras are spoken as TTS with the limit, then the first
    // keyword match in the facility name picks a voice file, and the limit-based key is the last
    // resort.
    private fun speakCameraAlert(snapshot: InstrumentSnapshot, voiceOutput: VoiceSoundOutput, voicePrefix: String) {
        val fallbackKey = resolveCameraVoiceKey(snapshot)
        val facLabel = snapshot.facilityName.orEmpty()
        val rawFacLabel = facLabel + " " + snapshot.message
        val limit = snapshot.speedLimitKmh?.takeIf { it > 0 }
        val limitPrefix = if (limit != null) "시속 ${limit}킬로미터 " else ""

        // 구간단속 카메라는 제한속도를 포함한 TTS 멘트로 안내
        if (rawFacLabel.contains("구간단속 카메라")) {
            voiceOutput.speakText("전방에 ${limitPrefix}구간단속 카메라입니다.", fallbackKey, voicePrefix)
            return
        }

        // 구간 시작
        val isSection = rawFacLabel.contains("구간단속 시작")
        val isSectionRear = facLabel.contains("후면") || facLabel.contains("후방")

        // 개별 단속 (이동식, 박스형, 버스전용, 갓길, 주정차, 신호 등)
        val isRearOther = facLabel.contains("후면") || facLabel.contains("후방")

        val isMobile = facLabel.contains("이동식") || facLabel.contains("이동")
        val isBox = facLabel.contains("박스형")
        val isBus = facLabel.contains("버스전용")
        val isBusSpeed = isBus && facLabel.contains("과속")
        val isShoulder = facLabel.contains("갓길")
        val isCutIn = facLabel.contains("끼어들기")
        val isLaneMark = facLabel.contains("지정차로") || facLabel.contains("차로·과속") || facLabel.contains("진로변경")
        val isParking = facLabel.contains("주정차")
        val isSeatBelt = facLabel.contains("안전띠")
        val isTrafficInfo = facLabel.contains("교통정보") || facLabel.contains("정보 수집")
        val isSignal = facLabel.contains("신호")
        // Order decides ties. For example, a name containing both "이동식" and "신호" plays cam_mobile,
        // and any name containing "이동" counts as mobile.
        val voiceKey = when {
            isSection && isSectionRear -> "section_rear_start"
            isSection -> "section_start"
            isRearOther && isSignal -> "cam_rear_signal"
            isRearOther -> "cam_rear"
            isMobile -> "cam_mobile"
            isBox -> "cam_boxed"
            isBusSpeed -> "cam_bus_speed"
            isBus -> "bus_lane"
            isParking -> "parking_violation"
            isShoulder -> "shoulder_lane"
            isCutIn -> "cut_in"
            isLaneMark -> "lane_violation"
            isSeatBelt -> "seat_belt"
            isTrafficInfo -> "traffic_collection"
            isSignal -> "cam_signal"
            else -> fallbackKey
        }
        voiceOutput.playVoice(voiceKey, voicePrefix)
    }

    // Returns section_start when either text says so. Otherwise it returns a limit-specific key
    // such as "cam_60" for a supported limit, and cam_generic for values like 65 or null.
    private fun resolveCameraVoiceKey(snapshot: InstrumentSnapshot): String {
        return when {
            snapshot.message.contains("구간단속 시작") || (snapshot.facilityName?.contains("구간단속 시작") == true) ->
                "section_start"
            else -> {
                val limit = snapshot.speedLimitKmh
                if (limit != null && limit in SUPPORTED_SPEED_LIMITS) "cam_$limit" else "cam_generic"
            }
        }
    }

    // Beep-only decision for the current state. It returns the sound to play or null, and updates
    // facility and threshold memory even when muted.
    private fun decideBeepOnly(snapshot: InstrumentSnapshot, now: Long): AlertSound? {
        return when (snapshot.alertState) {
            AlertState.NORMAL -> {
                announcedThresholds.clear()
                lastFacility = null
                null
            }
            AlertState.CAMERA_NEAR -> {
                val facilityChanged = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                val enteredFromNonSpeed = lastState != AlertState.CAMERA_NEAR && lastState != AlertState.SPEED_OVER
                // On entry or facility change it plays CAMERA_NEAR and pre-marks thresholds
                // already passed. Example with 500/300/100: entering at 420 m marks 500, then 280
                // m plays CAMERA_CLOSE for 300, and 90 m plays it for 100.
                if (enteredFromNonSpeed || facilityChanged) {
                    announcedThresholds.clear()
                    snapshot.remainingDistanceM?.let { dist ->
                        cameraThresholdsM.forEach { t -> if (dist <= t) announcedThresholds.add(t) }
                    }
                    AlertSound.CAMERA_NEAR
                } else {
                    val dist = snapshot.remainingDistanceM ?: return null
                    // Several thresholds crossed in one frame give a single beep, for example
                    // jumping from 320 m to 80 m. A missing distance after entry gives silence.
                    val crossed = cameraThresholdsM.filter { t -> dist <= t && t !in announcedThresholds }
                    if (crossed.isNotEmpty()) {
                        announcedThresholds.addAll(crossed)
                        AlertSound.CAMERA_CLOSE
                    } else null
                }
            }
            AlertState.SPEED_OVER -> {
                val cooldownOk = now - lastOverBeepAt >= overSpeedRepeatMs
                // The first over-speed frame always beeps, and later frames beep every
                // overSpeedRepeatMs.
                if (lastState != AlertState.SPEED_OVER || cooldownOk) {
                    lastOverBeepAt = now
                    AlertSound.SPEED_OVER
                } else null
            }
            AlertState.SCHOOL_ZONE_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.SCHOOL_ZONE_NEAR && !changed) null else AlertSound.SCHOOL_ZONE
            }
            AlertState.SPEED_BUMP_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.SPEED_BUMP_NEAR && !changed) null else AlertSound.SPEED_BUMP
            }
            // Beep mode reuses existing sounds: freezing uses SCHOOL_ZONE, accident and hazard use
            // SPEED_BUMP, and EV charger and congestion use REST_AREA.
            AlertState.FREEZING_ZONE_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.FREEZING_ZONE_NEAR && !changed) null else AlertSound.SCHOOL_ZONE
            }
            AlertState.ACCIDENT_ZONE_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.ACCIDENT_ZONE_NEAR && !changed) null else AlertSound.SPEED_BUMP
            }
            AlertState.REST_AREA_NEAR -> {
                // Beeps only on entering the state with a name different from the last announced
                // one. NORMAL here leaves lastRestFacility unchanged, so a return to the same rest
                // area name stays silent.
                val changed = snapshot.facilityName != lastRestFacility
                if (lastState != AlertState.REST_AREA_NEAR && changed) {
                    lastRestFacility = snapshot.facilityName
                    AlertSound.REST_AREA
                } else null
            }
            AlertState.EV_CHARGER_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.EV_CHARGER_NEAR && !changed) null else AlertSound.REST_AREA
            }
            AlertState.ROAD_HAZARD_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.ROAD_HAZARD_NEAR && !changed) null else AlertSound.SPEED_BUMP
            }
            AlertState.CONGESTION_NEAR -> {
                val changed = snapshot.facilityName != lastFacility
                lastFacility = snapshot.facilityName
                if (lastState == AlertState.CONGESTION_NEAR && !changed) null else AlertSound.REST_AREA
            }
        }
    }

    // The keys cam_30 to cam_110 in steps of 10 are the only limit-specific camera voices.
    companion object {
        /** 전용 음성 파일이 있는 제한속도. 이외 값은 [cam_generic] */
        private val SUPPORTED_SPEED_LIMITS = setOf(30, 40, 50, 60, 70, 80, 90, 100, 110)
    }

    /**
     * 주행 종료 시 주행 요약을 음성으로 안내한다.
     * @param distanceKm 주행 거리 (km). 0.1 미만이면 생략.
     * @param durationMin 주행 시간 (분). 1 미만이면 생략.
     * @param batteryUsedPct 배터리 소모율 (%). null 또는 0 이면 생략.
     * @param hasParkingCoords 주차 좌표 기록 여부.
     */
    fun speakTripSummary(
        distanceKm: Double,
        durationMin: Int,
        batteryUsedPct: Int?,
        hasParkingCoords: Boolean,
        soundEnabled: Boolean,
        useVoice: Boolean,
        voicePrefix: String
    ) {
        // Needs both the sound and voice flags and voice support. It ignores and does not set
        // voiceLockUntilMs.
        if (!soundEnabled || !useVoice) return
        val voiceOut = output as? VoiceSoundOutput ?: return

        // Example: 12.34 km and 25 min give "이번 주행은 12.3킬로미터, 25분 걸렸습니다.".
        val distPart = if (distanceKm >= 0.1)
            "${"%.1f".format(Locale.US, distanceKm)}킬로미터"
        else ""
        val durPart = if (durationMin >= 1)
            "${durationMin}분"
        else ""
        val bodyPart = buildString {
            if (distPart.isNotEmpty() && durPart.isNotEmpty()) append("이번 주행은 $distPart, $durPart 걸렸습니다.")
            else if (distPart.isNotEmpty()) append("이번 주행 거리는 $distPart 입니다.")
            else if (durPart.isNotEmpty()) append("이번 주행 시간은 $durPart 입니다.")
        }
        // Null, zero or negative battery use is left out.
        val batteryPart = if (batteryUsedPct != null && batteryUsedPct > 0)
            " 배터리는 ${batteryUsedPct}퍼센트 사용했습니다."
        else ""
        val parkingPart = if (hasParkingCoords)
            " 주차 위치가 자동으로 기록되었습니다."
        else ""
        // With every part empty, the double space left between the opening and closing sentences
        // collapses to one.
        val text = "운행을 마칩니다. $bodyPart$batteryPart$parkingPart 내리실 때 소지품을 확인해 주세요."
            .replace("  ", " ").trim()
        voiceOut.speakText(text, fallbackClipKey = "rest_area", voicePrefix)
    }

    /**
     * 브리핑 텍스트를 TTS로 음성 안내한다.
     * - bypassPersona: speakText 에 그대로 전달
     */
    fun speakAutomationBriefing(
        text: String,
        soundEnabled: Boolean,
        voicePrefix: String,
        bypassPersona: Boolean = false
    ) {
        // Requires only enabled sound, non-blank text and voice support. It does not check
        // useVoice or the lock, and it does not set the lock.
        if (!soundEnabled || text.isBlank()) return
        val voiceOut = output as? VoiceSoundOutput ?: return
        voiceOut.speakText(text.trim(), fallbackClipKey = "rest_area", voicePrefix = voicePrefix, bypassPersona = bypassPersona)
    }
}
