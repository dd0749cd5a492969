/*
 * Describes a mailbox command task built from a map of values: fromJson casts each entry and
 * parses the nested memory information, the constructor fills in the operation, task id and
 * context defaults, and the two getters reduce the stored integers to single bytes.
 */
package evnevex.com.nfc.nfc_plugin

data class MailboxCmdTask(
        override val productName: String,
        private val cmdValue: Int,
        private val specialCmdValue: Int,
        private val nfcInfo: NFCMemoryInformation,
        override val mainOperation: Int = 5,
        override val taskId: Int = EvnevexNFCTask.getTaskId(),
        override val context: AppCommand = AppCommand.MailboxCMD,
) : EvnevexNFCTask, EvnevexNFCTaskProductInfo {

    override val memoryInfo: NFCMemoryInformation
        get() = nfcInfo

    companion object {
        /**
         * Throws if any key is missing or holds another type, and getTaskId is called for every
         * task built here.
         */
        fun fromJson(json: Map<String, Any>): MailboxCmdTask {
            return MailboxCmdTask(
                    productName = json["productName"] as String,
                    cmdValue = json["cmdValue"] as Int,
                    specialCmdValue = json["specialCmdValue"] as Int,
                    nfcInfo = NFCMemoryInformation.fromJson(json["nfcInfo"] as Map<String, Any>)
            )
        }
    }

    // Only the low byte of the command value is sent
    fun getCmdValue(): Byte {
        // For example, 0x1234 keeps only 0x34.
        return (cmdValue and 0xFF).toByte()
    }

    /**
     * Masks the same way: 300 keeps 0x2C (44), and 200 becomes the signed byte -56.
     */
    fun getSpecialCmdValue(): Byte {
        return (specialCmdValue and 0xFF).toByte()
    }

}
