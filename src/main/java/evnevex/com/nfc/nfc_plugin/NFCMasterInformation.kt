package evnevex.com.nfc.nfc_plugin

data class NFCMasterInformation(val masterName: String?, val subUnitMemoryInfo: NFCSubUnitMemoryInformation, val selector: NFCMasterDeviceSelector) {
    companion object {
        fun fromJson(json: Map<String, Any>): NFCMasterInformation {
            // masterName is optional and may be missing or null.
            val masterName = json["masterName"] as String?

            // subUnitMemoryInfo is a required object.
            val subUnitMemoryInfo = NFCSubUnitMemoryInformation.fromJson(json["subUnitMemoryInfo"] as Map<String, Any>)

            // selector is also a required object.
            val selector = NFCMasterDeviceSelector.fromJson(json["selector"] as Map<String, Any>)

            return NFCMasterInformation(masterName, subUnitMemoryInfo, selector)
        }
    }
}
