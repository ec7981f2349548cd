/*
 * Collects rendering and device measurements and turns them into analytix log entries on one
 * background looper thread. Callers post messages to handler. Buffering messages store samples
 * under a Long key taken from msg.obj, and each one arms a single delayed flush, checked with
 * hasMessages, that averages or forwards the batch to the log manager and then clears it. The
 * battery path runs as a loop: sampleBattery reads the sticky battery broadcast and either posts
 * LOG_THERMAL_TRANSITION or reschedules itself, and the transition branch schedules sampleBattery
 * again. Per-key buffers live inside MonitorHandler, while the thermal timing fields live on the
 * object.
 */
package com.brisavik.knsdk.monitor

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.analytix.AvgFrameTimeLog
import com.brisavik.knsdk.analytix.FrameTimeSample
import com.brisavik.knsdk.analytix.GpuErrorInfo
import com.brisavik.knsdk.analytix.MeshLoadLog
import com.brisavik.knsdk.analytix.RequestInfoLog
import com.brisavik.knsdk.analytix.ThermalSnapshot
import com.brisavik.knsdk.analytix.ThermalTransitionLog
import com.brisavik.knsdk.common.category.toByte
import com.brisavik.knsdk.common.network.analytixlog.KNThermalState
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.render.ActiveRenderCounter
import java.util.concurrent.ConcurrentHashMap

object ThermalMonitor {
    /**
     * Base period for every timer here: 10 s for frame and mesh polling, times 6 (60 s) for the
     * battery re-check, times 10 (100 s) for the GPU flush, and 600,000 ms (10 min) as the gap
     * that forces a thermal log.
     */
    private const val sampleIntervalMs = 10_000L // 10초

    /**
     * Codes work in buffer-then-flush chains: ADD_FRAME_TIME to FRAME_SAMPLING to
     * FRAME_SAMPLING_TIME, ADD_GPU_ERROR to REPORT_GPU_ERROR, MESH_LOAD to CHECK_POLL_COUNT to
     * START_MESH_LOAD, and REQUEST_TIME to REQUEST. Any unlisted what value reaches the else
     * branch.
     */
    private const val FRAME_SAMPLING_TIME_MESSAGE_ID = 1
    private const val LOG_THERMAL_TRANSITION = 2
    private const val START_MESH_LOAD = 3
    private const val REQUEST_MESSAGE_ID = 4
    private const val REPORT_GPU_ERROR_MESSAGE_ID = 5
    private const val ADD_FRAME_TIME_MESSAGE_ID = 7
    private const val MESH_LOAD_MESSAGE_ID = 9
    private const val REQUEST_TIME_MESSAGE_ID = 10
    private const val ADD_GPU_ERROR_MESSAGE_ID = 11
    private const val FRAME_SAMPLING_MESSAGE_ID = 17
    private const val LOG_MAX_INTERVAL_MESSAGE_ID = 18
    private const val CHECK_POLL_COUNT = 19
    private const val RESET_MESSAGE_ID = 6

    /**
     * Senders and handleMessage must use the same key and the same put/get type, because a missing
     * key reads back as 0 or null.
     */
    private const val knBundleKeyAnimation = "animation"
    private const val knBundleKeyGpuError = "gpuError"
    private const val knBundleKeyActivationTime = "activationTime"
    private const val knBundleKeyDurationTime = "durationTime"
    private const val knBundleKeyActiveRenderCount = "activeRenderCount"
    private const val knBundleKeyTemp = "temp"
    private const val knBundleKeyChargeType = "chargeType"
    private const val knBundleKeyCarConnected = "carConnected"
    private const val knBundleKeyLoadTime = "loadTime"
    private const val knBundleKeyReceiveInfoTime = "receiveInfoTime"
    private const val knBundleKeyDownloadBinaryTime = "downloadBinaryTime"

    /**
     * Sum of interval / 1000 over every logged sampleBattery call; nothing in this object resets it.
     */
    private var accumulatedSeconds = 0L
    /**
     * Time in ms and state of the last recorded sample. Because classifyTemperature never returns
     * the initial state, the first sampleBattery call always counts as a change with a zero
     * interval.
     */
    private var lastThermalSample = Pair(System.currentTimeMillis(), KNThermalState.initial)

    /**
     * Never written in this object; getSharedTransIds hands out this same instance.
     */
    private val sharedTransIds = ConcurrentHashMap<Int, String>()

    /**
     * Started during initialization so its looper exists when handler is built below; object
     * properties initialize in declaration order, so handler must stay after this.
     */
    private val handlerThread = HandlerThread("analyzer_handler_$this").apply{
        start()
    }

