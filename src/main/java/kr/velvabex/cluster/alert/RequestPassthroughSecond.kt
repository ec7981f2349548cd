package kr.velvabex.cluster.alert

// Returns the request unchanged.
internal suspend fun requestPassthroughSecond(request: PlaybackRequest): PlaybackRequest = request
