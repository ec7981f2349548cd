package kr.velvabex.cluster.alert

import kotlinx.coroutines.Deferred

// Awaits the job and wraps its result in Budgeted.
internal suspend fun awaitBudgeted(job: Deferred<Any?>) = AlertSoundPlayer.Budgeted(job.await())
