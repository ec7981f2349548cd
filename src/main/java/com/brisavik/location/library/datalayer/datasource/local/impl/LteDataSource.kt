/*
 * Polls the device's cell information once a second and turns its LTE entries into an LteInfo
 * snapshot, which is pushed to dataSourcePublisher. The snapshot holds a timestamp, an operator
 * code and one Lte per cell with ci, rsrp, earfcn and pci. start requires fine location
 * permission, then runs an interval whose tick requests an asynchronous update on Android 10 and
 * later or reads allCellInfo directly on older releases. Both paths go through createLteInfo. stop
 * disposes the poll and clears the error flag, and in sandbox and alpha phases each emitted
 * snapshot is also logged.
 */
package com.brisavik.location.library.datalayer.datasource.local.impl

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMPhase
import com.brisavik.location.library.api.impl.KMLocationManager
import com.brisavik.location.library.datalayer.datasource.DataSource
import com.brisavik.location.library.datalayer.datasource.local.model.Lte
import com.brisavik.location.library.datalayer.datasource.local.model.LteInfo
import com.brisavik.location.sdk.simulation.ErrorLogger

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class LteDataSource : DataSource<List<CellInfo>, LteInfo>() {
    private val logTag = "LteDataSource"

    /**
     * Resolved on first use, so LocationSDK.context is read only once start or a tick needs it.
     */
    private val contextLazy: Lazy<Context> = lazy { LocationSDK.context }
    private val pollIntervalMillis = 1000L
    private val running = AtomicBoolean(false)
    /**
     * Limits per-tick failure logging to a single message between a start and the following stop.
     */
    private val errorLogged = AtomicBoolean(false)

    /**
     * Non-LTE entries are dropped; a null or empty list still yields a snapshot with an empty ltes
     * list and networkOperator 0.
     */
    private fun createLteInfo(cellInfos: List<CellInfo>?): LteInfo {
        val lteInfo = LteInfo()
        lteInfo.timestamp = System.currentTimeMillis()
        lteInfo.ltes = ArrayList()
        lteInfo.networkOperator = 0

        cellInfos
            ?.filter { it is CellInfoLte }
            ?.forEach { cellInfo ->
                val lteCellInfo = cellInfo as CellInfoLte
                // From Android 9 the identity's combined operator string is used, falling back to
                // the MNC alone when it is null; older releases offer only the MNC.
                val mobileNetworkOperator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    lteCellInfo.cellIdentity.mobileNetworkOperator ?: lteCellInfo.cellIdentity.mnc.toString()
                } else {
                    lteCellInfo.cellIdentity.mnc.toString()
                }

                // Non-numeric strings are skipped and values of 100000 or more are ignored, so an
                // unavailable MNC reported as Integer.MAX_VALUE leaves the field alone; each LTE
                // cell overwrites it, so the last qualifying cell wins.
                mobileNetworkOperator.toIntOrNull()?.let {
                    if (it < 100000) lteInfo.networkOperator = it
                }

                val lte = Lte(
                    ci = lteCellInfo.cellIdentity.ci,
                    rsrp = lteCellInfo.cellSignalStrength.rsrp,
                    earfcn = lteCellInfo.cellIdentity.earfcn,
                    pci = lteCellInfo.cellIdentity.pci
                )

                lteInfo.ltes?.add(lte)
            }

        return lteInfo
    }

    override fun getDataFlowable(): Flowable<LteInfo> {
        return dataSourcePublisher.toFlowable(BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.from(LocationSDK.kmLocMainExecutor))
            .doOnNext {
                // Logging happens per item as it passes to subscribers, and only in the sandbox
                // and alpha phases.
                if (KMLocationManager.phase == KMPhase.SANDBOX || KMLocationManager.phase == KMPhase.ALPHA) LocationSDK.sendLog(it)
            }
    }

    override fun getRawDataFlowable(): Flowable<List<CellInfo>> {
        return rawDataSourcePublisher.toFlowable(BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.from(LocationSDK.kmLocMainExecutor))
    }

    override fun start(): Boolean {
        // Without fine location permission start returns false and nothing polls; the check runs
        // only here, not on every tick.
        if (ActivityCompat.checkSelfPermission(
                contextLazy.value,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        // A second start while already running skips setup but still reports true.
        if (!running.get()) {
            // Polls the cell info once per polling interval
            disposable = Flowable.interval(0, pollIntervalMillis, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .subscribe({
                    // Looked up on every tick; if the lookup yields null, the older path emits an
                    // empty snapshot and the newer path emits nothing.
                    val telephonyManager = contextLazy.value.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The result arrives later on the SDK main executor, so the snapshot
                            // is emitted from there rather than from the interval thread.
                            telephonyManager?.requestCellInfoUpdate(LocationSDK.kmLocMainExecutor, object : TelephonyManager.CellInfoCallback() {
                                override fun onCellInfo(cellInfoList: List<CellInfo>) {
                                    dataSourcePublisher.onNext(createLteInfo(cellInfoList))
                                }
                            })
                        } else {
                            @Suppress("DEPRECATION")
                            dataSourcePublisher.onNext(createLteInfo(telephonyManager?.allCellInfo))
                        }
                    } catch (e: Exception) {
                        // Failures are caught per tick so polling continues; only the first one
                        // since start is logged.
                        if (errorLogged.compareAndSet(false, true)) {
                            LocationSDK.sendLog("E03, $logTag ${e.javaClass.simpleName}: ${e.message}")
                        }
                    }
                }, {
                    // Reached only for errors outside the try block, and such an error ends the
                    // polling subscription.
                    ErrorLogger.log(it, StringBuilder("E03, ").append(logTag).append(" error "), LocationSDK)
                })

            LocationSDK.sendLog("A12, $logTag Start!")
            running.set(true)
        }
        return true
    }

    override fun stop(): Boolean {
        if (running.get()) {
            disposable?.dispose()
            disposable = null
            LocationSDK.sendLog("A13, $logTag Stop!")
            running.set(false)
            errorLogged.set(false)
        }
        // Returns true whether or not a poll was running.
        return true
    }
}
