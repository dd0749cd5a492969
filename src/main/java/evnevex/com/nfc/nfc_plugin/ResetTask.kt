/*
 * Reset task with the same structure as ReadTask. Its defaults are operation 3 and the Reset
 * command, and it exposes the private nfcInfo as memoryInfo.
 */
package evnevex.com.nfc.nfc_plugin

data class ResetTask(
    override val productName: String,
    private val nfcInfo: NFCMemoryInformation,
    override val mainOperation: Int = 3,
    override val taskId: Int = EvnevexNFCTask.getTaskId(),
    override val context: AppCommand = AppCommand.Reset,
) :
    EvnevexNFCTask, EvnevexNFCTaskProductInfo {
    override val memoryInfo: NFCMemoryInformation
        get() = nfcInfo

    companion object {
        /**
         * Each call asks getTaskId for a new taskId. A missing productName or a nfcInfo that is
         * not a map throws on the cast.
         */
        fun fromJson(json: Map<String, Any>): ResetTask {
            return ResetTask(
                json["productName"] as String,
                NFCMemoryInformation.fromJson(json["nfcInfo"] as Map<String, Any>)
            )
        }
    }
}
