/*
 * Turns a car picture, either a PNG data URL returned by page JavaScript or a bundled drawable,
 * into three 120x120 RGB565 slot images and keeps the current set in a StateFlow keyed by a skin
 * key string. A new key replaces the set, and the slots and key are also written to files so
 * ensureLoaded can restore them once per process. bitmapToEsp32Rgb565 is the single conversion
 * point; ensureFallbackIfNeeded and decodeJsDataUrlToRgb565 both feed it. The send methods then
 * stream each slot over BleClusterLink as a start frame, numbered data chunks and an end frame
 * carrying the same CRC32.
 */
package kr.velvabex.cluster.ble

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.R
import kr.velvabex.cluster.core.model.BleLinkState
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import org.json.JSONTokener

/**
 * Car (입체 차) 바이너리 채널 — 폰 WebView 합성 결과 또는 정적 drawable 을 RGB565 로 변환해
 * BLE 로 ESP32 에 전송하는 단일 진실원 (single source of truth).
 *
 * 디스크 영속: skin key + 3 슬롯 RGB565 는 [loadedFromDisk] 가드로 콜드 스타트 1회만 로드.
 * publish 시 키 파일과 슬롯 파일로 저장된다.
 */
object Esp32CarSkinStore {
    private const val SKIN_SLOTS = 3
    private const val KEY_FILE = "esp32_car_skin_v4.key"
    private const val TRANSP_KEY_565 = 0x0020
    private const val CARD_BG_COLOR = 0xFF13171F.toInt()

    private val _skin = MutableStateFlow<Esp32CarSkin?>(null)
    val skin: StateFlow<Esp32CarSkin?> = _skin.asStateFlow()

    @Volatile private var loadedFromDisk = false

    private fun slotFile(context: Context, slot: Int): File =
        File(context.filesDir, "esp32_car_skin_$slot.bin")

    /**
     * Builds the identity string used to skip duplicate publishes; e.g. prefix "3d", MODEL_Y,
     * primaryHex 0x123456 and no wrap give "3d:v4:MODEL_Y:123456:nowrap". A wrap file that exists
     * adds its modification time and length, so replacing the file under the same name yields a
     * new key.
     */
    fun buildSkinKey(
        context: Context,
        prefix: String,
        model: TeslaCarModel,
        color: TeslaCarColor,
        customWrapFileName: String?,
    ): String {
        val paintHex = "%06X".format((color.primaryHex and 0xFFFFFF).toInt())
        val wrapSig = customWrapFileName
            ?.takeIf { it.isNotBlank() }
            ?.let { name ->
                val safe = File(name).name
                val file = File(File(context.filesDir, "custom_wraps"), safe)
                if (safe.isNotEmpty() && file.exists()) "${safe}:${file.lastModified()}_${file.length()}" else safe
            }
            .orEmpty()
            .ifEmpty { "nowrap" }
        return "$prefix:v4:${model.name}:$paintHex:$wrapSig"
    }

    /**
     * 콜드 스타트 1회 디스크 캐시 로드. 키 파일과 모든 슬롯 파일(각 28800B)이 있으면
     * [skin] StateFlow 가 채워진다.
     */
    fun ensureLoaded(context: Context) {
        // The flag is set before reading, so a missing or corrupt cache is not retried later in
        // the same process.
        if (loadedFromDisk) return
        loadedFromDisk = true
        runCatching {
            val keyF = File(context.filesDir, KEY_FILE)
            if (!keyF.exists()) return@runCatching
            val key = keyF.readText().trim()
            if (key.isEmpty()) return@runCatching
            // The labelled return inside this inline map leaves the whole runCatching block, so
            // one absent or wrongly sized slot file (not 120*120*2 = 28800 bytes) leaves skin
            // unchanged.
            val slots = (0 until SKIN_SLOTS).map { slot ->
                val f = slotFile(context, slot)
                if (!f.exists() || f.length().toInt() != 28800) {
                    return@runCatching
                }
                f.readBytes()
            }
            _skin.value = Esp32CarSkin(
                key = key,
                slots = slots,
                is3dWrap = key.startsWith("3d:"),
            )
        }
    }

