package com.brisavik.knsdk.analytix

import com.brisavik.knsdk.common.network.analytixlog.KNThermalState

/** One frame time in ms and the render level it was taken at. */
data class FrameTimeSample(val frameTime: Float, val level: Byte)

/** The average frame time of one renderer over a sampling window. */
class AvgFrameTimeLog(val sample: FrameTimeSample, val renderCount: Long, transId: String) :
    AnalytixLog("frameTime", "avg ${sample.frameTime} level ${sample.level} renderer $renderCount", transId)

/** A GPU error; its trip's transaction id is filled in when the batch is reported. */
class GpuErrorInfo(val error: String, override var transId: String) : AnalytixLog("gpuError", error, transId)

/** One thermal period: when it began, how long the device has run, and its state. */
data class ThermalSnapshot(
    val activationTime: Long,
    val durationTime: Long,
    val activeRenderCount: Int,
    val state: KNThermalState,
    val chargeType: Byte,
    val carConnected: Byte
)

/** A thermal period that has ended. */
class ThermalTransitionLog(val snapshot: ThermalSnapshot, transId: String) : AnalytixLog("thermal", snapshot.toString(), transId)

/** The average load time of one mesh level (index to ms) of a renderer. */
class MeshLoadLog(val loadTime: Pair<Int, Float>, val renderCount: Long, transId: String, val level: Byte) :
    AnalytixLog("meshLoad", "mesh ${loadTime.first} ${loadTime.second} level $level renderer $renderCount", transId)

/** How long a request took to get its answer and to download its bytes. */
class RequestInfoLog(val receiveInfoTime: Float, val downloadBinaryTime: Float, val renderCount: Long, transId: String) :
    AnalytixLog("request", "info $receiveInfoTime binary $downloadBinaryTime renderer $renderCount", transId)
