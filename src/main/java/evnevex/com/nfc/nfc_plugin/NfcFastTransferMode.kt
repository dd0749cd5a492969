/*
 * Wraps one processData flag, and fromJson throws if that entry is missing or not a Boolean.
 */
package evnevex.com.nfc.nfc_plugin

data class NfcFastTransferMode(val processData: Boolean) {
    companion object {
        fun fromJson(json: Map<String, Any>): NfcFastTransferMode {
            return NfcFastTransferMode(
                    processData = json["processData"] as Boolean
            )
        }
    }

}
