/*
 * Holds a car skin's key, byte slots and 3D flag, and compares slots by content rather than by
 * array identity.
 */
package kr.velvabex.cluster.ble

data class Esp32CarSkin(
    val key: String,
    val slots: List<ByteArray>,
    val is3dWrap: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (other !is Esp32CarSkin) return false
        if (key != other.key) return false
        if (is3dWrap != other.is3dWrap) return false
        if (slots.size != other.slots.size) return false
        return slots.indices.all { slots[it].contentEquals(other.slots[it]) }
    }

    override fun hashCode(): Int {
        // is3dWrap is left out of the hash; equal objects still get equal hashes.
        val slotHash = slots.fold(0) { acc, bytes -> (acc * 31) + bytes.contentHashCode() }
        return (key.hashCode() * 31) + slotHash
    }
}
