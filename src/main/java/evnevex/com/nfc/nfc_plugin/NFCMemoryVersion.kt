/*
 * Holds a major and minor version read from a map in which both integer keys are required.
 */
package evnevex.com.nfc.nfc_plugin

data class NFCMemoryVersion(
        val majorVersion: Int,
        var minorVersion: Int
) {
    companion object {
        fun fromJson(json: Map<String, Any>): NFCMemoryVersion {
            return NFCMemoryVersion(
                json["majorVersion"] as Int,
                json["minorVersion"] as Int
            )
        }
    }

    /**
     * Compares major first and minor only on a tie. For example, 2.0 against 1.9 gives true, 1.5
     * against 1.6 false, and equal versions true.
     */
    fun isVersionSupported(actualVersion: NFCMemoryVersion): Boolean {
        if (majorVersion > actualVersion.majorVersion) {
            return true
        } else if (majorVersion < actualVersion.majorVersion) {
            return false
        }

        if (minorVersion > actualVersion.minorVersion) {
            return true
        } else if (minorVersion < actualVersion.minorVersion) {
            return false
        }

        return true
    }
}