    /**
     * Its buffers are read and written only inside handleMessage, so every map below is used on
     * this single looper thread.
     */
    val handler = MonitorHandler(handlerThread.looper)
    class MonitorHandler(looper: Looper) : Handler(looper) {

        // Raw samples per key, averaged and cleared on each FRAME_SAMPLING pass; avgFrameTimes
        // holds the results until FRAME_SAMPLING_TIME logs them.
        private val frameTimeSamples = mutableMapOf<Long, MutableList<FrameTimeSample>>()
        private val avgFrameTimes = mutableMapOf<Long, FrameTimeSample>()
        private val frameTransIds = mutableMapOf<Long, String>()

        // Errors per key until the 100 s report. The matching transId is recaptured whenever a key
        // starts a new batch after a clear.
        private val gpuErrors = mutableMapOf<Long, MutableList<GpuErrorInfo>>()
        private val gpuTransIds = mutableMapOf<Long, String>()

        // Describes the period that just ended and is logged at the next transition. It starts
        // zeroed, so the first transition logs these zero values.
        private var lastSnapshot = ThermalSnapshot(
            0L,
            0L,
            0,
            KNThermalState.initial,
            0,
            0
        )

        private var currentTransId: String = ""

        // At most one entry per key; a second REQUEST_TIME for the same key before the flush
        // replaces the first.
        private val requestInfos = mutableMapOf<Long, RequestInfoLog>()

        // Every load-time map received per key since the last 60-pass reset. Each poll re-averages
        // the whole list, so the averages are cumulative.
        private val meshLoadInfos = mutableMapOf<Long, MutableList<HashMap<Int, Float>>>()
        // Indexed by mesh index. A slot left at 0 is skipped when logged.
        private val meshLoadAvgs = mutableMapOf<Long, FloatArray>()
        private val meshLoadTransIds = mutableMapOf<Long, String>()

