/*
 * Derives persona decisions from AppSettings: whether persona voices are allowed, whether the
 * current persona has to be reset, and which id and label to show.
 */
package kr.velvabex.cluster.core.settings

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