    fun publish(context: Context, key: String, slots: List<ByteArray>, is3dWrap: Boolean) {
        if (slots.size != SKIN_SLOTS || slots.any { it.size != 28800 }) return
        // Same key means same content, so republishing is skipped and StateFlow collectors are not
        // woken again.
        if (_skin.value?.key == key) return
        _skin.value = Esp32CarSkin(key, slots, is3dWrap)
        // 디스크 동기 영속 — 슬롯 파일 3개 + 키 파일.
        runCatching {
            // State is updated before this write and write errors are swallowed, so memory can be
            // newer than disk; slot files are written first and the key file last.
            slots.forEachIndexed { i, bytes -> slotFile(context, i).writeBytes(bytes) }
            File(context.filesDir, KEY_FILE).writeText(key)
        }
    }

    /**
     * 정적 drawable 기반 fallback 스킨을 publish 한다.
     *
     * 현재 스킨이 같은 차의 3d 키 또는 fallback 키이면 no-op.
     */
    fun ensureFallbackIfNeeded(
        context: Context,
        model: TeslaCarModel,
        color: TeslaCarColor,
        customWrapFileName: String?,
    ) {
        ensureLoaded(context)
        // A composited 3D skin for the same model, paint and wrap takes priority over the drawable
        // fallback.
        if (_skin.value?.key == buildSkinKey(context, "3d", model, color, customWrapFileName)) return
        // The fallback key always passes no wrap, so it ends in "nowrap" and does not change when
        // the wrap does.
        val fallbackKey = buildSkinKey(context, "2d", model, color, null)
        if (_skin.value?.key == fallbackKey) return
        val parkedRes = when (model) {
            TeslaCarModel.MODEL_Y -> R.drawable.tesla_y_parked_3d
            TeslaCarModel.MODEL_Y_JUNIPER -> R.drawable.tesla_y_juniper_parked_3d
            TeslaCarModel.MODEL_3 -> R.drawable.tesla_3_classic_parked_3d
            TeslaCarModel.MODEL_3_HIGHLAND -> R.drawable.tesla_3_parked_3d
            TeslaCarModel.MODEL_S -> R.drawable.tesla_s_parked_3d
            TeslaCarModel.MODEL_X -> R.drawable.tesla_x_parked_3d
        }
        val rearRes = when (model) {
            TeslaCarModel.MODEL_Y -> R.drawable.tesla_y_rear_3d
            TeslaCarModel.MODEL_Y_JUNIPER -> R.drawable.tesla_y_juniper_rear_3d
            TeslaCarModel.MODEL_3 -> R.drawable.tesla_3_classic_rear_3d
            TeslaCarModel.MODEL_3_HIGHLAND -> R.drawable.tesla_3_rear_3d
            TeslaCarModel.MODEL_S -> R.drawable.tesla_s_rear_3d
            TeslaCarModel.MODEL_X -> R.drawable.tesla_x_rear_3d
        }
        // Pearl white draws the drawable untinted; other paints get an opaque multiply colour from
        // primaryHex.
        val tint = if (color == TeslaCarColor.PEARL_WHITE) null else (0xFF000000L or color.primaryHex).toInt()
        val parked = decodeRes(context, parkedRes, tint) ?: return
        // A rear image that fails to decode reuses the parked image, and the rear image also fills
        // slot 2.
        val rear = decodeRes(context, rearRes, tint) ?: parked
        publish(context, fallbackKey, listOf(parked, rear, rear), is3dWrap = false)
    }

