/*
 * Describes a tag's memory layout and communication settings, built from a nested JSON-style map,
 * and decides whether the tag may be accepted for a task. The product-name, online and response
 * checks all depend on optional master information under features. Without that information, names
 * must match exactly and none of the check methods throws.
 */
package evnevex.com.nfc.nfc_plugin

data class NFCMemoryInformation(
    val memorySize: Int,
    val communicationType: Int,
    val crc: AlgCRC,
    val storageType: NFCStorageType,
    val mtu: Int,
    val crcPosition: Int,
    val cmd: NFCFunctionDefinition,
    val rsp: NFCFunctionDefinition,
    val ndef: NFCRangeDefinition,
    val userData: NFCRangeDefinition,
    val defines: NFCComTiming,
    val features: NFCFeatures?
) {
    companion object {
        /**
         * Every key except features is required. A missing or wrongly typed value fails its cast
         * and throws. An unknown name under algCrc or storageType makes valueOf throw.
         */
        fun fromJson(json: Map<String, Any>): NFCMemoryInformation {
            val features = if (json.containsKey("features")) NFCFeatures.fromJson(json["features"] as Map<String, Any>) else null

            return NFCMemoryInformation(
                json["memorySize"] as Int,
                json["communicationType"] as Int,
                AlgCRC.valueOf(json["algCrc"].toString()),
                NFCStorageType.valueOf(json["storageType"].toString()),
                json["mtu"] as Int,
                json["crcPosition"] as Int,
                NFCFunctionDefinition.fromJson(json["cmd"] as Map<String, Any>),
                NFCFunctionDefinition.fromJson(json["rsp"] as Map<String, Any>),
                NFCRangeDefinition.fromJson(json["ndef"] as Map<String, Any>),
                NFCRangeDefinition.fromJson(json["userData"] as Map<String, Any>),
                NFCComTiming.fromJson(json["defines"] as Map<String, Any>),
                features
            )
        }
    }

    fun checkProductName(taskProductName: String, eepromName: String): Boolean {
        if (this.features?.masterInfo?.masterName != null) {
            // When the selector is not on the master, a tag whose name matches the task name but
            // not the master name is rejected by throwing; otherwise only the master name counts.
            // For example, with master M and task A, an EEPROM name of A throws and M returns
            // true.
            if (!this.isMasterSelected) {
                if (taskProductName == eepromName && taskProductName != this.features.masterInfo.masterName)
                        throw NfcEvnevexError(NfcEvnevexErrorType.DeviceNoMasterMode, null,
                            LogDevMessages("ProductName ${this.features.masterInfo.masterName} != ${eepromName}", DebugLevel.LOW, DataLogType.Message)
                        )
                return this.features.masterInfo.masterName == eepromName
            }
            // With the master selected, either the master name or the task name is accepted.
            return (this.features.masterInfo.masterName == eepromName || taskProductName == eepromName)
        } else {
            return taskProductName == eepromName
        }
    }

    fun checkOnlineCondition() {
        // Throws whenever master information is present, and returns silently otherwise.
        if (this.isMasterDevice()) throw NfcEvnevexError(NfcEvnevexErrorType.DeviceOffline)
    }

    fun checkIfResponseIsRequired() {
        if (this.isMasterDevice()) throw NfcEvnevexError(NfcEvnevexErrorType.ResultUnclear)
    }

    private fun isMasterDevice(): Boolean {
        return this.features?.masterInfo != null
    }

    val deviceId: Int get() {
        return this.features?.masterInfo?.selector?.deviceId ?: 0
    }

    val isMasterSelected: Boolean get() {
        val deviceId = this.features?.masterInfo?.selector?.deviceId
        val masterIndex = this.features?.masterInfo?.selector?.masterIndex

        // Missing selector values count as 0, so with no features this is true, while deviceId 2
        // with masterIndex 0 gives false.
        return (deviceId ?: 0) == (masterIndex ?: 0)
    }
}
