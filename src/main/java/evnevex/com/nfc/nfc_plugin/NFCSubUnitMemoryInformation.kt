/*
 * Describes one NFC sub-unit's memory layout and builds it from a decoded JSON map, handing nested
 * sections to NFCFunctionDefinition and NFCRangeDefinition parsers.
 */
package evnevex.com.nfc.nfc_plugin

data class NFCSubUnitMemoryInformation(
    val crcPosition: Int,
    val storageType: NFCStorageType,
    val cmd: NFCFunctionDefinition?,
    val rsp: NFCFunctionDefinition?,
    val ndef: NFCRangeDefinition?,
    val userData: NFCRangeDefinition
) {
    companion object {
        /**
         * The cmd, ndef and rsp keys are optional: an absent or null value yields null instead of
         * failing.
         */
        fun fromJson(json: Map<String, Any?>): NFCSubUnitMemoryInformation {

            @Suppress("UNCHECKED_CAST")
            val cmd = if (json["cmd"] != null) NFCFunctionDefinition.fromJson(json["cmd"] as Map<String, Any>) else null

            @Suppress("UNCHECKED_CAST")
            val ndef = if (json["ndef"] != null) NFCRangeDefinition.fromJson(json["ndef"] as Map<String, Any>) else null

            @Suppress("UNCHECKED_CAST")
            val rsp = if (json["rsp"] != null) NFCFunctionDefinition.fromJson(json["rsp"] as Map<String, Any>) else null

            // A missing, null or non-Int value (such as a Long) throws ClassCastException.
            val crcPosition = json["crcPosition"] as Int
            // The name must match an enum constant exactly; a missing key becomes "null" and
            // throws IllegalArgumentException.
            val storageType = NFCStorageType.valueOf(json["storageType"].toString())

            @Suppress("UNCHECKED_CAST")
            val userData = NFCRangeDefinition.fromJson(json["userData"] as Map<String, Any>)

            return NFCSubUnitMemoryInformation(crcPosition, storageType, cmd, rsp, ndef, userData)
        }
    }
}