    private fun decodeRes(context: Context, resId: Int, tint: Int?): ByteArray? {
        val src = runCatching { BitmapFactory.decodeResource(context.resources, resId) }.getOrNull()
            ?: return null
        return try {
            bitmapToEsp32Rgb565(src, tintColor = tint)
        } finally {
            src.recycle()
        }
    }

    fun decodeJsDataUrlToRgb565(rawJsResult: String?): ByteArray? {
        val dataUrl = rawJsResult
            ?.takeIf { it.isNotBlank() && it != "null" && it != "\"\"" }
            ?.let { raw -> runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull() }
            ?.trim()
            ?: return null
        // substringAfter returns an empty string when there is no base64 marker, and payloads
        // shorter than 128 characters are also rejected.
        val b64 = dataUrl.substringAfter("base64,", "").takeIf { it.length >= 128 } ?: return null
        val png = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
        val src = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return null
        return try {
            bitmapToEsp32Rgb565(src, tintColor = null)
        } finally {
            src.recycle()
        }
    }

    /**
     * 불투명 영역(알파 > 16)으로 크롭해 120x120 캔버스 중앙(여백 4px)에 맞춰 그리고,
     * [tintColor] 가 있으면 LightingColorFilter 로 틴트한 뒤 RGB565 little-endian 으로 변환한다.
     * 알파 < 96 픽셀은 투명 키 [TRANSP_KEY_565] 로, 우연히 키와 같은 색은 0 으로 바꾼다.
     */
    fun bitmapToEsp32Rgb565(
        src: Bitmap,
        tintColor: Int? = null,
    ): ByteArray? {
        val sw = src.width
        val sh = src.height
        if (sw <= 0 || sh <= 0) return null
        val pixels = IntArray(sw * sh)
        src.getPixels(pixels, 0, sw, 0, 0, sw, sh)

        // 차(불투명 픽셀)만 크롭 기준으로 잡는다.
        var minX = sw
        var minY = sh
        var maxX = -1
        var maxY = -1
        val alphaThreshold = 16
        for (y in 0 until sh) {
            val row = y * sw
            for (x in 0 until sw) {
                val alpha = (pixels[row + x] ushr 24) and 0xFF
                val isCar = alpha > alphaThreshold
                if (isCar) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        // Needs the opaque area to span at least 6 pixels in each direction.
        if (maxX <= minX + 4 || maxY <= minY + 4) return null
        val cropW = (maxX - minX + 1).toFloat()
        val cropH = (maxY - minY + 1).toFloat()
        val outW = 120
        val outH = 120
        // 전송 캔버스 안쪽 여백 안에서 배치한다.
        val safePad = 4f
        val safeW = outW - safePad * 2f
        val safeH = outH - safePad * 2f
        // Uniform scale that fits the crop into the 112x112 inner square; e.g. a 300x150 crop
        // gives scale 0.373, a 112x56 target, left 4 and top 32.
        val scale = minOf(safeW / cropW, safeH / cropH)
        val targetW = cropW * scale
        val targetH = cropH * scale
        val targetLeft = (outW - targetW) * 0.5f
        val targetTop = (outH - targetH) * 0.5f

        val dstBmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(dstBmp)
            canvas.drawColor(Color.TRANSPARENT)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            if (tintColor != null) {
                // The colour multiplies each channel and 0x141820 is added after it.
                paint.colorFilter = LightingColorFilter(tintColor, 0x141820)
            }
            canvas.drawBitmap(
                src,
                Rect(minX, minY, maxX + 1, maxY + 1),
                RectF(targetLeft, targetTop, targetLeft + targetW, targetTop + targetH),
                paint,
            )
            val argb = IntArray(outW * outH)
            dstBmp.getPixels(argb, 0, outW, 0, 0, outW, outH)
            val out = ByteArray(28800)
            var i = 0
            for (c in argb) {
                var v565: Int
                val a = Color.alpha(c)
                // This cut is stricter than the crop threshold of 16, so faint edge pixels shape
                // the bounds but are sent as the transparent key.
                if (a < 96) {
                    v565 = TRANSP_KEY_565
                } else {
                    val rr = Color.red(c)
                    val gg = Color.green(c)
                    val bb = Color.blue(c)
                    // Keeps the top 5/6/5 bits; e.g. r=255, g=128, b=64 gives 0xF800|0x400|0x08 =
                    // 0xFC08.
                    val raw = ((rr and 0xF8) shl 8) or ((gg and 0xFC) shl 3) or (bb ushr 3)
                    // An opaque pixel that lands exactly on the key value is changed so the
                    // receiver does not treat it as transparent.
                    v565 = if (raw == TRANSP_KEY_565) 0x0000 else raw
                }
                // Low byte first, so 0xFC08 becomes bytes 0x08, 0xFC.
                out[i++] = (v565 and 0xFF).toByte()
                out[i++] = ((v565 ushr 8) and 0xFF).toByte()
            }
            return out
        } finally {
            dstBmp.recycle()
        }
    }

    /**
     * 단일 슬롯을 start 프레임, 200B 데이터 청크들, end 프레임 순으로 발송한다.
     */
    suspend fun sendSlotToEsp32(bleLink: BleClusterLink, slot: Int, rgb565: ByteArray): Boolean {
        if (rgb565.size != 28800) return false
        if (bleLink.state.value != BleLinkState.CONNECTED) return false
        // Each chunk frame carries up to 200 data bytes, and the link's reported payload must be
        // at least 209.
        if (bleLink.maxPayload < 209) return false
        val crc = BinaryPacketCodec.crc32(rgb565)
        if (!sendReliable(bleLink, BinaryPacketCodec.encodeCarStart(1, 120, 120, rgb565.size, crc, slot))) return false
        delay(35)
        // Sequence 1 is the start frame; data chunks take 2 to 145 (144 chunks of 200 bytes) and
        // the end frame takes 146, each masked to one byte.
        var seq = 2
        var index = 0
        var offset = 0
        // 청크는 최대 200B, 각 청크 전송 후 24ms 유예.
        while (offset < rgb565.size) {
            // Checked before every chunk so a dropped link aborts the transfer at once.
            if (bleLink.state.value != BleLinkState.CONNECTED) return false
            val len = minOf(200, rgb565.size - offset)
            if (!sendReliable(bleLink, BinaryPacketCodec.encodeCarData(seq and 0xFF, index, rgb565, offset, len))) return false
            offset += len
            index++
            seq++
            delay(24)
        }
        // 마지막 청크 후 유예를 두고 end 프레임 송신.
        delay(40)
        return sendReliable(bleLink, BinaryPacketCodec.encodeCarEnd(seq and 0xFF, crc, slot))
    }

    private suspend fun sendReliable(bleLink: BleClusterLink, frame: ByteArray): Boolean {
        // Up to four attempts, waiting 25, 50, 75 and 100 ms after each failed send, and giving up
        // at once if the link leaves CONNECTED.
        repeat(4) { attempt ->
            if (bleLink.state.value != BleLinkState.CONNECTED) return false
            if (bleLink.send(frame)) return true
            delay(25L * (attempt + 1))
        }
        return false
    }

    /** 스킨의 슬롯을 순서대로 발송한다. 슬롯 2 는 3D 랩일 때만 보낸다. */
    suspend fun sendSkinSetToEsp32(bleLink: BleClusterLink, skin: Esp32CarSkin): Boolean {
        // Slots go out in index order with 220 ms between them, and the first failed slot stops
        // the loop and returns false; a 2D skin sends only slots 0 and 1.
        for (slot in 0 until skin.slots.size) {
            if (slot == 2 && !skin.is3dWrap) {
                continue
            }
            if (!sendSlotToEsp32(bleLink, slot, skin.slots[slot])) return false
            delay(220)
        }
        return true
    }
}