        // Counts CHECK_POLL_COUNT passes that finish without an exception.
        private var pollCount: Int = 0

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                FRAME_SAMPLING_TIME_MESSAGE_ID -> {
                    sharedTransIds
                    avgFrameTimes.keys.forEach { renderCount ->
                        avgFrameTimes[renderCount]?.let { avgFrameTime ->
                            KNSDK.sharedAnalytixLogManager()?.log(AvgFrameTimeLog(avgFrameTime, renderCount, frameTransIds[renderCount].orEmpty()))
                        }
                    }
                    avgFrameTimes.clear()
                }
                FRAME_SAMPLING_MESSAGE_ID -> {
                    // Averages each key's positive frame times. For example, samples 16, 0 and 18
                    // give a sum of 34 over validCount 2, so avg is 17.
                    frameTimeSamples.keys.forEach { renderCount ->
                        var sum = 0f
                        var validCount = 0
                        frameTimeSamples[renderCount]?.forEach {
                            // 0초, 음수는 집계에서 제외
                            if (it.frameTime > 0f) {
                                sum += it.frameTime
                                validCount++
                            }
                        }

                        if (validCount == 0) return@forEach
                        val avg = (sum / validCount)
                        // Uses the render count now, not at sampling. 12500 gives 2500 / 1000 + 1
                        // = 3, and because integer division truncates toward zero, every count
                        // from 9001 to 10999 gives 1.
                        val level = (ActiveRenderCounter.activeRenderCount.get() - 10000) / 1000 + 1
                        avgFrameTimes[renderCount] = FrameTimeSample(avg, level.toByte())
                    }

                    frameTimeSamples.clear()
                    sharedTransIds
                    // Posted with no delay, so these averages are logged before the next
                    // FRAME_SAMPLING pass can refill avgFrameTimes.
                    sendEmptyMessage(FRAME_SAMPLING_TIME_MESSAGE_ID)
                }
                ADD_FRAME_TIME_MESSAGE_ID -> {
                    val renderCount = msg.obj as? Long ?: return
                    if (!frameTimeSamples.containsKey(renderCount)) {
                        frameTimeSamples[renderCount] = mutableListOf()
                        frameTransIds[renderCount] = KNSDK.sharedConnection()?.transId.orEmpty()
                    }

                    // The frame time arrives as a Long under the animation key, and each sample
                    // also records the level at arrival.
                    val frameTime = msg.data.getLong(knBundleKeyAnimation).toFloat()
                    frameTimeSamples[renderCount]?.add(FrameTimeSample(frameTime, ((ActiveRenderCounter.activeRenderCount.get() - 10000) / 1000 + 1).toByte()))

                    // Only the first sample of a window arms the 10 s timer, so later samples join
                    // that batch instead of pushing the flush back.
                    if (!hasMessages(FRAME_SAMPLING_MESSAGE_ID))
                        sendEmptyMessageDelayed(FRAME_SAMPLING_MESSAGE_ID, sampleIntervalMs)

                }
                REPORT_GPU_ERROR_MESSAGE_ID -> {
                    gpuErrors.keys.forEach { renderCount ->
                        gpuErrors[renderCount]?.takeIf { it.isNotEmpty() }?.forEach {
                            // The transId is filled in at flush time; errors are queued with an
                            // empty one.
                            it.transId = gpuTransIds[renderCount].orEmpty()
                            KNSDK.sharedAnalytixLogManager()?.log(it)
                        }
                    }
                    gpuErrors.clear()
                }
                ADD_GPU_ERROR_MESSAGE_ID -> {
                    val renderCount = msg.obj as? Long ?: return
                    if (!gpuErrors.containsKey(renderCount)) {
                        gpuErrors[renderCount] = mutableListOf()
                        gpuTransIds[renderCount] = KNSDK.sharedConnection()?.transId.orEmpty()
                    }

                    // A message without the string still creates the key and arms the flush, but
                    // adds no entry. Empty lists are skipped at report time.
                    val errorLog = msg.data.getString(knBundleKeyGpuError)
                    errorLog?.let {
                        gpuErrors[renderCount]?.add(GpuErrorInfo(it, ""))
                    }
                    if (!hasMessages(REPORT_GPU_ERROR_MESSAGE_ID))
                        sendEmptyMessageDelayed(REPORT_GPU_ERROR_MESSAGE_ID, sampleIntervalMs * 10)
                }
                LOG_THERMAL_TRANSITION -> {
                    val activationTime = msg.data.getLong(knBundleKeyActivationTime)
                    val durationTime = msg.data.getLong(knBundleKeyDurationTime)
                    val activeRenderCount = msg.data.getInt(knBundleKeyActiveRenderCount)
                    val currentState = classifyTemperature(msg.data.getFloat(knBundleKeyTemp))
                    val chargeType = msg.data.getByte(knBundleKeyChargeType)
                    val isCarConnected = msg.data.getByte(knBundleKeyCarConnected)

                    currentTransId = KNSDK.sharedConnection()?.transId.orEmpty()

                    // Logs the finished period with the transId read now, then stores the new
                    // period for the next transition.
                    KNSDK.sharedAnalytixLogManager()?.log(ThermalTransitionLog(lastSnapshot, currentTransId))

                    lastSnapshot = ThermalSnapshot(
                        activationTime,
                        durationTime,
                        activeRenderCount,
                        currentState,
                        chargeType,
                        isCarConnected
                    )
                    // Re-arms the battery check 60 s later, which keeps sampling going after a
                    // logged change.
                    sendEmptyMessageDelayed(LOG_MAX_INTERVAL_MESSAGE_ID, sampleIntervalMs * 6)
                }
                LOG_MAX_INTERVAL_MESSAGE_ID -> {
                    // sampleBattery either posts a transition or reschedules this message. If the
                    // battery intent is null, it does neither and the loop stops.
                    sampleBattery()
                }
                START_MESH_LOAD -> {
                    try {
                        // Logs each key's non-zero averages with the current level. An exception
                        // abandons the remaining keys and skips the clear.
                        meshLoadAvgs.keys.forEach { renderCount ->
                            meshLoadAvgs[renderCount]?.forEachIndexed { meshIndex, performance ->
                                if (performance > 0f) {
                                    KNSDK.sharedAnalytixLogManager()?.log(MeshLoadLog(Pair(meshIndex, performance), renderCount, meshLoadTransIds[renderCount].orEmpty(), (((ActiveRenderCounter.activeRenderCount.get() - 10000) / 1000 + 1).toByte())))
                                }
                            }
                        }

                        meshLoadAvgs.clear()
                    } catch(_: Exception){

                    }
                }
                CHECK_POLL_COUNT -> {
                    try {
                        // For example, the maps {0: 2, 1: 4} and {0: 4} give sums 6 and 4, counts
                        // 2 and 1, and averages 3 and 4.
                        meshLoadInfos.keys.forEach { renderCount ->
                            val sums = HashMap<Int, Float>()
                            val counts = HashMap<Int, Int>()

                            meshLoadInfos[renderCount]?.forEach { loadTime ->
                                loadTime.keys.forEach { meshIndex ->
                                    if (!sums.containsKey(meshIndex)){
                                        sums[meshIndex] = 0f
                                    }

                                    sums[meshIndex] = (sums[meshIndex] ?: 0f) + (loadTime[meshIndex] ?: 0f)
                                    counts[meshIndex] = (counts[meshIndex] ?: 0) + 1
                                }
                            }

                            sums.keys.forEach { meshIndex ->
                                val count = counts[meshIndex] ?: 0
                                val avg = if(sums[meshIndex] == null) 0f else (sums[meshIndex] ?: 0f) / count
                                // The array is created once per key and kept across passes until
                                // START_MESH_LOAD clears it, so later passes only overwrite slots.
                                if (meshLoadAvgs[renderCount] == null)
                                    // one slot per distinct range key when the level data is empty and has ranges, otherwise 5
                                    FloatArray(
                                        if (MapSession.levelData?.isEmpty() == false) 5
                                        else MapSession.levelData?.let { levelData ->
                                            HashMap<Any?, Boolean>().apply {
                                                levelData.ranges.forEach {
                                                    this[it.key] = true
                                                }
                                            }.size.takeIf { it > 0 }
                                        } ?: 5
                                    ).also {
                                        meshLoadAvgs[renderCount] = it
                                    }
                                // A negative index, or one at or beyond the array size, has no
                                // slot and is skipped.
                                meshLoadAvgs[renderCount]?.let { avgs ->
                                    if (meshIndex in avgs.indices) avgs[meshIndex] = avg
                                }
                            }
                        }

                        // After 60 completed passes, at least 10 minutes apart in total, the raw
                        // samples are dropped and START_MESH_LOAD logs the averages.
                        if (++pollCount >= 60) {
                            meshLoadInfos.clear()
                            sharedTransIds
                            sendEmptyMessage(START_MESH_LOAD)
                            pollCount = 0
                        }

                    } catch(_: Exception){

                    }
                }
                MESH_LOAD_MESSAGE_ID -> {
                    try {
                        val renderCount = msg.obj as? Long ?: return
                        // A payload that is not a HashMap is ignored, but the key and its transId
                        // are still set up and the poll is still armed.
                        if (!meshLoadInfos.containsKey(renderCount)) {
                            meshLoadInfos[renderCount] = mutableListOf()
                            meshLoadTransIds[renderCount] = KNSDK.sharedConnection()?.transId.orEmpty()
                        }

                        (msg.data.getSerializable(knBundleKeyLoadTime) as? HashMap<Int, Float>?)?.let {
                            meshLoadInfos[renderCount]?.add(it)
                        }

                        // A poll is armed only by incoming loads, so polling pauses when loads
                        // stop, leaving pollCount and the averages unchanged.
                        if (!hasMessages(CHECK_POLL_COUNT))
                            sendEmptyMessageDelayed(CHECK_POLL_COUNT, sampleIntervalMs)
                    } catch (_: Exception){

                    }
                }
                REQUEST_MESSAGE_ID -> {
                    requestInfos.keys.forEach { renderCount ->
                        requestInfos[renderCount]?.let { info ->
                            KNSDK.sharedAnalytixLogManager()?.log(info)
                        }
                    }
                    requestInfos.clear()
                }
                REQUEST_TIME_MESSAGE_ID -> {
                    (msg.obj as? Long)?.let { renderCount ->
                        val receiveInfoTime = msg.data.getFloat(knBundleKeyReceiveInfoTime)
                        val downloadBinaryTime = msg.data.getFloat(knBundleKeyDownloadBinaryTime)

                        // Zero or missing times are not stored, since a missing Bundle float reads
                        // as 0.
                        if (receiveInfoTime > 0 && downloadBinaryTime > 0) {
                            val transId = KNSDK.sharedConnection()?.transId.orEmpty()
                            val level = (ActiveRenderCounter.activeRenderCount.get() - 10000) / 1000
                            requestInfos[renderCount] = RequestInfoLog(receiveInfoTime, downloadBinaryTime, renderCount, transId)
                        }
                    }

                    // The flush is posted with no delay; the check only avoids queueing a second
                    // one.
                    if (!hasMessages(REQUEST_MESSAGE_ID))
                        sendEmptyMessage(REQUEST_MESSAGE_ID)
                }
                else -> {
                    // Any other what value, such as 6, cancels these pending messages. Buffered
                    // data stays, and FRAME_SAMPLING, CHECK_POLL_COUNT and
                    // LOG_MAX_INTERVAL_MESSAGE_ID stay queued.
                    removeMessages(FRAME_SAMPLING_TIME_MESSAGE_ID)
                    removeMessages(REPORT_GPU_ERROR_MESSAGE_ID)
                    removeMessages(LOG_THERMAL_TRANSITION)
                    removeMessages(START_MESH_LOAD)
                    removeMessages(REQUEST_MESSAGE_ID)
                }
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes are seen by every holder.
     */
    fun getSharedTransIds(): ConcurrentHashMap<Int, String> {
        return sharedTransIds
    }

