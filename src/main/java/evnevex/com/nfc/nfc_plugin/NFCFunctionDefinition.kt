/*
 * Locates a field by byte offset and length, read from an Int-valued map.
 */
package evnevex.com.nfc.nfc_plugin

data class NFCFunctionDefinition(
    val byteOffset: Int,
    val byteLength: Int
) {
    companion object {
        fun fromJson(json: Map<String, Any>) = NFCFunctionDefinition(
            json["byteOffset"] as Int,
            json["byteLength"] as Int
        )
    }
}
