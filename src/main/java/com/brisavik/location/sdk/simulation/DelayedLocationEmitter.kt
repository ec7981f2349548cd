/*
 * Turns each simulated location into a one-item Flowable delivered on the SDK main executor, timed
 * against a reference time that the caller keeps in a shared LongRef; this function only reads
 * that reference.
 */
package com.brisavik.location.sdk.simulation

import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.impl.KMLocationSimManager
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Re-emits a simulated location on the SDK main executor. Once a reference time is set, the emission
 * is delayed by the elapsed measurement time divided by the play speed.
 */
class DelayedLocationEmitter(private val lastTime: Ref.LongRef, private val manager: KMLocationSimManager) : Function1<KMLocation, Flowable<KMLocation>> {
    override fun invoke(location: KMLocation): Flowable<KMLocation> {
        val currentTime = location.measurementUpdateSystemTime
        // Zero means there is no reference time yet, so the first location passes through without
        // delay.
        return if (lastTime.element == 0L)
            Flowable.just(location).observeOn(Schedulers.from(LocationSDK.kmLocMainExecutor)) else {
            // The time since the reference is divided by play speed: for example, 2000 ms elapsed
            // at speed 2 gives a 1000 ms delay.
            val delay = ((currentTime - lastTime.element) / manager.playSpeed).toDouble()
            Flowable.just(location).observeOn(Schedulers.from(LocationSDK.kmLocMainExecutor)).delay(delay.toLong(),
                    TimeUnit.MILLISECONDS)
        }
    }
}
