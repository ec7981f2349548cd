/*
 * Runs a camera text-recognition loop while telemetry shows the car crawling in D or R without
 * GPS, and reports a parking pillar label once the car is put in P. onTelemetryTick is the entry
 * point, called repeatedly; it switches the barometer listener and the CameraX binding on and off.
 * Frames arrive on a single-thread analyzer, are throttled, skipped when dark, and handed to ML
 * Kit asynchronously. Recognition callbacks feed the vote buffer and keep a best thumbnail, which
 * the park branch reads once and then clears. The main thread, the analyzer thread and the ML Kit
 * callbacks share this state through atomics and volatile fields.
 */
package kr.velvabex.cluster.parking

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.core.model.Gear

/**
 * Captures camera pillar signage (기둥번호) in underground areas where GPS is unreachable.
 *
 * Runs CameraX frames through ML Kit Korean text recognition and the pillar text parser.
 * Buffers consecutive matches in a vote buffer and picks the final label once the car is parked.
 */
class UndergroundParkingOcrController(
    private val context: Context,
    private val onParkingPillarDetected: (String) -> Unit,
    private val onParkingFrameCaptured: ((ByteArray) -> Unit)? = null,
    private val onAiVisionRefine: ((ByteArray, String?, String?) -> Unit)? = null,
) {
    companion object {
        private const val TAG = "ParkingOcr"
        private const val SCAN_INTERVAL_MS = 1500L // Scan frames every 1.5 seconds
        /**
         * This is the average Y-plane value on a 0–255 scale below which a frame counts as dark;
         * three dark accepted frames in a row pause scanning for 60 seconds.
         */
        private const val DARK_LUMA_THRESHOLD = 18
    }

    private val voteBuffer = ParkingPillarVoteBuffer()
    /**
     * The analyzer runs on one thread, so processFrame calls never overlap, but the recognition
     * callbacks run on the main thread, which is why frameInFlight exists.
     */
    private val analyzerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val recognizer: TextRecognizer by lazy { TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build()) }

    private val isScanning = AtomicBoolean(false)
    /**
     * It is set when a frame is accepted for recognition and cleared on every exit path, so at
     * most one recognition runs at a time and frames arriving meanwhile are closed unprocessed.
     */
    private val frameInFlight = AtomicBoolean(false)
    /**
     * It is stamped when a frame is accepted, not when recognition finishes, so the 1.5 s spacing
     * counts from the start of each accepted frame.
     */
    private val lastFrameMs = AtomicLong(0L)
    @Volatile private var cameraProvider: ProcessCameraProvider? = null
    @Volatile private var darkFrameStreak = 0
    /**
     * While the tick time is below this value, capture ticks do not restart the camera; a return
     * to GPS driving or parking in P clears it.
     */
    @Volatile private var darkPausedUntilMs = 0L
    /**
     * This latch is set by any capture tick, and the P branch only finalizes when it is set, so
     * parking after ordinary driving reports nothing.
     */
    @Volatile private var hadUndergroundCrawl = false
    @Volatile private var bestFrameJpeg: ByteArray? = null
    /**
     * When true, a thumbnail from a frame with a pillar hit is held, and frames without hits may
     * no longer replace it.
     */
    @Volatile private var bestFrameHasHit = false
    @Volatile private var lastJpegCapturedMs = 0L

    /**
     * A missing or mistyped service yields null, which silently turns every barometer feature off.
     */
    private val sensorManager = runCatching { context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager }.getOrNull()
    private val pressureSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
    private val baroRegistered = AtomicBoolean(false)

    /**
     * It starts true so that pressure readings arriving before the first tick count toward the
     * entrance baseline.
     */
    @Volatile private var lastGpsValid = true
    /**
     * NaN means no reading yet, and the floor estimate is skipped while either pressure is NaN.
     */
    @Volatile private var entryPressureHpa: Float = Float.NaN
    @Volatile private var currentPressureHpa: Float = Float.NaN

    private val _latestDetectedPillar = MutableStateFlow<String?>(null)
    val latestDetectedPillar: StateFlow<String?> = _latestDetectedPillar.asStateFlow()

    private val baroListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            val hpa = event?.values?.firstOrNull() ?: return
            if (!hpa.isFinite() || hpa < 300f || hpa > 1100f) return
            // The current-pressure average gives a new reading weight 0.2, so from 1000 a reading
            // of 1005 gives 1001. The entry baseline stops updating once GPS is lost, so the gap
            // between the two reflects the depth descended.
            currentPressureHpa = if (currentPressureHpa.isNaN()) hpa else (currentPressureHpa * 0.8f + hpa * 0.2f)
            // Track entrance pressure while GPS is still alive (EMA to smooth barometer noise).
            if (lastGpsValid) {
                entryPressureHpa = if (entryPressureHpa.isNaN()) hpa else (entryPressureHpa * 0.85f + hpa * 0.15f)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /**
     * compareAndSet keeps registration idempotent. Switching off always resets both pressures to
     * NaN, so the next session builds a fresh entrance baseline.
     */
    private fun ensureBarometer(active: Boolean) {
        val sm = sensorManager ?: return
        val sensor = pressureSensor ?: return
        if (active) {
            if (baroRegistered.compareAndSet(false, true)) {
                runCatching { sm.registerListener(baroListener, sensor, SensorManager.SENSOR_DELAY_NORMAL) }
            }
            return
        }
        if (baroRegistered.compareAndSet(true, false)) {
            runCatching { sm.unregisterListener(baroListener) }
        }
        entryPressureHpa = Float.NaN
        currentPressureHpa = Float.NaN
    }

    /**
     * Telemetry update.
     *
     * - GPS 상실 + D/R 서행(1~25km/h)이면 OCR 스캔 시작
     * - GPS 유효 + D/R 15km/h 이상이면 스캔 종료 및 버퍼 초기화
     * - 지하 서행 후 P로 주차하면 스캔 종료 후 기둥/층 추정 결과 전달
     */
    fun onTelemetryTick(
        enabled: Boolean,
        gear: Gear,
        speedKmh: Int,
        gpsValid: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Disabling drops the barometer state, the camera binding and the vote buffer together.
        if (!enabled) {
            ensureBarometer(false)
            stopScanning(clearBuffer = true)
            return
        }

        // This is stored before registering, so the next sensor event already knows whether the
        // entry baseline may update.
        lastGpsValid = gpsValid
        ensureBarometer(true)

        // GPS lost while creeping in D/R => likely entering underground.
        val shouldCapture = (gear == Gear.D || gear == Gear.R) && !gpsValid && speedKmh in 1..25
        if (shouldCapture) {
            hadUndergroundCrawl = true
            // During a dark pause the latch is still set, so a later P still finalizes whatever
            // was collected before the pause.
            if (nowMs < darkPausedUntilMs) return
            // This does nothing if a scan is already running or camera permission is not granted;
            // permission is never requested here.
            if (!isScanning.get() && hasCameraPermission()) {
                startScanning()
            }
            return
        }

        // GPS 복귀 + 주행 재개 시 즉시 종료.
        if (gpsValid && (gear == Gear.D || gear == Gear.R) && speedKmh >= 15) {
            hadUndergroundCrawl = false
            darkPausedUntilMs = 0L
            bestFrameJpeg = null
            bestFrameHasHit = false
            stopScanning(clearBuffer = true)
            return
        }

        // 지하 서행 후 파킹(P)으로 세우면 종료/추정.
        if (gear == Gear.P && hadUndergroundCrawl) {
            hadUndergroundCrawl = false
            darkPausedUntilMs = 0L
            // The buffer is kept here because finalizeBestLabel reads it just below.
            stopScanning(clearBuffer = false)
            val estimatedFloor =
                if (entryPressureHpa.isNaN() || currentPressureHpa.isNaN()) null
                else BarometerFloorEstimator.estimateFloor(entryPressureHpa, currentPressureHpa)

            val finalLabel = voteBuffer.finalizeBestLabel(nowMs, estimatedFloor)
            voteBuffer.clear()

            val jpeg = bestFrameJpeg
            bestFrameJpeg = null
            bestFrameHasHit = false

            // A null or blank label is not published, but the thumbnail is still delivered below.
            if (!finalLabel.isNullOrBlank()) {
                _latestDetectedPillar.value = finalLabel
                onParkingPillarDetected(finalLabel)
            }

            // Both callbacks receive the same array instance.
            if (jpeg != null) {
                onParkingFrameCaptured?.invoke(jpeg)
                onAiVisionRefine?.invoke(jpeg, estimatedFloor, finalLabel)
            }
        }
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("UnsafeOptInUsageError")
    private fun startScanning() {
        // compareAndSet blocks a second start and resets the per-session dark count and thumbnail.
        if (!isScanning.compareAndSet(false, true)) return
        darkFrameStreak = 0
        bestFrameJpeg = null
        bestFrameHasHit = false

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            // This runs on the main thread; if stopScanning ran before the provider was ready,
            // binding is skipped.
            if (!isScanning.get()) return@addListener
            try {
                val provider = cameraProviderFuture.get()
                cameraProvider = provider

                val resBuilder = ImageAnalysis.Builder()
                    .setTargetResolution(Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                resBuilder.setAnalyzer(analyzerExecutor) { imageProxy ->
                    processFrame(imageProxy)
                }

                // unbindAll drops every use case bound on this provider. Binding to the process
                // lifecycle keeps the camera running while the app process is started, independent
                // of any activity.
                provider.unbindAll()
                provider.bindToLifecycle(
                    ProcessLifecycleOwner.get(),
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    resBuilder,
                )
                Log.d(TAG, "Started offline underground parking OCR scanner")
            } catch (t: Throwable) {
                Log.w(TAG, "CameraX bind failed: ${t.message}")
                // Resetting the flag lets a later capture tick try again.
                isScanning.set(false)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun processFrame(imageProxy: ImageProxy) {
        val now = System.currentTimeMillis()
        // For example, with the last frame accepted at 10,000 and this frame at 11,200, the 1,200
        // ms gap is under 1,500, so the frame is closed at once and the latest-only strategy can
        // deliver the next one.
        if (now - lastFrameMs.get() < SCAN_INTERVAL_MS) {
            imageProxy.close()
            return
        }
        if (!frameInFlight.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }
        lastFrameMs.set(now)

        val luma = estimateAvgLuma(imageProxy)
        if (luma < DARK_LUMA_THRESHOLD) {
            darkFrameStreak += 1
            // No recognition was started, so the in-flight flag is released here.
            frameInFlight.set(false)
            imageProxy.close()
            if (darkFrameStreak >= 3) {
                // stopScanning is called from the analyzer thread, but the unbind itself is posted
                // to the main executor.
                darkPausedUntilMs = now + 60_000L
                Log.d(TAG, "Camera appears covered/dark (luma=$luma), pausing OCR for 60s")
                // 어두운 프레임이 이어지면 스캔 일시 중단
                stopScanning(clearBuffer = false)
            }
            return
        }
        darkFrameStreak = 0

        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            frameInFlight.set(false)
            imageProxy.close()
            return
        }

        try {
            // A thumbnail is made only when a frame callback exists, and at most every 4 s
            // unless none is held yet. The timestamp advances only in the success listener, so
            // failed frames are retried.
            val jpegBytes = if ((onAiVisionRefine != null || onParkingFrameCaptured != null) && (now - lastJpegCapturedMs >= 4_000L || bestFrameJpeg == null)) {
                compressThumbnailJpeg(imageProxy)
            } else {
                null
            }

            val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            recognizer.process(inputImage)
                .addOnSuccessListener { visionText ->
                    val hit = ParkingPillarTextParser.parse(visionText.text)
                    if (!hit.isEmpty) {
                        voteBuffer.record(hit, System.currentTimeMillis())
                        if (jpegBytes != null) {
                            // A frame with a hit always replaces the held thumbnail.
                            bestFrameJpeg = jpegBytes
                            bestFrameHasHit = true
                            lastJpegCapturedMs = now
                        }
                    } else {
                        // A frame without a hit only fills the slot while no hit frame is held.
                        if (jpegBytes != null && !bestFrameHasHit) {
                            bestFrameJpeg = jpegBytes
                            lastJpegCapturedMs = now
                        }
                    }
                }
                .addOnCompleteListener {
                    // This runs on both success and failure, and it is the only place that
                    // releases the proxy after hand-off, so the image stays valid during
                    // recognition.
                    frameInFlight.set(false)
                    imageProxy.close()
                }
        } catch (t: Throwable) {
            Log.w(TAG, "ML Kit OCR failed: ${t.message}")
            frameInFlight.set(false)
            imageProxy.close()
        }
    }

    /**
     * The frame is rotated upright and then scaled down to a width of 640. For example, 1280×720
     * rotated by 90 becomes 720×1280, then 640×1137 after integer division. Any exception, or a
     * JPEG outside 500–280,000 bytes, gives null.
     */
    private fun compressThumbnailJpeg(imageProxy: ImageProxy): ByteArray? {
        return runCatching {
            // Bitmap 변환/압축 실패 시 null 반환
            val bmp0 = imageProxy.toBitmap()
            val rotationDegrees = imageProxy.imageInfo.rotationDegrees
            val bmpRotated = if (rotationDegrees != 0) {
                val m = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
                Bitmap.createBitmap(bmp0, 0, 0, bmp0.width, bmp0.height, m, true).also {
                    bmp0.recycle()
                }
            } else {
                bmp0
            }

            val maxW = 640
            val bmp1 = if (bmpRotated.width > maxW) {
                val newH = (bmpRotated.height * maxW / bmpRotated.width).coerceAtLeast(1)
                Bitmap.createScaledBitmap(bmpRotated, maxW, newH, true).also {
                    bmpRotated.recycle()
                }
            } else {
                bmpRotated
            }

            val baos = ByteArrayOutputStream()
            bmp1.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            bmp1.recycle()
            val bytes = baos.toByteArray()
            if (bytes.size in 500..280_000) bytes else null
        }.getOrNull()
    }

    /**
     * About 256 evenly spaced bytes of the Y plane are sampled; a 921,600-byte plane gives step
     * 3600. Absolute gets leave the buffer position untouched, and a missing or empty plane
     * returns 128, so it never counts as dark.
     */
    private fun estimateAvgLuma(imageProxy: ImageProxy): Int {
        val yPlane = imageProxy.planes.firstOrNull() ?: return 128
        val buffer = yPlane.buffer
        val size = buffer.remaining()
        if (size <= 0) return 128
        val step = (size / 256).coerceAtLeast(1)
        var sum = 0L
        var count = 0
        for (i in 0 until size step step) {
            sum += (buffer.get(i).toInt() and 0xFF)
            count++
        }
        return if (count > 0) (sum / count).toInt() else 128
    }

    /**
     * CameraX unbinding must run on the main thread, so it is posted there. The clearing step runs
     * even when no scan was active; the park and dark-pause paths pass false to keep collected
     * votes.
     */
    fun stopScanning(clearBuffer: Boolean) {
        if (isScanning.compareAndSet(true, false)) {
            ContextCompat.getMainExecutor(context).execute {
                runCatching { cameraProvider?.unbindAll() }
            }
        }
        if (clearBuffer) {
            voteBuffer.clear()
            bestFrameJpeg = null
            bestFrameHasHit = false
        }
    }
}
