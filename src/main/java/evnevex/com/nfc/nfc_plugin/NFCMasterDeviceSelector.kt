package evnevex.com.nfc.nfc_plugin

data class NFCMasterDeviceSelector(val masterIndex: Int?, val deviceId: Int?) {
    companion object {
        fun fromJson(json: Map<String, Any>): NFCMasterDeviceSelector {
            // masterIndex is optional and may be missing or null.
            val masterIndex = json["masterIndex"] as Int?

            // deviceId is required and must be non-null.
            val deviceId = json["deviceId"] as Int

            return NFCMasterDeviceSelector(masterIndex, deviceId)
        }
    }
}
