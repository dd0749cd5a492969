/*
 * Optionally combines a memory version and master information, each parsed from its own nested
 * map.
 */
package evnevex.com.nfc.nfc_plugin

data class NFCFeatures(
    val version: NFCMemoryVersion?,
    val masterInfo: NFCMasterInformation?
) {
    companion object {
        fun fromJson(json: Map<String, Any>): NFCFeatures {
            // An absent key gives null; a present key whose value is not a map throws on the cast.
            val version = if (json.containsKey("version")) {
                NFCMemoryVersion.fromJson(json["version"] as Map<String, Any>)
            } else null
            val masterInfo = if (json.containsKey("masterInfo")) {
                NFCMasterInformation.fromJson(json["masterInfo"] as Map<String, Any>)
            } else null
            return NFCFeatures(version, masterInfo)
        }
    }
}
