/*
 * An ARGB_8888 bitmap compressed to ETC2 RGBA8 (GL_COMPRESSED_RGBA8_ETC2_EAC) for
 * glCompressedTexImage2D: each 4x4 block takes 16 bytes, 8 of EAC alpha then 8 of ETC colour in
 * individual mode (two 2x4 halves, each a 4-bit base colour and a brightness table). Serializable,
 * so BitmapAtlas can dump and reload atlases.
 */
package com.brisavik.knsdk.map.etc2compression

import android.graphics.Bitmap
import java.io.Serializable
import kotlin.math.abs

class CompressedBitmap(bitmap: Bitmap) : Serializable {
    val imgWidth: Int = bitmap.width
    val imgHeight: Int = bitmap.height
    val internalFormat: Int = GL_COMPRESSED_RGBA8_ETC2_EAC
    val data: ByteArray = ByteArray(compressedSize(bitmap))

    init {
        val pixels = IntArray(imgWidth * imgHeight)
        bitmap.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight)
        val block = IntArray(16)
        var offset = 0
        for (by in 0 until (imgHeight + 3) / 4) {
            for (bx in 0 until (imgWidth + 3) / 4) {
                // Pixels are taken column by column (index x * 4 + y), the order both halves use;
                // blocks past the edge repeat the last row or column.
                for (x in 0 until 4) for (y in 0 until 4) {
                    val px = minOf(bx * 4 + x, imgWidth - 1)
                    val py = minOf(by * 4 + y, imgHeight - 1)
                    block[x * 4 + y] = pixels[py * imgWidth + px]
                }
                writeLong(encodeAlpha(block), offset)
                writeLong(encodeColor(block), offset + 8)
                offset += 16
            }
        }
    }

    private fun writeLong(value: Long, offset: Int) {
        for (i in 0 until 8) data[offset + i] = (value ushr (56 - 8 * i)).toByte()
    }

    companion object {
        const val GL_COMPRESSED_RGBA8_ETC2_EAC = 0x9278

        private val EAC_TABLE = intArrayOf(-3, -6, -9, -15, 2, 5, 8, 14)
        private val ETC_TABLES = arrayOf(
            intArrayOf(2, 8), intArrayOf(5, 17), intArrayOf(9, 29), intArrayOf(13, 42),
            intArrayOf(18, 60), intArrayOf(24, 80), intArrayOf(33, 106), intArrayOf(47, 183)
        )

        /** Bytes the compressed copy takes: 16 per 4x4 block. */
        @JvmStatic
        fun compressedSize(bitmap: Bitmap): Int = ((bitmap.width + 3) / 4) * ((bitmap.height + 3) / 4) * 16

        // Base codeword, multiplier, table 0, then a 3-bit index per pixel.
        private fun encodeAlpha(block: IntArray): Long {
            val alphas = block.map { it ushr 24 }
            val min = alphas.min()
            val max = alphas.max()
            val base = (min + max + 1) / 2
            val multiplier = ((max - min + 28) / 29).coerceIn(1, 15)
            var bits = (base.toLong() shl 56) or (multiplier.toLong() shl 52)
            for (i in 0 until 16) {
                val index = EAC_TABLE.indices.minBy { abs((base + EAC_TABLE[it] * multiplier).coerceIn(0, 255) - alphas[i]) }
                bits = bits or (index.toLong() shl (45 - 3 * i))
            }
            return bits
        }

        // Individual mode, no flip: pixels 0-7 form the left half, 8-15 the right half.
        private fun encodeColor(block: IntArray): Long {
            var bits = 0L
            for (half in 0 until 2) {
                val px = block.copyOfRange(half * 8, half * 8 + 8)
                val base = IntArray(3) { c -> (px.sumOf { (it shr (16 - 8 * c)) and 0xff } / 8 * 15 + 127) / 255 }
                val base8 = IntArray(3) { base[it] * 17 }
                var bestTable = 0
                var bestError = Long.MAX_VALUE
                var bestIndices = IntArray(8)
                for (t in ETC_TABLES.indices) {
                    var error = 0L
                    val indices = IntArray(8) { p ->
                        val i = (0 until 4).minBy { colorError(px[p], base8, modifier(t, it)) }
                        error += colorError(px[p], base8, modifier(t, i))
                        i
                    }
                    if (error < bestError) {
                        bestError = error; bestTable = t; bestIndices = indices
                    }
                }
                for (c in 0 until 3) bits = bits or (base[c].toLong() shl (60 - 8 * c - 4 * half))
                bits = bits or (bestTable.toLong() shl (37 - 3 * half))
                for (p in 0 until 8) {
                    val bit = half * 8 + p
                    bits = bits or ((bestIndices[p] shr 1).toLong() shl (16 + bit)) or ((bestIndices[p] and 1).toLong() shl bit)
                }
            }
            return bits
        }

        // Index 0 and 1 add the small and large step, 2 and 3 subtract them.
        private fun modifier(table: Int, index: Int): Int =
            if (index < 2) ETC_TABLES[table][index] else -ETC_TABLES[table][index - 2]

        private fun colorError(argb: Int, base8: IntArray, modifier: Int): Long {
            var error = 0L
            for (c in 0 until 3) {
                val d = ((base8[c] + modifier).coerceIn(0, 255) - ((argb shr (16 - 8 * c)) and 0xff)).toLong()
                error += d * d
            }
            return error
        }
    }
}
