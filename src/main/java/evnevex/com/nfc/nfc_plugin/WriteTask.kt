/*
 * Carries the bytes to write for a product with its NFC memory information, and can be built from
 * a JSON-style map.
 */
package evnevex.com.nfc.nfc_plugin

data class WriteTask(
        override val productName : String,
        private val nfcInfo: NFCMemoryInformation,
        val data: ArrayList<Byte>,
        override val mainOperation:  Int = 0,
        override val taskId : Int = EvnevexNFCTask.getTaskId(),
        override val context : AppCommand = AppCommand.Write) : EvnevexNFCTask,
        EvnevexNFCTaskProductInfo {

    override val memoryInfo: NFCMemoryInformation
        get() = nfcInfo

    companion object {
        /**
         * Needs productName, nfcInfo and data of the right types; a missing or mistyped entry
         * makes its cast throw.
         */
        fun fromJson(json : Map<String, Any>) : WriteTask {

            val productName = json["productName"] as String
            val information =
                    NFCMemoryInformation.fromJson(json["nfcInfo"] as Map<String, Any>)
            // Dart sends the bytes as a list of ints
            val data = (json["data"] as ArrayList<*>).mapTo(ArrayList<Byte>()) { (it as Number).toByte() }

            // The other fields take their defaults, so each call draws a new id from the shared
            // counter.
            return WriteTask(productName, information, data)
        }
    }

}
