/*
 * Emits a timer-driven KMLocation tagged "interval" on a fixed period and pushes the send time
 * onto the raw stream, with both streams delivered to subscribers on the SDK main executor. start
 * builds an RxJava interval on the io scheduler, stop disposes it, and restart chains the two,
 * while running keeps each from acting twice. The tick handler and the next start share
 * keepEmitting and nextDelayMillis. A tick under 300 ms after the previous send sets these so that
 * the stream completes and restarts with the leftover delay.
 */
package com.brisavik.location.library.datalayer.datasource.local.impl

import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.KMPhase
import com.brisavik.location.library.api.KMStatus
import com.brisavik.location.library.api.impl.KMLocationManager
import com.brisavik.location.library.datalayer.datasource.DataSource
import com.brisavik.location.library.datalayer.repository.remote.model.AbnormalCode
import com.brisavik.location.sdk.simulation.ErrorLogger

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/*
IntervalDataSource manages the time-based automatic sending of location messages.
 */
class IntervalDataSource(private val intervalMillis: Long) : DataSource<Long, KMLocation>() {
    private val logTag = "IntervalDataSource"
    private val running = AtomicBoolean(false)
    /**
     * takeUntil reads this after every tick is handled; once the handler sets it false, the
     * stream completes at once and triggers restart.
     */
    private var keepEmitting = true

    /**
     * Initial delay of the next interval stream; zero on the first start, later set to what
     * remained of the interval after a too-early tick.
     */
    private var nextDelayMillis: Long = 0L

    /**
     * Time of the last send; kept across restarts so the 300 ms spacing also holds over them.
     */
    private var lastSentTime = 0L

    override fun getDataFlowable(): Flowable<KMLocation> {
        return dataSourcePublisher.toFlowable(BackpressureStrategy.BUFFER).subscribeOn(
            Schedulers.from(
                LocationSDK.kmLocMainExecutor
            )
        )
    }

    override fun getRawDataFlowable(): Flowable<Long> {
        return rawDataSourcePublisher.toFlowable(BackpressureStrategy.BUFFER).subscribeOn(
            Schedulers.from(
                LocationSDK.kmLocMainExecutor
            )
        )
    }

    override fun start(): Boolean {
        if (!running.get()) {
            // A tick arriving too soon after the last one ends the stream, which is then
            // restarted with the remaining delay so emissions stay spaced by the interval.
            disposable = Flowable.interval(nextDelayMillis, intervalMillis, TimeUnit.MILLISECONDS)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .takeUntil { !keepEmitting }
                .doOnComplete {
                    // Runs only when takeUntil ends the stream; disposing in stop does not
                    // complete it, so stop never loops back here.
                    restart()
                }
                .subscribe({
                    val currentTime = System.currentTimeMillis()
                    val timeDiff = currentTime - lastSentTime

                    // Ticks closer than 300 ms to the last send are not emitted and instead end
                    // the current stream.
                    if (timeDiff >= 300) {
                        rawDataSourcePublisher.onNext(System.currentTimeMillis())
                        val newMsg = KMLocation("interval")
                        dataSourcePublisher.onNext(newMsg)

                        if (KMLocationManager.phase == KMPhase.SANDBOX || KMLocationManager.phase == KMPhase.ALPHA) {
                            LocationSDK.sendLog(newMsg)
                        }

                        lastSentTime = currentTime
                    } else {
                        keepEmitting = false
                        // Example: with a 1000 ms interval, a tick 200 ms after the last send sets
                        // the next delay to 800 ms.
                        nextDelayMillis = maxOf(intervalMillis, 300L) - timeDiff
                    }
                }, { throwable ->
                    ErrorLogger.log(throwable, StringBuilder("E01,IntervalDataSource error "), LocationSDK)
                    // The subscription has ended at this point, so status and abnormal subscribers
                    // learn that interval output stopped.
                    kmStatusPublisher.onNext(KMStatus.INTERVAL_ERROR)
                    abnormalPublisher.onNext(AbnormalCode.FLOWABLE_INTERVAL_ERROR)
                })

            LocationSDK.sendLog("A12, $logTag Start!")
            running.set(true)
            return true
        }
        return false
    }

    override fun stop(): Boolean {
        if (running.get()) {
            disposable?.dispose()
            disposable = null
            LocationSDK.sendLog("A13, $logTag Stop!")
            running.set(false)
            // Cleared here so the fresh stream built by the next start is not cut off by takeUntil
            // after its first tick.
            keepEmitting = true
            return true
        }
        return false
    }

    /**
     * stop must come first, because start does nothing while running is true; stop also disposes
     * the finished stream and resets keepEmitting.
     */
    private fun restart() {
        stop()
        start()
    }

}
