package kr.velvabex.cluster.alert

// Returns the request unchanged.
internal suspend fun requestPassthroughFirst(request: PlaybackRequest): PlaybackRequest = request
