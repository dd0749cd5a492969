/*
 * Holds an IO-Link index and subindex and packs them as three bytes.
 */
package evnevex.com.nfc.nfc_plugin

data class IOLinkIndex (val index: Int, val subIndex: Byte) {
    fun asByteArray(): ByteArray {
        // Low byte first: index 0x1234 gives 0x34, 0x12, then subIndex, and bits above 16 are
        // dropped.
        val byte1 = (index and 0xFF).toByte()
        val byte2 = ((index and 0xFF00) shr  8).toByte()
        return byteArrayOf(byte1, byte2, subIndex)
    }
    companion object {
        fun fromJson(json: Map<*,*>): IOLinkIndex {
            // SubIndex falls back to 0 when it is absent or not an Int.
            val subIndex = (json["SubIndex"] as? Int)?.toByte() ?: 0
            val index = json["Index"] as Int
            return IOLinkIndex(
                index = index,
                subIndex = subIndex,
            )
        }
    }
}
