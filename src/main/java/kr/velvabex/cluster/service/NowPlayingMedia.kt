package kr.velvabex.cluster.service

/** 현재 재생 중인 미디어 (제목/아티스트는 없을 수 있음). */
data class NowPlayingMedia(
    val title: String?,
    val artist: String?,
    val isPlaying: Boolean,
    val packageName: String,
)
