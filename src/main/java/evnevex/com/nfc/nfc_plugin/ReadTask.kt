/*
 * Read task that pairs a product name with its NFC memory layout. Its defaults are operation 1, a
 * task id from EvnevexNFCTask.getTaskId, and the Read command.
 */
package evnevex.com.nfc.nfc_plugin

data class ReadTask(
    override val productName: String,
    private val nfcInfo: NFCMemoryInformation,
    override val mainOperation: Int = 1,
    override val taskId: Int = EvnevexNFCTask.getTaskId(),
    override val context: AppCommand = AppCommand.Read,
) : EvnevexNFCTask, EvnevexNFCTaskProductInfo {
    override val memoryInfo: NFCMemoryInformation
        get() = nfcInfo

    companion object {
        /**
         * Only productName and nfcInfo are read, so the other fields keep their defaults. A
         * missing or wrongly typed value fails the cast and throws.
         */
        fun fromJson(json: Map<String, Any>): ReadTask {
            return ReadTask(
                json["productName"] as String,
                NFCMemoryInformation.fromJson(json["nfcInfo"] as Map<String, Any>)
            )
        }
    }
}