    /**
     * Maps degrees Celsius to a state by range. For example, 42.0 gives serious and 37.2 gives
     * fair.
     */
    fun classifyTemperature(temp: Float): KNThermalState {
        return when (temp) {
            in 0f..<36f -> KNThermalState.nominal
            in 36f..<41f -> KNThermalState.fair
            in 41f..<46f -> KNThermalState.serious
            in 46f..Float.POSITIVE_INFINITY -> KNThermalState.critical
            else -> KNThermalState.nominal
        }
    }

    /**
     * Posts LOG_THERMAL_TRANSITION on a state change or after a gap over 10 minutes; otherwise it
     * reschedules the 60 s re-check and returns. It normally runs on the handler thread through
     * LOG_MAX_INTERVAL_MESSAGE_ID.
     */
    fun sampleBattery() {
        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // subscribing.
        val batteryIntent = KNSDK.appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        batteryIntent?.let{
            val batteryStatus = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val chargeType = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)

            val isCarConnected = KNSDK.carInterface.toByte()

            // EXTRA_TEMPERATURE is in tenths of a degree, so 372 becomes 37.2. A missing extra
            // gives 0 and nominal.
            val temperature = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
            val currentState = classifyTemperature(temperature)


            val curTime = System.currentTimeMillis()
            val changeState = lastThermalSample.second != currentState
            // Measured from the last recorded sample, which only moves on a change or a long gap.
            val interval = if (lastThermalSample.second == KNThermalState.initial) 0L else curTime - lastThermalSample.first
            val maxIntervalForLog = sampleIntervalMs * 6

            // when(true) takes the first true branch. Both logging branches record now as the new
            // sample before posting.
            when(true){
                changeState -> lastThermalSample = Pair(curTime, currentState)

                (interval > maxIntervalForLog * 10) -> lastThermalSample = Pair(curTime, currentState)
                else -> {
                    // Removing first leaves one pending re-check from this path.
                    if (handler.hasMessages(LOG_MAX_INTERVAL_MESSAGE_ID))
                        handler.removeMessages(LOG_MAX_INTERVAL_MESSAGE_ID)
                    handler.sendEmptyMessageDelayed(LOG_MAX_INTERVAL_MESSAGE_ID, maxIntervalForLog)

                    return
                }
            }
            // Integer division drops partial seconds, so 61,500 ms adds 61.
            accumulatedSeconds += (interval / 1000)
            // Keys must match the transition branch. The activation time is the curTime just
            // stored, and a missing EXTRA_PLUGGED (-1) arrives as byte -1.
            Message().apply{
                val bundle = Bundle().apply {
                    putLong(knBundleKeyDurationTime, accumulatedSeconds)
                    putLong(knBundleKeyActivationTime, lastThermalSample.first)
                    putInt(knBundleKeyActiveRenderCount, ActiveRenderCounter.activeRenderCount.get())
                    putFloat(knBundleKeyTemp, temperature)
                    putByte(knBundleKeyChargeType, chargeType.toByte())
                    putByte(knBundleKeyCarConnected, isCarConnected)
                }
                what = LOG_THERMAL_TRANSITION
                data = bundle
            }.also{
                handler.sendMessage(it)
            }
        }
    }

    /** Cancels the pending flushes (the renderer is going away); buffered samples stay. */
    fun reset() {
        handler.sendEmptyMessage(RESET_MESSAGE_ID)
    }

    /**
     * Only posts to handler, so it can be called from any thread.
     */
    fun reportGpuError(ts: Long, logMessage: String){
        Message().apply{
            val bundle = Bundle().apply {
                putString(knBundleKeyGpuError, logMessage)
            }
           what = ADD_GPU_ERROR_MESSAGE_ID
           // The key adds the render count to ts, so ts 5000 with count 10003 gives 15003;
           // different pairs with the same sum share one batch.
           obj = ts + ActiveRenderCounter.activeRenderCount.get()
            data = bundle
        }.also{
            handler.sendMessage(it)
        }
    }

}
