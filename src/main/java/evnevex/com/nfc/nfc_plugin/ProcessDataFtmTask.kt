/*
 * Holds a request to process FTM data for one product: its name, NFC memory information and a list
 * of FTM parameters, with fixed defaults for the operation, task id and command. fromJson builds
 * it from a map. The "productName" and "nfcInfo" entries are required, while "parameters" is
 * optional.
 */
package evnevex.com.nfc.nfc_plugin

data class ProcessDataFtmTask(override val productName: String, private val nfcInfo: NFCMemoryInformation, private val parameters: List<FtmParameter>, override val mainOperation: Int = 1000, override val taskId: Int = EvnevexNFCTask.getTaskId(), override val context: AppCommand = AppCommand.ProcessDataFtm)
    : EvnevexNFCTask, EvnevexNFCTaskProductInfo {
    override val memoryInfo get() = nfcInfo
    val readParameters get() = parameters

    companion object {
        fun fromJson(json: Map<String, Any>) : ProcessDataFtmTask {
            val params: ArrayList<FtmParameter> =  arrayListOf()
            val argsParamsList : ArrayList<*>?
            when (json["parameters"]) {
                // A missing "parameters" entry is allowed and leaves the parameter list empty.
                null -> {

                }
                else -> {
                    // The cast throws if "parameters" is present but is not an ArrayList.
                    argsParamsList = json["parameters"] as ArrayList<*>
                    for (p in argsParamsList) {
                        // Entries that are not maps are skipped silently rather than failing the
                        // whole task.
                        if(p is Map<*, *>)
                            params.add(FtmParameter.fromJson(p as Map<String, Any>))
                    }
                }
            }
            // A missing or mistyped "productName" or "nfcInfo" makes these casts throw, so
            // fromJson fails instead of returning a partial task.
            val productName = json["productName"] as String
            val memoryInfo  = NFCMemoryInformation.fromJson(json["nfcInfo"] as Map<String, Any>)
            return ProcessDataFtmTask(productName, memoryInfo, params)
        }
    }
}
