/*
 * Holds a start and end offset read from a map; nothing checks their order.
 */
package evnevex.com.nfc.nfc_plugin

data class NFCRangeDefinition(
        val startOffset: Int,
        val endOffset: Int
) {
    companion object {
        fun fromJson(json: Map<String, Any>): NFCRangeDefinition {
            return NFCRangeDefinition(
                json["startOffset"] as Int,
                json["endOffset"] as Int
            )
        }
    }
}
